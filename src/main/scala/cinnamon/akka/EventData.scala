/*
 * Packs key-value pairs into a mutable Java map, boxing primitives; a repeated key keeps its last
 * value.
 */
package cinnamon.akka

import java.util
import java.util.{ Map => JMap }

object EventData {

  def apply(entries: (String, Any)*): JMap[String, AnyRef] = {
    val map = new util.HashMap[String, AnyRef]
    for ((key, value) <- entries) map.put(key, value.asInstanceOf[AnyRef])
    map
  }
}
