/*
 * Exposes the standard Java collection converters under one shared alias.
 */
package cinnamon

package object compat {

  val CollectionConverters =
    scala.jdk.CollectionConverters

}
