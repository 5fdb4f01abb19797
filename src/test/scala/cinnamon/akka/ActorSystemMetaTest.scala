/*
 * Checks what an actor system meta builds from the application identity: a visible group identity
 * under the application, then a hidden, destroyable actor-system identity named after the system
 * under that group. It also checks that event data keeps one entry per key.
 */
package cinnamon.akka

import com.calvotor.cinnamon.meta.{ CinnamonMeta, Identity }
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class ActorSystemMetaTest {
  @Test def actorSystemIdentity(): Unit = {
    val application = Identity.createFor("application", "app").withName("my-app").build()
    val meta = new ActorSystemMeta(ConfigFactory.load(), "sys", new CinnamonMeta(application))
    assertEquals(Identity("group", "akka", "akka", Some(application), destroyable = false, visible = true), meta.AkkaIdentity)
    assertEquals(Identity("actor-system", "actor-system", "sys", Some(meta.AkkaIdentity), destroyable = true, visible = false),
      meta.systemIdentity)

    // Listing actor-system as a dimension makes the system identity visible, even when it is
    // listed twice.
    val listed = ConfigFactory.parseString("cinnamon.akka.dimensions = [actor-system, actor-system]").withFallback(ConfigFactory.load())
    assertTrue(new ActorSystemMeta(listed, "sys", new CinnamonMeta(application)).systemIdentity.visible)
  }

  @Test def eventData(): Unit = {
    // Key a is given twice. A size of 2 and a value of 2 show that the later pair replaces the
    // earlier one.
    val data = EventData("a" -> 1, "b" -> "x", "a" -> 2)
    assertEquals(2, data.size)
    assertEquals(Integer.valueOf(2), data.get("a"))
    assertEquals("x", data.get("b"))
  }
}
