package cinnamon.datastructure

import java.util.{ Iterator => JIterator }
import cinnamon.akka.GenericActorConfiguration.PackageDelimiterRegex
import cinnamon.compat.CollectionConverters._

/**
 * Splits a configured key into the elements of a TrailingWildcardTree key: an actor path
 * such as `/user/a` on '/', a tag such as `tag:workers` into itself, and a class or package on '.' and '$'.
 */
object ConfigSplitter {
  type Splitter = String => JIterator[String]

  final val TagPrefix = "tag:"

  val PATH_OR_PACKAGE: Splitter = key => split(key, relative = false)

  /** Also reads a relative path such as `./x/y` as the elements ., x, y. */
  val EXCLUDE_PATH_OR_PACKAGE: Splitter = key => split(key, relative = true)

  private def split(key: String, relative: Boolean): JIterator[String] = {
    val elements =
      if (key.startsWith(TagPrefix)) Array(key)
      else if (key.startsWith("/") || (relative && key.startsWith("./"))) key.split('/')
      else PackageDelimiterRegex.split(key)
    elements.iterator.filter(_.nonEmpty).asJava
  }
}
