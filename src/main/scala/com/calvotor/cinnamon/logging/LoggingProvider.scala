package com.calvotor.cinnamon.logging

/**
 * Gives loggers that write through java.util.logging, named after the class they log for.
 */
class LoggingProvider {
  def get(clazz: Class[_]): Logger = new Logger(java.util.logging.Logger.getLogger(clazz.getName))
}

class Logger(underlying: java.util.logging.Logger) {
  def error(message: String): Unit = underlying.severe(message)
  def info(message: String): Unit = underlying.info(message)
  def debug(message: String): Unit = underlying.fine(message)
}
