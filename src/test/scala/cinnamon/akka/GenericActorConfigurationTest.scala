/*
 * Builds a generic actor configuration from an actors section and a defaults section, with each
 * group's Int setting read from sample-rate. The tests check lookups in its tree, the order in
 * which an actor's reporting is listed, template groups written with `/?/`, and the validation
 * report. The report collects both the errors and the per-setting sections, and its logging goes
 * through java.util.logging.
 */
package cinnamon.akka

import java.util.logging.{ Handler, LogRecord, Logger => JulLogger }
import cinnamon.compat.CollectionConverters._
import cinnamon.config.{ ConfigReport, IllegalConfigurationException }
import com.calvotor.cinnamon.logging.LoggingProvider
import com.typesafe.config.{ Config, ConfigFactory }
import org.junit.Assert._
import org.junit.Test

object GenericActorConfigurationTest {
  class Worker

  val Actors = ConfigFactory.parseString(
    """actors {
      |  "/user/a" { report-by = instance, sample-rate = 10 }
      |  "/user/b/*" { report-by = [group, instance], excludes = ["/user/b/private"] }
      |  "cinnamon.akka.*" { report-by = class }
      |  "tag:workers" { report-by = tag }
      |  "/user/off" = off
      |}
      |defaults { sample-rate = 5 }
      |""".stripMargin)

  /**
   * Each group's settings value is its merged sample-rate. When the actors section is missing, the
   * result is None rather than a configuration.
   */
  def load(config: Config, report: ConfigReport = ConfigReport()): Option[GenericActorConfiguration[Int]] =
    GenericActorConfiguration.fromConfig[Int](config, "actors", "defaults", new LoggingProvider, report,
      (_, settings, _) => settings.getInt("sample-rate"))

  /**
   * The elements are passed already split, as the tree's keys are, so there is no leading empty
   * element.
   */
  def path(elements: String*): java.util.Iterator[String] = elements.iterator.asJava
}

class GenericActorConfigurationTest {
  import GenericActorConfigurationTest._

  @Test def actorGroupsFromConfiguration(): Unit = {
    val report = ConfigReport()
    val configuration = load(Actors, report).get
    // The most precise match holds a list of groups, and head takes the first one.
    val a = configuration.tree.findMostPreciseMatch(path("user", "a")).get.head
    assertEquals(("/user/a", Seq("instance"), 10), (a.name, a.reportBy, a.settings))
    assertEquals(5, configuration.tree.findMostPreciseMatch(path("user", "b", "c")).get.head.settings)
    // An entry set to off stores no group, so the lookup finds nothing.
    assertFalse(configuration.tree.findMostPreciseMatch(path("user", "off")).isPresent)
    assertEquals(Nil, report.errors)

    val missing = ConfigReport()
    // An empty config yields None and records exactly one error.
    assertEquals(None, load(ConfigFactory.empty(), missing))
    assertEquals(1, missing.errors.size)
  }

  @Test def whoReportsHow(): Unit = {
    val configuration = load(Actors).get
    val worker = Some(classOf[Worker])
    // Builds the actor path by joining the elements behind a leading slash, so user, b, c becomes
    // /user/b/c.
    def reportBy(clazz: Option[Class[_]], tags: Set[String], elements: String*) =
      configuration.getActorGroups(elements, clazz, tags).reportBy(elements.mkString("/", "/", ""), clazz, tags)

    // Instance comes first, then class, tag and group. The class entry matches because Worker's
    // class name splits on '.' and '$' into cinnamon, akka, GenericActorConfigurationTest, Worker,
    // which falls under cinnamon.akka.*.
    assertEquals(
      List(ReportByInstance("/user/b/c"), ReportByClass(classOf[Worker]), ReportByTag("workers"), ReportByGroup("/user/b/*")),
      reportBy(worker, Set("workers"), "user", "b", "c"))
    assertEquals(Nil, reportBy(None, Set.empty, "user", "b", "private"))
    assertEquals(List(ReportByInstance("/remote/akka/sys@host:2552/user/b/c"), ReportByGroup("/user/b/*")),
      reportBy(None, Set.empty, "remote", "akka", "sys@host:2552", "user", "b", "c"))
    // The wildcard needs at least one element after it, and an unknown tag matches nothing.
    assertEquals(Nil, reportBy(None, Set("other"), "user", "b"))
  }

  @Test def templateGroups(): Unit = {
    val report = ConfigReport()
    val configuration = load(ConfigFactory.parseString(
      """actors {
        |  "/user/pool/?/*" { report-by = group, excludes = ["./w2/*"] }
        |  "/user/x?" { report-by = group }
        |  "/user/y/?/*" { report-by = instance }
        |  "/user/tail/?/" { report-by = group }
        |}""".stripMargin).withFallback(Actors), report).get
    assertEquals(List(ReportByGroup("/user/pool/w1/*")),
      configuration.getActorGroups(Seq("user", "pool", "w1", "job"), None).reportBy("/user/pool/w1/job", None, Set.empty))
    // The expanded group is also found by a plain lookup in the tree.
    assertTrue(configuration.tree.findMostPreciseMatch(path("user", "pool", "w1", "job")).isPresent)
    assertEquals(Nil, configuration.getActorGroups(Seq("user", "pool", "w2", "job"), None).reportBy("/user/pool/w2/job", None, Set.empty))
    // A template whose "/?/" ends the key creates a group for the matched path itself.
    assertEquals(List(ReportByGroup("/user/tail/t1/")),
      configuration.getActorGroups(Seq("user", "tail", "t1"), None).reportBy("/user/tail/t1", None, Set.empty))
    // The errors are sorted so that the check does not depend on the order in which they were
    // recorded.
    assertEquals(List(
      "Template [/user/x?] must contain one and only one `/?/`.",
      "Template [/user/y/?/*] has illegal report-by setting [instance]. Only 'group' allowed."), report.errors.sorted)
  }

  /**
   * Captures the messages sent to the java.util.logging logger that LoggingProvider names after
   * this class.
   */
  @Test def configurationReport(): Unit = {
    val logged = new java.util.ArrayList[String]
    val julLogger = JulLogger.getLogger(classOf[GenericActorConfigurationTest].getName)
    julLogger.addHandler(new Handler {
      def publish(record: LogRecord): Unit = logged.add(record.getMessage)
      def flush(): Unit = ()
      def close(): Unit = ()
    })
    val log = new LoggingProvider().get(classOf[GenericActorConfigurationTest])
    val show = ConfigFactory.parseString("cinnamon { show-loaded-config-settings = on, show-config-info = on }")

    val report = ConfigReport()
    load(Actors, report)
    // Each setting is recorded as a Scala List string, with two leading spaces and one trailing
    // space.
    assertTrue(report.sections.contains("  report-by=List(group, instance) "))
    assertTrue(report.sections.contains("  excludes=List(/user/b/private) "))
    // With neither show flag set, nothing is logged. With both flags on, the sections description
    // is logged exactly once.
    report.reportValidationResult("Test", ConfigFactory.empty(), log)
    assertTrue(logged.isEmpty)
    report.reportValidationResult("Test", show, log)
    assertEquals(List(report.sectionsDescription), logged.asScala.toList)

    val bad = ConfigReport()
    // The value sometimes is not a valid report-by value, while instance is.
    val badConfiguration = load(ConfigFactory.parseString("""actors { "/user/c" { report-by = [sometimes, instance], sample-rate = 1 } }"""), bad).get
    // The invalid value is reported and skipped when the actor's reporting is worked out.
    assertEquals(List(ReportByInstance("/user/c")), badConfiguration.getActorGroups(Seq("user", "c"), None).reportBy("/user/c", None, Set.empty))
    logged.clear()
    // A report that holds errors throws, after logging the disabled notice and then the errors
    // description, in that order.
    val thrown = assertThrows(classOf[IllegalConfigurationException], () => bad.reportValidationResult("Test", show, log))
    assertTrue(thrown.getMessage.contains("Setting '/user/c' contains invalid report-by value 'sometimes'"))
    assertEquals(List("Test configuration contains errors - telemetry disabled", bad.errorsDescription), logged.asScala.toList)
  }
}
