/*
 * A runnable example of three things. It groups actors under a default of report-by off and prints
 * how six paths report. It prints the Akka and system identities. It times a block whose
 * stopwatches one timekeeper suspends into a byte buffer and another resumes.
 */
package cinnamon.example

import java.nio.ByteBuffer
import cinnamon.akka.{ ActorSystemMeta, GenericActorConfiguration }
import cinnamon.config.ConfigReport
import com.calvotor.cinnamon.logging.LoggingProvider
import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import com.calvotor.cinnamon.stopwatch.Timekeeper
import com.typesafe.config.{ Config, ConfigFactory }

class Worker

/** The README example: actor groups, an actor system's identities and a timed block. */
object Example {
  /**
   * Prints each stopped stopwatch's elapsed and active times in nanoseconds.
   */
  class PrintingTimekeeper(label: String) extends Timekeeper(recordActiveTime = true, isEnabled = true) {
    protected def stopped(name: String, elapsed: Long, active: Long): Unit =
      println(s"$label stopped $name: elapsed $elapsed ns, active $active ns")
  }

  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.parseString(
      """actors {
        |  "/user/a" { report-by = instance }
        |  "/user/b/*" { report-by = [group, instance], excludes = ["/user/b/private"] }
        |  "/user/pool/?/*" { report-by = group, excludes = ["./w2/*"] }
        |  "cinnamon.example.*" { report-by = class }
        |  "tag:workers" { report-by = tag }
        |  "/user/off" = off
        |}
        |actor-defaults { report-by = off }
        |""".stripMargin).withFallback(ConfigFactory.load())
    val report = ConfigReport()
    // The settings builder returns Unit, since only the grouping is used. Calling get throws if no
    // configuration results.
    val actors = GenericActorConfiguration.fromConfig[Unit](config, "actors", "actor-defaults", new LoggingProvider, report,
      (_: String, _: Config, _: ConfigReport) => ()).get
    report.reportValidationResult("Example", config, new LoggingProvider().get(getClass))

    val worker = Some(classOf[Worker])
    val paths = Seq("/user/a" -> None, "/user/b/c" -> worker, "/user/b/private" -> None, "/user/pool/w1/job" -> None,
      "/user/pool/w2/job" -> None, "/user/off" -> None)
    for ((path, clazz) <- paths) {
      // Only the path that has a class is given the workers tag.
      val tags = if (clazz.isDefined) Set("workers") else Set.empty[String]
      // Splitting on '/' leaves a leading empty element, which drop removes. For example,
      // /user/b/c becomes user, b, c.
      val elements = path.split('/').toSeq.drop(1)
      println(s"$path reports by ${actors.getActorGroups(elements, clazz, tags).reportBy(path, clazz, tags)}")
    }

    val application = Identity.createFor("application", "example").withName("example-app").build()
    val meta = new ActorSystemMeta(config, "example-system", new CinnamonMeta(application))
    println(s"Akka identity: ${meta.AkkaIdentity}")
    println(s"System identity: ${meta.systemIdentity}")

    val sender = new PrintingTimekeeper("sender")
    val receiver = new PrintingTimekeeper("receiver")
    val buffer = ByteBuffer.allocate(1024)
    // Inside the block, the sender writes its suspended stopwatches to the buffer, and flip
    // readies the buffer for reading. The receiver then resumes those stopwatches and stops
    // request, so the receiver prints that stop.
    sender.wrap("request") {
      Thread.sleep(20)
      sender.remote.suspendToBuffer(sender.suspendStopwatches, buffer)
      buffer.flip()
      receiver.resumeStopwatches(receiver.remote.resumeFromBuffer(buffer))
      Thread.sleep(10)
      receiver.stop("request")
    }
  }
}
