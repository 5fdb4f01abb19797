/*
 * Collects loaded settings and validation errors, then reports them once at the end. Errors are
 * logged and raised as an IllegalConfigurationException; otherwise the loaded settings are
 * optionally logged. Both kinds of logging are controlled by boolean flags that count as off when
 * their path is absent. Callers add sections and errors first, then call reportValidationResult.
 */
package cinnamon.config

import com.calvotor.cinnamon.logging.Logger
import com.typesafe.config.Config

class IllegalConfigurationException(_message: String) extends RuntimeException(_message)

class ConfigReport {
  import ConfigReport._

  /** The loaded configuration settings. */
  var sections: Seq[String] = Seq.empty[String]

  /** Encountered configuration errors. */
  var errors: Seq[String] = Seq.empty[String]

  /** Log validation error or loaded settings. */
  def reportValidationResult(configurationName: String, config: Config, log: Logger): Unit =
    if (hasError) {
      log.error(configurationName + " configuration contains errors - telemetry disabled")
      if (isShowStatusInfo(config)) log.error(errorsDescription)
      // Throws even when the status-info flag is off, so any recorded error stops the caller
      // whether or not the details were logged.
      throw new IllegalConfigurationException(errorsDescription)
    } else {
      if (isShowLoadedStatus(config)) log.info(sectionsDescription)
    }

  /**
   * A null value records only the indented name. Otherwise indent 2, name "size", value 5 and unit
   * "ms" give "  size=5 ms", and an empty unit leaves a trailing space.
   */
  def addSection(indent: Int, name: String, value: Any = null, unit: String = ""): Unit =
    sections =
      if (value != null) sections :+ (makeIndent(indent) + name + "=" + value + " " + unit)
      else sections :+ (makeIndent(indent) + name)

  def sectionsDescription: String = {
    val buffer: StringBuffer = new StringBuffer(2 + sections.size)
    buffer.append("\n\nLoaded Configuration Settings")
    for (msg ← sections) buffer.append("\n" + msg)
    buffer.append("\n")
    buffer.toString
  }

  def addError(error: String): Unit = errors = errors :+ error

  def hasError: Boolean = !errors.isEmpty

  def errorsDescription: String = {
    val buffer: StringBuilder = new StringBuilder(2 + errors.size)
    buffer.append("\n\nValidation Error(s):")
    for (msg ← errors) buffer.append("\n" + msg)
    buffer.append("\n")
    buffer.toString
  }

  private def makeIndent(indent: Int): String = " " * indent
}

object ConfigReport {
  final val CinnamonLoadedStatusSettingsPath = "cinnamon.show-loaded-config-settings"
  final val CinnamonStatusInfoPath = "cinnamon.show-config-info"
  final val IndentMin = 0
  final val IndentMedium = IndentMin + 2
  final val IndentMax = IndentMin + 4

  /**
   * A missing path yields false rather than throwing, but a present value that is not a boolean
   * still makes getBoolean throw.
   */
  def isEnabled(config: Config, setting: String): Boolean = config.hasPath(setting) && config.getBoolean(setting)
  def isShowLoadedStatus(config: Config): Boolean = isEnabled(config, CinnamonLoadedStatusSettingsPath)
  def isShowStatusInfo(config: Config): Boolean = isEnabled(config, CinnamonStatusInfoPath)
  def apply(): ConfigReport = new ConfigReport()
}
