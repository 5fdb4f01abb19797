/*
 * Times named stopwatches with explicit nanosecond timestamps: on one thread, across a suspend and
 * resume on another thread, and through a byte buffer between two timekeepers. RecordingTimekeeper
 * collects each stop so the test can check elapsed and active times.
 */
package com.calvotor.cinnamon.stopwatch

import java.nio.ByteBuffer
import com.calvotor.cinnamon.stopwatch.Timekeeper.Stopwatches
import org.junit.Assert._
import org.junit.Test

/**
 * Appends every stop in order, as name, elapsed and active.
 */
class RecordingTimekeeper(recordActiveTime: Boolean) extends Timekeeper(recordActiveTime, isEnabled = true) {
  var recorded = List.empty[(String, Long, Long)]
  protected def stopped(name: String, elapsed: Long, active: Long): Unit = recorded :+= ((name, elapsed, active))
}

class TimekeeperTest {
  /**
   * Joins the thread so that its writes are visible once the call returns.
   */
  def onOtherThread(body: => Unit): Unit = {
    val thread = new Thread(() => body)
    thread.start()
    thread.join()
  }

  @Test def timingOnAThread(): Unit = {
    val active = new RecordingTimekeeper(recordActiveTime = true)
    val started = new RecordingTimekeeper(recordActiveTime = false)
    active.add("x", 1000)
    started.add("x", 1000)
    // Both timekeepers now hold stopwatches registered for this thread.
    assertEquals(Set(active, started), Stopwatch.getStopwatches.filter(Set(active, started)))
    // Elapsed is 4000 - 1000 = 3000. The second stop finds no x, so it records nothing.
    active.stop("x", 4000)
    active.stop("x", 5000)
    started.stop("x", 4000)
    assertEquals(List(("x", 3000L, 3000L)), active.recorded)
    assertEquals(List(("x", 3000L, 0L)), started.recorded)

    assertEquals(42, active.start("s")(42))
    // Removing r after activating it means the stop records nothing.
    active.activate("r")
    active.remove("r")
    active.stop("r")
    active.wrap("w")(assertTrue(active.isActive("w")))
    assertEquals(List("x", "w"), active.recorded.map(_._1))

    // After resuming an empty set, this thread no longer lists the timekeeper.
    active.resumeEmptyStopwatches()
    assertFalse(Stopwatch.getStopwatches.contains(active))
  }

  @Test def acrossMessages(): Unit = {
    val timekeeper = new RecordingTimekeeper(recordActiveTime = true)
    timekeeper.add("m", 1000)
    // When suspended at 2000, m has 1000 of active time.
    val suspended = timekeeper.suspendStopwatches(2000)
    val merged = timekeeper.mergeStopwatches(suspended, Stopwatches.empty.add("n", 3000, 1, recordActive = true))
    var visibleOnOtherThread = true
    // The other thread sees m only after resuming. Its active time is 1000 + (6000 - 5000) = 2000,
    // and its elapsed time is 6000 - 1000 = 5000.
    onOtherThread {
      visibleOnOtherThread = timekeeper.isActive("m")
      timekeeper.resumeStopwatches(merged, 5000)
      timekeeper.stop("m", 6000)
      timekeeper.stop("n", 6000)
    }
    assertFalse(visibleOnOtherThread)
    assertEquals(List(("m", 5000L, 2000L), ("n", 3000L, 1000L)), timekeeper.recorded)
    // The later set wins for a name in both.
    val later = Stopwatches.empty.add("m", 4000, 1, recordActive = false)
    assertEquals(4000L, timekeeper.mergeStopwatches(suspended, later).data("m").startTime)
  }

  @Test def acrossHosts(): Unit = {
    val sender = new RecordingTimekeeper(recordActiveTime = true)
    val receiver = new RecordingTimekeeper(recordActiveTime = true)
    val buffer = ByteBuffer.allocate(256)
    sender.add("r", 1000)
    // Suspended at 3000, r has 2000 of elapsed and active time. At the receiver, 2000 + (101000 -
    // 100000) = 3000, so its own clock value does not matter.
    sender.remote.suspendToBuffer(sender.suspendStopwatches(3000), buffer, 3000)
    buffer.flip()
    onOtherThread {
      receiver.resumeStopwatches(receiver.remote.resumeFromBuffer(buffer, 100000), 100000)
      buffer.clear()
      receiver.remote.suspendToBuffer(receiver.suspendStopwatches(101000), buffer, 101000)
      receiver.stop("r", 101000)
    }
    assertEquals(List(("r", 3000L, 3000L)), receiver.recorded)

    buffer.flip()
    // The sender keeps r's start of 1000, so elapsed is 5000. Active is 2000 + 1000 at the
    // receiver + 1000 here = 4000.
    sender.resumeStopwatches(sender.remote.resumeFromBuffer(buffer, 5000), 5000)
    sender.stop("r", 6000)
    assertEquals(List(("r", 5000L, 4000L)), sender.recorded)

    // A buffer that cannot be read throws, and its position is left at 0.
    val corrupt = ByteBuffer.allocate(16).putInt(1).putInt(-1).flip()
    assertThrows(classOf[IllegalArgumentException], () => sender.remote.resumeFromBuffer(corrupt))
    assertEquals(0, corrupt.position)
  }
}
