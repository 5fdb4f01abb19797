package cinnamon.config

import java.util.{ LinkedHashSet, Set => JSet }
import com.typesafe.config.Config

/**
 * Reads settings from a configuration.
 */
object Configuration {
  def getConfig(config: Config, path: String): Config = config.getConfig(path)

  def getString(config: Config, path: String): String = config.getString(path)

  /** The distinct entries of a string list, in their configured order. */
  def getStringListDistinct(config: Config, path: String): JSet[String] =
    new LinkedHashSet[String](config.getStringList(path))
}
