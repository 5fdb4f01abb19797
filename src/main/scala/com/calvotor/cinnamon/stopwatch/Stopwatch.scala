package com.calvotor.cinnamon.stopwatch

import java.nio.{ BufferOverflowException, ByteBuffer, ByteOrder, CharBuffer }
import java.util.UUID
import cinnamon.core.LazyThreadLocal

/**
 * A stopwatch is used to record a time duration.
 */
trait Stopwatch {
  /**
   * Creates a new duration with the given name, wrapping the given block.
   */
  def wrap[T](name: String)(block: ⇒ T): T

  /**
   * Creates a new duration with the given name, wrapping the given runnable.
   */
  def wrap(name: String, runnable: Runnable): Unit

  /**
   * Starts a duration with the given name.
   */
  def start[T](name: String)(block: ⇒ T): T

  /**
   * Starts a duration with the given name.
   */
  def start(name: String, runnable: Runnable): Unit

  /**
   * Activates a duration with the given name.
   */
  def activate(name: String): Unit

  /**
   * Stops a duration with the given name.
   */
  def stop(name: String): Unit
}

object Stopwatch {
  private val empty = Map.empty[Stopwatch, AnyRef]
  private val stopwatchData = LazyThreadLocal.withInitial[Map[Stopwatch, AnyRef]](() ⇒ empty)

  // access method for thread local data for the given stopwatch
  def getData[T <: AnyRef](stopwatch: Stopwatch, empty: T): T = {
    val dataMap = stopwatchData.get
    if (dataMap ne empty) { // reference equals
      if (dataMap.nonEmpty && dataMap.isDefinedAt(stopwatch)) {
        dataMap(stopwatch).asInstanceOf[T]
      } else {
        empty
      }
    } else empty
  }

  // access method for thread local data for the given stopwatch
  def setData[T <: AnyRef](stopwatch: Stopwatch, data: T): Unit = {
    val lazySwData = stopwatchData.getLazyValue
    // The map is immutable, so every change stores a new map for this thread.
    lazySwData.set(lazySwData.get.updated(stopwatch, data))
  }

  // access method for thread local data for the given stopwatch
  def clearData(stopwatch: Stopwatch): Unit = {
    val lazySwData = stopwatchData.getLazyValue
    val dataMap = lazySwData.get
    if ((dataMap ne empty) && // reference equals
      dataMap.nonEmpty && dataMap.isDefinedAt(stopwatch)) {
      val removed = dataMap - stopwatch
      if (removed.isEmpty) {
        // The shared empty map is put back, so the reference checks against it can skip the
        // lookup.
        lazySwData.set(empty)
      } else {
        lazySwData.set(removed)
      }
    }
  }

  // access method for current set of stopwatches
  val emptyStopwatchSet = Set.empty[Stopwatch]
  def getStopwatches: Set[Stopwatch] = {
    val data = stopwatchData.get
    if ((data ne empty) && !data.isEmpty) {
      data.keySet
    } else emptyStopwatchSet
  }
}

object Timekeeper {
  val empty = Map.empty[String, StopwatchTimer]

  /**
   * A stopwatch timer is used to keep track of elapsed and active time for a named stopwatch.
   */
  abstract class StopwatchTimer {
    /**
     * The start time.
     */
    def startTime: Long

    /**
     * The sampling ratio.
     */
    def sampling: Long

    /**
     * Elapsed time of activity at the specified suspend time.
     */
    def activeTime(suspendTime: Long): Long = 0L

    /**
     * Suspend the stopwatch at the specified time.
     */
    def suspend(suspendTime: Long): StopwatchTimer = this

    /**
     * Resume the stopwatch at the specified time.
     */
    def resume(resumeTime: Long): StopwatchTimer = this
  }

  /**
   * Start records for stopwatches.
   */
  object StopwatchTimer {
    val empty: StopwatchTimer = new StopwatchTimer {
      def startTime = 0L
      def sampling = 0L
    }
  }

  final class StartedStopwatch(val startTime: Long, val sampling: Long) extends StopwatchTimer
  object StartedStopwatch {
    def apply(startTime: Long, sampling: Long) = new StartedStopwatch(startTime, sampling)
  }

  final class ActiveStopwatch(
    val startTime:    Long,
    resumeTime:       Long,
    totalActive:      Long,
    val sampling:     Long) extends StopwatchTimer {

    /**
     * E.g. totalActive 300, resumed at 1000 and suspended at 1500 gives 800.
     */
    override def activeTime(suspendTime: Long): Long =
      totalActive + (suspendTime - resumeTime)

    override def suspend(suspendTime: Long): StopwatchTimer =
      new SuspendedStopwatch(startTime, activeTime(suspendTime), sampling)
  }
  object ActiveStopwatch {
    /**
     * Active from the start: resume time equals start time and no active time has built up yet.
     */
    def apply(startTime: Long, sampling: Long) = new ActiveStopwatch(startTime, startTime, 0, sampling)
  }

  final class SuspendedStopwatch(
    val startTime: Long,
    totalActive:   Long,
    val sampling:  Long) extends StopwatchTimer {

    override def activeTime(suspendTime: Long): Long = totalActive
    override def resume(resumeTime: Long): StopwatchTimer = new ActiveStopwatch(startTime, resumeTime, totalActive, sampling)
  }
  object SuspendedStopwatch {
    /**
     * Holds no active time; active time only starts counting after resume.
     */
    def apply(start: Long, sampling: Long) = new SuspendedStopwatch(start, 0, sampling)
  }

  /**
   * Remote start records for stopwatches.
   */
  abstract class RemoteStopwatch extends StopwatchTimer {
    def originalStopwatch: UUID
    def originalStart: Long
  }

  final class RemoteStartedStopwatch(
    val startTime:         Long,
    val sampling:          Long,
    val originalStopwatch: UUID,
    val originalStart:     Long) extends RemoteStopwatch

  final class RemoteActiveStopwatch(
    val startTime:         Long,
    resumeTime:            Long,
    totalActive:           Long,
    val sampling:          Long,
    val originalStopwatch: UUID,
    val originalStart:     Long) extends RemoteStopwatch {

    override def activeTime(suspendTime: Long): Long =
      totalActive + (suspendTime - resumeTime)

    override def suspend(suspendTime: Long): StopwatchTimer =
      new RemoteSuspendedStopwatch(startTime, activeTime(suspendTime), sampling, originalStopwatch, originalStart)
  }

  final class RemoteSuspendedStopwatch(
    val startTime:         Long,
    totalActive:           Long,
    val sampling:          Long,
    val originalStopwatch: UUID,
    val originalStart:     Long) extends RemoteStopwatch {

    override def activeTime(suspendTime: Long): Long = totalActive

    override def resume(resumeTime: Long): StopwatchTimer =
      new RemoteActiveStopwatch(startTime, resumeTime, totalActive, sampling, originalStopwatch, originalStart)
  }

  object Stopwatches {
    final val empty = new Stopwatches(Map.empty[String, StopwatchTimer])
  }

  class Stopwatches(val data: Map[String, StopwatchTimer]) {
    def isEmpty: Boolean =
      data.isEmpty

    def contains(name: String): Boolean =
      data.contains(name)

    def add(name: String, recordActive: Boolean): Stopwatches =
      add(name, System.nanoTime(), 1, recordActive)

    def add(name: String, startTime: Long, sampling: Long, recordActive: Boolean): Stopwatches = {
      // Timers held in a Stopwatches set start suspended, ready to be resumed on the receiving
      // side.
      new Stopwatches(
        data.updated(name,
          if (recordActive) SuspendedStopwatch(startTime, sampling)
          else StartedStopwatch(startTime, sampling)))
    }

    def addEmpty(name: String): Stopwatches =
      new Stopwatches(data.updated(name, StopwatchTimer.empty))
  }

  class RemoteTimekeeper(recordActive: Boolean) {
    val SerializedByteOrder = ByteOrder.BIG_ENDIAN
    val Utf8 = java.nio.charset.Charset.forName("UTF-8")
    /**
     * This identifies this timekeeper as the origin of its local timers, so they are recognised
     * when they come back.
     */
    private[this] val uuid = UUID.randomUUID

    def suspendToBuffer(stopwatches: Stopwatches, buffer: ByteBuffer): Unit =
      suspendToBuffer(stopwatches, buffer, System.nanoTime)

    def suspendToBuffer(stopwatches: Stopwatches, buffer: ByteBuffer, suspendTime: Long): Unit = {
      val oldPosition = buffer.position
      val oldOrder = buffer.order
      try {
        // The wire format is big-endian whatever order the caller's buffer uses; the caller's
        // order is put back in finally.
        buffer.order(SerializedByteOrder)
        buffer.putInt(stopwatches.data.size) // Int: number of stopwatches (even 0)
        var maxNameSize = 0
        val maxNameSizePosition = buffer.position
        buffer.putInt(0) // Int: max length of all names, will be overwritten later
        val encoder = Utf8.newEncoder
        for ((name, stopwatch) ← stopwatches.data) {
          if (name.length > maxNameSize) {
            maxNameSize = name.length
          }
          buffer.putInt(name.length) // Int: character length of the name
          // Encoding with endOfInput, then flushing and resetting, leaves the shared encoder ready
          // for the next name.
          encoder.encode(CharBuffer.wrap(name), buffer, true)
          encoder.flush(buffer) // utf-8 string: name
          encoder.reset
          // Elapsed time is sent relative to suspendTime, because start times taken from nanoTime
          // mean nothing on another host.
          buffer.putLong(suspendTime - stopwatch.startTime) // Long: elapsed time in nanoseconds
          buffer.putLong(stopwatch.activeTime(suspendTime)) // Long: active time in nanoseconds
          buffer.putLong(stopwatch.sampling) // Long: sampling ratio denominator
          stopwatch match {
            case remote: RemoteStopwatch ⇒
              buffer.putLong(remote.originalStopwatch.getMostSignificantBits) // Long: MSB of remote stopwatch UUID (Remote only)
              buffer.putLong(remote.originalStopwatch.getLeastSignificantBits) // Long: LSB of remote stopwatch UUID (Remote only)
              buffer.putLong(remote.originalStart) // Long: original start time (Remote only)
            case _ ⇒
              buffer.putLong(uuid.getMostSignificantBits) // Long: MSB of stopwatch UUID
              buffer.putLong(uuid.getLeastSignificantBits) // Long: LSB of stopwatch UUID
              buffer.putLong(stopwatch.startTime) // Long: start time
          }
        }
        // The absolute put does not move the position; the largest name length is only known after
        // the loop, so a placeholder was written first.
        buffer.putInt(maxNameSizePosition, maxNameSize) // add max name size
      } catch {
        // this exception is thrown if the buffer is too small for the stopwatches
        case be: BufferOverflowException ⇒ buffer.position(oldPosition) // ignore
        case t: Throwable                ⇒ buffer.position(oldPosition); throw t
      } finally {
        buffer.order(oldOrder)
      }
    }

    def resumeFromBuffer(buffer: ByteBuffer): Stopwatches = resumeFromBuffer(buffer, System.nanoTime)

    def resumeFromBuffer(buffer: ByteBuffer, resumeTime: Long): Stopwatches = {
      var stopwatches = Map.empty[String, Timekeeper.StopwatchTimer]
      val oldPosition = buffer.position
      val oldOrder = buffer.order
      try {
        buffer.order(SerializedByteOrder)
        val entries = buffer.getInt
        val maxNameSize = buffer.getInt
        // The bound on maxNameSize keeps a corrupt header from forcing a huge allocation; the one
        // char array is reused for every entry.
        if (maxNameSize < 0 || maxNameSize > buffer.remaining)
          throw new IllegalArgumentException(s"Invalid max stopwatch name size [$maxNameSize]")
        val nameChars = Array.ofDim[Char](maxNameSize)
        val decoder = Utf8.newDecoder
        var entryCount = 0
        // Stops early when the buffer runs out; a read that underflows partway through an entry
        // throws, and the position is restored below.
        while (entryCount < entries && buffer.hasRemaining) {
          val nameLength = buffer.getInt
          if (nameLength < 0 || nameLength > maxNameSize)
            throw new IllegalArgumentException(s"Invalid stopwatch name length [$nameLength]")
          val nameBuffer = CharBuffer.wrap(nameChars, 0, nameLength)
          // The char buffer's limit is nameLength, which is why the writer records the name's char
          // count rather than its byte count; decoding fills at most that many chars.
          decoder.decode(buffer, nameBuffer, true)
          decoder.reset
          // Flip sets the limit to the decoded chars, so toString returns only the name.
          nameBuffer.flip
          val name = nameBuffer.toString
          val elapsedTime = buffer.getLong
          val activeTime = buffer.getLong
          val sampling = buffer.getLong
          val originalStopwatch = new UUID(buffer.getLong, buffer.getLong)
          val originalStart = buffer.getLong
          val timer =
            // Sampling 0 is how StopwatchTimer.empty is written, so entries added with addEmpty
            // come back as the shared empty timer.
            if (sampling == 0L) {
              StopwatchTimer.empty
            } else if (originalStopwatch == uuid) {
              // Timers are rebuilt in suspended form; active time only grows again once
              // resumeStopwatches resumes them.
              if (recordActive) new SuspendedStopwatch(originalStart, activeTime, sampling)
              else new StartedStopwatch(originalStart, sampling)
            } else {
              // A remote start time is rebuilt from the sender's elapsed time against the local
              // clock, e.g. elapsed 5000 with resumeTime 1000000 gives start 995000, so elapsed
              // time keeps adding up across hosts.
              val startTime = resumeTime - elapsedTime
              if (recordActive) new RemoteSuspendedStopwatch(startTime, activeTime, sampling, originalStopwatch, originalStart)
              else new RemoteStartedStopwatch(startTime, sampling, originalStopwatch, originalStart)
            }
          stopwatches = stopwatches.updated(name, timer)
          entryCount += 1
        }
      } catch {
        case t: Throwable ⇒ buffer.position(oldPosition); throw t
      } finally {
        buffer.order(oldOrder)
      }

      if (stopwatches.isEmpty) Stopwatches.empty
      else new Stopwatches(stopwatches)
    }
  }
}

/**
 * A Stopwatch that uses blocks to represent intervals.
 */
abstract class StopwatchBlocks extends Stopwatch {

  /**
   * Stop runs in finally, so the duration is reported even when the body throws; if add failed,
   * stop finds no entry and does nothing.
   */
  def wrap[T](name: String)(body: ⇒ T): T = {
    try {
      add(name)
      body
    } finally {
      stop(name)
    }
  }

  def wrap(name: String, runnable: Runnable): Unit =
    wrap(name) {
      runnable.run()
    }

  /**
   * Unlike wrap, the timer is dropped without reporting a duration.
   */
  def start[T](name: String)(body: ⇒ T): T = {
    try {
      add(name)
      body
    } finally {
      remove(name)
    }
  }

  def start(name: String, runnable: Runnable): Unit =
    start(name) {
      runnable.run()
    }

  def activate(name: String): Unit =
    add(name)

  def add(name: String): Unit
  def remove(name: String): Unit
}

/**
 * A stopwatch that accumulates timings, and allows them to be suspended and resumed
 * across message boundaries. It stores for each timer the start time,
 * accumulated active time, and a sampling term.
 */
abstract class Timekeeper(val recordActiveTime: Boolean, val isEnabled: Boolean) extends StopwatchBlocks {

  import Timekeeper._

  val remote = new RemoteTimekeeper(recordActiveTime)

  /**
   * Timers are kept per thread and per timekeeper instance.
   */
  protected final def data: Map[String, StopwatchTimer] =
    Stopwatch.getData(this, Timekeeper.empty)

  protected final def data_=(value: Map[String, StopwatchTimer]): Unit =
    Stopwatch.setData(this, value)

  override def add(name: String): Unit =
    add(name, System.nanoTime, 1)

  def add(name: String, startTime: Long): Unit =
    add(name, startTime, 1, recordActiveTime)

  def add(name: String, startTime: Long, sampling: Long): Unit =
    add(name, startTime, sampling, recordActiveTime)

  def add(name: String, startTime: Long, recordActiveTime: Boolean): Unit =
    add(name, startTime, 1, recordActiveTime)

  def add(name: String, startTime: Long, sampling: Long, recordActiveTime: Boolean): Unit =
    data = data.updated(name,
      if (recordActiveTime) ActiveStopwatch(startTime, sampling)
      else StartedStopwatch(startTime, sampling))

  def addEmpty(name: String): Unit =
    data = data.updated(name, StopwatchTimer.empty)

  def isActive(name: String): Boolean =
    data.contains(name)

  def getAll(): Map[String, StopwatchTimer] =
    data

  /**
   * Returns null when the name is absent, and by default removes the entry.
   */
  def get(name: String, remove: Boolean = true): StopwatchTimer = {
    val stopwatches = data
    if (stopwatches.contains(name)) {
      val stopwatch = stopwatches(name)
      if (remove) {
        data = stopwatches - name
      }
      stopwatch
    } else null
  }

  /**
   * Returns 0 when no stopwatch has this name.
   */
  def startTime(name: String, remove: Boolean = true): Long = {
    val stopwatch = get(name, remove)
    if (stopwatch != null) stopwatch.startTime
    else 0
  }

  override def stop(name: String): Unit =
    stop(name, System.nanoTime)

  def stop(name: String, stopTime: Long): Unit = {
    // Removing before reporting means a second stop with the same name reports nothing.
    val stopwatch = get(name, remove = true)
    if (stopwatch != null) {
      stopped(name, stopwatch, stopTime)
    }
  }

  override def remove(name: String): Unit = {
    data = data - name
  }

  private def suspendStopWatchesInternal(current: Map[String, Timekeeper.StopwatchTimer], suspendTime: Long): Stopwatches =
    // Without active time every timer is a StartedStopwatch, whose suspend is a no-op, so the map
    // is passed through unchanged.
    if (!recordActiveTime) new Stopwatches(current)
    else new Stopwatches(current map { case (name, stopwatch) ⇒ name -> stopwatch.suspend(suspendTime) })

  private def resumeStopwatchesInternal(suspended: Stopwatches, resumeTime: Long): Unit = {
    if (!recordActiveTime) {
      // Resuming replaces this thread's whole map, so stopwatches already running here are
      // dropped.
      data = suspended.data
    } else {
      data = suspended.data map { case (name, stopwatch) ⇒ name -> stopwatch.resume(resumeTime) }
    }
  }

  /** Suspends and returns all current stopwatches */
  def suspendStopwatches: Stopwatches = {
    val current = data
    if ((current ne Timekeeper.empty) && !current.isEmpty) {
      // The suspend time is only read when active time is recorded, so 0 avoids a clock read.
      suspendStopWatchesInternal(current, if (recordActiveTime) System.nanoTime else 0)
    } else Stopwatches.empty
  }

  /** Suspends and returns all current stopwatches at the specified time */
  def suspendStopwatches(suspendTime: Long): Stopwatches = {
    val current = data
    if ((current ne Timekeeper.empty) && !current.isEmpty) {
      suspendStopWatchesInternal(current, suspendTime)
    } else Stopwatches.empty
  }

  /** Resumes the specified stopwatches */
  def resumeStopwatches(suspended: Stopwatches): Unit = {
    // An empty suspended set clears this thread's data, so no stale timers are left from earlier
    // work.
    if (suspended.ne(Stopwatches.empty) && !suspended.isEmpty) {
      resumeStopwatchesInternal(suspended, if (recordActiveTime) System.nanoTime else 0)
    } else resumeEmptyStopwatches()
  }

  /** Resumes the specified stopwatches at the specified time */
  def resumeStopwatches(suspended: Stopwatches, resumeTime: Long): Unit = {
    if (suspended.ne(Stopwatches.empty) && !suspended.isEmpty) {
      resumeStopwatchesInternal(suspended, resumeTime)
    } else resumeEmptyStopwatches()
  }

  def resumeEmptyStopwatches(): Unit = {
    Stopwatch.clearData(this)
  }

  def mergeStopwatches(first: Stopwatches, second: Stopwatches): Stopwatches = {
    if (first.ne(Stopwatches.empty) && !first.isEmpty) {
      // For a name in both, the timer from second wins.
      if (second.ne(Stopwatches.empty) && !second.isEmpty) new Stopwatches(first.data ++ second.data)
      else first
    } else second
  }

  /**
   * @param name     identifier for stopwatch timer
   * @param elapsed  nanoseconds elapsed wall clock time
   * @param active   nanoseconds elapsed active time
   */
  protected def stopped(name: String, elapsed: Long, active: Long): Unit

  protected def stopped(name: String, stopwatch: StopwatchTimer, stopTime: Long): Unit =
    // E.g. start 1000 and stopTime 4000 give elapsed 3000.
    stopped(name, stopTime - stopwatch.startTime, stopwatch.activeTime(stopTime))
}
