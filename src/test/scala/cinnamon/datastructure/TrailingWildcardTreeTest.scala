/*
 * Checks that the splitters turn paths, class names and tags into key elements, and that the tree
 * returns matches from least to most precise.
 */
package cinnamon.datastructure

import java.util.Optional
import cinnamon.compat.CollectionConverters._
import org.junit.Assert._
import org.junit.Test

class TrailingWildcardTreeTest {
  def key(elements: String*): java.util.Iterator[String] = elements.iterator.asJava

  @Test def splitsKeys(): Unit = {
    def split(splitter: ConfigSplitter.Splitter, key: String) = splitter(key).asScala.toList
    assertEquals(List("user", "a", "*"), split(ConfigSplitter.PATH_OR_PACKAGE, "/user/a/*"))
    assertEquals(List("com", "example", "Worker", "Inner"), split(ConfigSplitter.PATH_OR_PACKAGE, "com.example.Worker$Inner"))
    assertEquals(List("tag:a.b/c"), split(ConfigSplitter.PATH_OR_PACKAGE, "tag:a.b/c"))
    assertEquals(List(".", "x", "y"), split(ConfigSplitter.EXCLUDE_PATH_OR_PACKAGE, "./x/y"))
  }

  @Test def matchesMostPreciseLast(): Unit = {
    val empty = new TrailingWildcardTree[String]()
    // Builds the keys from map entries by splitting them with PATH_OR_PACKAGE.
    val tree = new TrailingWildcardTree(Map("/a/*" -> "a*", "/a/b/*" -> "ab*", "/a/b/c" -> "abc", "/x/*/y" -> "x*y").asJava,
      ConfigSplitter.PATH_OR_PACKAGE)
    // The empty element is skipped, so this key is just a. Insert returns a new tree and leaves
    // empty untouched.
    val inserted = empty.insert(key("", "a"), Optional.of("a"))
    assertTrue(empty.isEmpty)
    assertEquals(Optional.of("a"), inserted.findMostPreciseMatch(key("a")))

    // Walking a, b, c collects a* at a's wildcard child, then ab* at b's wildcard child, then abc
    // at the end of the key.
    assertEquals(List("a*", "ab*", "abc"), tree.findAllMatches(key("a", "b", "c")))
    assertEquals(Optional.of("ab*"), tree.findMostPreciseMatch(key("a", "b", "d", "e")))
    assertEquals(Optional.empty, tree.findMostPreciseMatch(key("x", "q", "y")))
    assertEquals(Optional.of("x*y"), tree.findMostPreciseMatch(key("x", "*", "y")))
  }
}
