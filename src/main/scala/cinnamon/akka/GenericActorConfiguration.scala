/*
 * Loads actor-group settings from a Typesafe Config section and resolves which groups and report
 * modes apply to a given actor. fromConfig reads each named entry under the actor key and layers
 * it over the defaults to build an ActorGroup. Each group is indexed in a wildcard tree under
 * every one of its include patterns, while keys containing "?" are split off, validated and turned
 * into templates. GenericActorConfiguration.getActorGroups first lets templates insert entries for
 * newly seen paths. It then gathers path, class and tag matches, drops groups whose excludes
 * match, and wraps the rest in ActorGroups, which maps report-by strings to ReportBy values. The
 * tree is replaced under a lock and read through a volatile field.
 */
package cinnamon.akka

import cinnamon.compat.CollectionConverters._
import java.util.Optional
import scala.annotation.tailrec

import cinnamon.datastructure.{
  ConfigSplitter,
  TrailingWildcardTree
}
import com.calvotor.cinnamon.logging.LoggingProvider
import com.typesafe.config.{ Config, ConfigException, ConfigFactory }

import scala.collection.mutable.ListBuffer
import scala.collection.mutable
import cinnamon.config.ConfigReport

/**
 * Actors can be configured to be reported by:
 *
 * class: all actor instances of the same class are reported as one
 * instance: each actor instance is reported separately
 * group: report actor instances that matches the relevant actor-group configuration
 * tag: report actor instances by tags
 */
sealed trait ReportBy
case class ReportByClass[T](clazz: Class[T]) extends ReportBy
case class ReportByInstance(path: String) extends ReportBy
case class ReportByGroup(group: String) extends ReportBy
case class ReportByTag(tag: String) extends ReportBy

/**
 * Holds the groups matched for a single actor; the sequence may contain the same group more than
 * once if it matched by several identifiers.
 */
class ActorGroups[T](val actorGroups: Seq[ActorGroup[T]]) {
  def reportBy(
      actorPath: String,
      actorClass: Option[Class[_]],
      tags: Set[String]): List[ReportBy] = {
    // Prepending below yields the order instance, class, tags, then one ReportByGroup per
    // group-reporting group in group order.
    val reportBy = ListBuffer[ReportBy]()

    // Flags collapse class, instance and tag requests from several groups into one entry each,
    // whereas "group" adds an entry per group.
    var reportByClass = false
    var reportByInstance = false
    var reportByTag = false

    actorGroups.foreach { actorGroup =>
      actorGroup.reportBy.foreach {
        case "class" => reportByClass = true
        case "instance" => reportByInstance = true
        case "group" => reportBy += ReportByGroup(actorGroup.name)
        case "tag" => reportByTag = true
        case _ => // invalid values were reported when the configuration was loaded
      }
    }

    if (reportByTag) {
      // Tags come from a Set, so their relative order is not fixed.
      tags.map(ReportByTag) ++=: reportBy
    }

    // Class reporting is skipped silently when the actor's class is unknown.
    if (reportByClass && actorClass.isDefined) {
      ReportByClass(actorClass.get) +=: reportBy
    }

    if (reportByInstance) {
      ReportByInstance(actorPath) +=: reportBy
    }

    reportBy.result()
  }
}

object GenericActorConfiguration {
  /**
   * Splits class names on both '.' and '$', so "a.b.Outer$Inner" becomes a, b, Outer, Inner.
   */
  final val PackageDelimiterRegex = "[$.]".r

  final val ReportByGroupType = "group"
  final val ReportByClassType = "class"
  final val ReportByInstanceType = "instance"
  final val ReportByTagType = "tag"
  final val RemotePathType = "remote"

  // Build the actor group configuration from the actor settings under the given config key
  def fromConfig[T](
      config: Config,
      actorConfigKey: String,
      actorDefaultConfigKey: String,
      loggingProvider: LoggingProvider,
      configReport: ConfigReport,
      extractSettings: (String, Config, ConfigReport) => T): Option[GenericActorConfiguration[T]] = {

    val log = loggingProvider.get(getClass)
    // A missing or unreadable defaults section falls back to an empty config, so entries then use
    // only their own settings.
    val actorDefaultConfig =
      try config.getConfig(actorDefaultConfigKey)
      catch { case e: Exception => ConfigFactory.empty() }

    // Accepts a list or a single string; "none" or "off" yields an empty Seq, and a value of any
    // other type rethrows ConfigException to the caller.
    def extractMultipleFormat(key: String, config: Config) = {
      try {
        config.getStringList(key).asScala.toSeq // array of string
      } catch {
        case _: ConfigException => {
          config.getString(key) match {
            case "none" | "off" => Seq.empty // none or off
            case one => Seq(one) // single string
          }
        }
      }
    }

    def extractIncludes(name: String, config: Config): Seq[String] = {
      // if 'includes' is missing, default to the group name/pattern
      if (config.hasPath("includes")) {
        val includes = extractMultipleFormat("includes", config)
        configReport.addSection(ConfigReport.IndentMedium, "includes", includes)
        includes
      } else {
        configReport.addSection(ConfigReport.IndentMedium, "includes", name)
        Seq(name)
      }
    }

    // Each exclude pattern maps to true, so a most-precise match of true means excluded.
    def extractExcludes(config: Config): Option[TrailingWildcardTree[Boolean]] = {
      if (config.hasPath("excludes")) {
        val excludes = extractMultipleFormat("excludes", config)
        configReport.addSection(ConfigReport.IndentMedium, "excludes", excludes)
        Some(new TrailingWildcardTree(excludes.map(e => e -> true).toMap.asJava, ConfigSplitter.EXCLUDE_PATH_OR_PACKAGE))
      } else {
        None
      }
    }

    // Invalid values are reported but still returned; ActorGroups.reportBy ignores them.
    def extractReportBy(name: String, config: Config): Seq[String] = {
      val reportBys = extractMultipleFormat("report-by", config)
      configReport.addSection(ConfigReport.IndentMedium, "report-by", reportBys)

      reportBys.foreach {
        case "class" | "group" | "instance" | "tag" => // ok
        case other: String =>
          configReport.addError(s"Setting '$name' contains invalid report-by value '$other'")
      }

      reportBys
    }

    // Returns null on ConfigException after recording the error, so the fold below skips the
    // entry.
    def configToActorSettings(name: String, config: Config) = {
      try {
        ActorGroup(
          name,
          extractReportBy(name, config),
          extractIncludes(name, config),
          extractExcludes(config),
          // include the name for good error handling
          extractSettings(name, config, configReport))
      } catch {
        case ce: ConfigException =>
          configReport.addError(s"Setting '$name' has failed with: ${ce.toString}")
          null
      }
    }

    try {
      val entries = config.getConfig(actorConfigKey).root.entrySet.asScala
      // An empty section still yields a usable configuration with empty trees rather than None.
      if (entries.toSeq.isEmpty) {
        log.info("Configuration does not define any actors to instrument.")
        Some(new GenericActorConfiguration(new TrailingWildcardTree(), new TrailingWildcardTree()))
      } else {
        val map = entries.foldLeft(mutable.Map[String, Seq[ActorGroup[T]]]()) {
          case (map, entry) => entry.getValue match {
            // Only object values become groups; scalars such as false are logged at debug and
            // skipped.
            case co: com.typesafe.config.ConfigObject if entry.getKey ne null =>
              // The entry's own keys win over the defaults.
              val config = co.toConfig.withFallback(actorDefaultConfig)
              val name = entry.getKey
              val ags = configToActorSettings(name, config)
              if (ags ne null) {
                // A group is indexed under each of its includes, and groups sharing a key are
                // appended in iteration order.
                ags.includes.foreach { k =>
                  map(k) = map.getOrElse(k, Seq.empty[ActorGroup[T]]) :+ ags
                }
              }
              map
            case other =>
              log.debug(s"Actor configuration for ${entry.getKey} is not enabled when set to ${other.render}")
              map
          }
        }

        // Keys containing "?" are templates and are kept out of the main tree.
        val (templates, rest) = map.partition(_._1.contains("?"))
        val templateTree = ActorGroupTemplate.convertGroups(templates, configReport)

        Some(new GenericActorConfiguration(new TrailingWildcardTree(rest.toMap.asJava, ConfigSplitter.PATH_OR_PACKAGE), templateTree))
      }
    } catch {
      // A missing or mistyped actor section records the error and yields None.
      case ce: ConfigException =>
        configReport.addError(s"${ce.getMessage}")
        None
    }
  }
}

/**
 * Reads go through the volatile field without locking, while writes assign a freshly returned tree
 * under treeLock.
 */
class GenericActorConfiguration[T](@volatile private var _tree: TrailingWildcardTree[Seq[ActorGroup[T]]], val templateTree: TrailingWildcardTree[ActorGroupTemplate[T]]) {

  import cinnamon.akka.GenericActorConfiguration.PackageDelimiterRegex

  def tree = _tree
  private val treeLock = new Object

  // Find the actor groups configured for an actor path, class or tags
  def getActorGroups(
      actorPathElements: Iterable[String],
      clazz: Option[Class[_]],
      tags: Set[String] = Set.empty[String]): ActorGroups[T] = {
    // Runs first so that any entry a template inserts is visible to the lookups below.
    if (templateTree.nonEmpty) updateTreeFromTemplateFor(actorPathElements)

    // For remote paths only elements from "user" onward are matched; without a "user" element the
    // matched path is empty.
    val pathSettings = if (actorPathElements.head == GenericActorConfiguration.RemotePathType) {
      // drop the path elements before "user"
      tree.findAllMatches(actorPathElements.dropWhile(_ != "user").iterator.asJava).flatten
    } else {
      tree.findAllMatches(actorPathElements.iterator.asJava).flatten
    }

    val classElements = clazz.map(c => PackageDelimiterRegex.split(c.getName).toSeq)
    val classSettings = classElements.map(classElements => tree.findAllMatches(classElements.iterator.asJava).flatten.toSeq).getOrElse(Seq.empty)

    // Tags are matched as the single element "tag:<name>", taking only the most precise match.
    val tagSettings = tags.flatMap { tag => tree.findMostPreciseMatch(Seq[String](s"tag:$tag").iterator.asJava).orElse(Seq.empty) }

    // A group is dropped if its excludes match the path, the class elements or any tag.
    def isExcluded(excludes: Option[TrailingWildcardTree[Boolean]], pathIdentifier: Iterable[String], classIdentifier: Iterable[String], tagIdentifiers: Set[String]) = {
      if (excludes.isEmpty) false
      else {
        val path = excludes.get
        path.findMostPreciseMatch(pathIdentifier.iterator.asJava).orElse(false) ||
          path.findMostPreciseMatch(classIdentifier.iterator.asJava).orElse(false) ||
          tagIdentifiers.exists { tag =>
            path.findMostPreciseMatch(Seq[String](s"tag:$tag").iterator.asJava).orElse(false)
          }
      }
    }

    // Combined in class, path, tag order before exclusion.
    val allSettings =
      (classSettings ++ pathSettings ++ tagSettings)
        .filterNot(ags => isExcluded(ags.excludes, actorPathElements, classElements.getOrElse(Seq.empty), tags))

    new ActorGroups(allSettings)
  }

  /**
   * If the actor tree has templates, then the actor is added to the
   * actor tree when its path matches a template.
   *
   * In order to do that the last path element is dropped until the
   * remaining path matches a template.
   */
  @tailrec
  private def updateTreeFromTemplateFor(pathElements: Iterable[String]): Unit = {
    // For [user, pool, w1] the base is [user, pool] and the name w1; if a template with prefix
    // "/user/pool" and suffix "child" matches, "/user/pool/w1/child" is inserted. Otherwise the
    // loop retries with [user, pool].
    if (pathElements.nonEmpty) {
      val templateBase = pathElements.dropRight(1)
      val pathName = pathElements.last

      val templateOption = templateTree.findMostPreciseMatch(templateBase.iterator.asJava)
      if (templateOption.isPresent) {
        val template = templateOption.get
        val newPathName = s"${template.prefix}/$pathName/${template.suffix}"
        val newPathKey = ConfigSplitter.PATH_OR_PACKAGE(newPathName)
        val newSettings = template.actorGroupSettings(templateBase, newPathName)

        // Serialises concurrent inserts so one update does not overwrite another.
        treeLock.synchronized {
          _tree = _tree.insert(newPathKey, Optional.of(newSettings))
        }
      } else updateTreeFromTemplateFor(templateBase)
    }
  }
}

case class ActorGroup[T](name: String, reportBy: Seq[String], includes: Seq[String], excludes: Option[TrailingWildcardTree[Boolean]], settings: T)

/**
 * An actor group template defines how to create an ActorGroup from an actor path
 * that matches the template but isn't currently in the configuration
 * The template's prefix and suffix are prepended and appended to the
 * actor path before creating an actor group that matches the new path.
 */
case class ActorGroupTemplate[T](prefix: String, suffix: String, excludes: Option[TrailingWildcardTree[Boolean]], relativeExcludes: Option[TrailingWildcardTree[Boolean]], settings: T) {
  def actorGroupSettings(templateBase: Iterable[String], pathName: String): Seq[ActorGroup[T]] = {
    // Relative excludes are merged onto the absolute ones, or onto an empty tree, anchored at the
    // matched base path.
    val groupExcludes = {
      if (relativeExcludes.isEmpty) excludes
      else {
        val base = {
          if (excludes.isDefined) excludes
          else Some(new TrailingWildcardTree[Boolean]())
        }
        Some(base.get.mergeRelativeWildcardTree(relativeExcludes.get, templateBase.iterator.asJava))
      }
    }

    // The generated group reports only by group and includes just its own path.
    Seq(ActorGroup[T](pathName, Seq("group"), Seq(pathName), groupExcludes, settings))
  }
}

object ActorGroupTemplate {
  /**
   * Matches the literal "/?/", since quote disables regex meaning of "?".
   */
  private final val Regex = java.util.regex.Pattern.quote("/?/").r

  def convertGroups[T](groups: mutable.Map[String, Seq[ActorGroup[T]]], configReport: ConfigReport): TrailingWildcardTree[ActorGroupTemplate[T]] = {
    groups.foldLeft(new TrailingWildcardTree[ActorGroupTemplate[T]]()) {
      case (tree, (key, settings)) =>
        // Only the first group registered for a template key is validated and used.
        val setting = settings.head
        var ok = true

        // The key needs exactly one '?' and it must stand as a whole path element.
        if ((key.count(_ == '?') != 1) || Regex.findAllIn(key).size != 1) {
          configReport.addError(s"Template [$key] must contain one and only one `/?/`.")
          ok = false
        }
        if (!(setting.includes.size == 1 && setting.includes.head == key)) {
          configReport.addError(s"Template [$key] has non matching includes [${setting.includes.mkString(", ")}].")
          ok = false
        }
        if (!(setting.reportBy.size == 1 && setting.reportBy.head == "group")) {
          configReport.addError(s"Template [$key] has illegal report-by setting [${setting.reportBy.mkString(", ")}]. Only 'group' allowed.")
          ok = false
        }

        if (ok) {
          // The -1 limit keeps an empty trailing part, so "/user/pool/?/" gives prefix
          // "/user/pool" and suffix "".
          val parts = Regex.pattern.split(key, -1)
          val prefix = parts(0)
          val suffix = parts(1)
          // The first half of the resulting pair becomes the relative excludes and the second the
          // absolute ones; an empty half becomes None.
          val removed = setting.excludes.map(_.removeSubTree("."))
          val relative = removed.flatMap(s => if (s.getFirst.isEmpty) None else Some(s.getFirst))
          val normal = removed.flatMap(s => if (s.getSecond.isEmpty) None else Some(s.getSecond))

          val groupTemplate = ActorGroupTemplate(prefix, suffix, normal, relative, setting.settings)
          // Indexed by the prefix split on "/", so "/user/pool" gives "", "user", "pool"; the
          // returned tree feeds the next fold step.
          tree.insert(prefix.split("/").iterator.asJava, Optional.of(groupTemplate))
        } else {
          tree
        }
    }
  }
}
