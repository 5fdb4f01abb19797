/*
 * Builds the telemetry identities for one actor system from configuration: an Akka group identity
 * under the application identity, and a destroyable child identity named after the actor system.
 * The child is marked visible only when the configured system key appears in the distinct
 * cinnamon.akka.dimensions entries.
 */
package cinnamon.akka

import java.util.{ Set => JSet }
import cinnamon.config.Configuration
import com.calvotor.cinnamon.meta._
import com.typesafe.config.Config

/**
 * INTERNAL API
 */
final class ActorSystemMeta(config: Config, actorSystemName: String, cinnamonMeta: CinnamonMeta) {

  val metaConfig: Config = Configuration.getConfig(config, "cinnamon.akka.meta")

  val identityConfig: Config = Configuration.getConfig(metaConfig, "identity")

  def applicationIdentity: Identity =
    cinnamonMeta.getApplicationIdentity()

  object SystemIdentity {
    import com.calvotor.cinnamon.meta.Identity._

    val SystemCategory: String = Configuration.getString(identityConfig, "system.category")

    val SystemKey: String = Configuration.getString(identityConfig, "system.key")

    def apply(name: String, visible: Boolean): Identity =
      createFor(SystemCategory, SystemKey).setDestroyable().withName(name).withParent(AkkaIdentity)
        .setVisible(visible).build()
  }

  val AkkaName: String = Configuration.getString(identityConfig, "akka.name")

  val AkkaIdentity: Identity = Identity.ofGroup(AkkaName, applicationIdentity)

  val dimensions: JSet[String] = Configuration.getStringListDistinct(config, "cinnamon.akka.dimensions")

  val systemDimensionEnabled: Boolean = dimensions.contains(SystemIdentity.SystemKey)

  /**
   * Must stay below AkkaIdentity, because the SystemIdentity builder reads that val when it is
   * called and would otherwise read it before it is set.
   */
  val systemIdentity: Identity = SystemIdentity(actorSystemName, systemDimensionEnabled)
}
