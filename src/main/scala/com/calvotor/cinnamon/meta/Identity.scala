package com.calvotor.cinnamon.meta

/**
 * Identifies an entity that telemetry is reported for, e.g. an application, a group or an actor system.
 */
final case class Identity(category: String, key: String, name: String, parent: Option[Identity], destroyable: Boolean, visible: Boolean)

object Identity {
  final val GroupCategory = "group"

  final class Builder private[Identity] (category: String, key: String) {
    private[this] var name = key
    private[this] var parent: Option[Identity] = None
    private[this] var destroyable = false
    private[this] var visible = true

    def setDestroyable(): Builder = { destroyable = true; this }
    def withName(name: String): Builder = { this.name = name; this }
    def withParent(identity: Identity): Builder = { parent = Some(identity); this }
    def setVisible(visible: Boolean): Builder = { this.visible = visible; this }
    def build(): Identity = Identity(category, key, name, parent, destroyable, visible)
  }

  def createFor(category: String, key: String): Builder = new Builder(category, key)

  /** A group identity named `name` under `parent`. */
  def ofGroup(name: String, parent: Identity): Identity =
    createFor(GroupCategory, name).withParent(parent).build()
}

/**
 * Holds the application's identity, which its creator hands it.
 */
class CinnamonMeta(applicationIdentity: Identity) {
  def getApplicationIdentity(): Identity = applicationIdentity
}
