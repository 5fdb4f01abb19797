package cinnamon.datastructure

import java.util.{ Optional, Iterator => JIterator, Map => JMap }
import scala.annotation.tailrec
import scala.jdk.OptionConverters._
import cinnamon.compat.CollectionConverters._

final case class Pair[A, B](getFirst: A, getSecond: B)

/**
 * An immutable tree of values stored under keys that are sequences of elements; empty elements are
 * skipped. A key whose last element is `*` matches one or more further elements, any other element
 * matches only itself. Every change returns a new tree.
 */
final class TrailingWildcardTree[T] private (private val root: TrailingWildcardTree.Node[T]) {
  import TrailingWildcardTree._

  def this() = this(TrailingWildcardTree.Node[T]())

  /** Holds each entry under the key that the splitter makes of it. */
  def this(entries: JMap[String, T], splitter: ConfigSplitter.Splitter) =
    this(entries.asScala.foldLeft(new TrailingWildcardTree[T]()) {
      case (tree, (key, value)) => tree.insert(splitter(key), Optional.of(value))
    }.root)

  def isEmpty: Boolean = root.isEmpty

  def nonEmpty: Boolean = !isEmpty

  def insert(key: JIterator[String], value: Optional[T]): TrailingWildcardTree[T] =
    new TrailingWildcardTree(root.update(elements(key))(_.copy(value = value.toScala)))

  /** The values of every key that matches, least precise first. */
  def findAllMatches(key: JIterator[String]): List[T] = {
    @tailrec def walk(node: Node[T], rest: List[String], found: List[T]): List[T] = rest match {
      case Nil => (node.value.toList ::: found).reverse
      case head :: tail =>
        val withWildcard = node.children.get(Wildcard).flatMap(_.value).fold(found)(_ :: found)
        node.children.get(head) match {
          case Some(child) => walk(child, tail, withWildcard)
          case None        => withWildcard.reverse
        }
    }
    walk(root, elements(key), Nil)
  }

  /** The exact key's value, else the deepest matching wildcard's. */
  def findMostPreciseMatch(key: JIterator[String]): Optional[T] =
    findAllMatches(key).lastOption.toJava

  /** The subtree under the first element `element`, and this tree without it. */
  def removeSubTree(element: String): Pair[TrailingWildcardTree[T], TrailingWildcardTree[T]] =
    Pair(
      new TrailingWildcardTree(root.children.getOrElse(element, Node[T]())),
      new TrailingWildcardTree(root.copy(children = root.children - element)))

  /** This tree plus every key of `relative` placed under the base elements. */
  def mergeRelativeWildcardTree(relative: TrailingWildcardTree[T], base: JIterator[String]): TrailingWildcardTree[T] =
    new TrailingWildcardTree(root.update(elements(base))(_.merge(relative.root)))
}

object TrailingWildcardTree {
  final val Wildcard = "*"

  private def elements(key: JIterator[String]): List[String] = key.asScala.filter(_.nonEmpty).toList

  private final case class Node[T](value: Option[T] = None, children: Map[String, Node[T]] = Map.empty[String, Node[T]]) {
    def isEmpty: Boolean = value.isEmpty && children.values.forall(_.isEmpty)

    def update(key: List[String])(change: Node[T] => Node[T]): Node[T] = key match {
      case Nil          => change(this)
      case head :: tail => copy(children = children.updated(head, children.getOrElse(head, Node[T]()).update(tail)(change)))
    }

    /** The other node's values win where both hold one. */
    def merge(other: Node[T]): Node[T] =
      Node(other.value.orElse(value), other.children.foldLeft(children) {
        case (merged, (element, child)) => merged.updated(element, merged.get(element).fold(child)(_.merge(child)))
      })
  }
}
