/*
 * Checks how Partitioning folds date-suffixed tables into one encoded name per prefix: by a given
 * prefix list, by prefixes that regexes capture, and by the prefixes.json it writes into the
 * unit-test working folder. Encoded names decode to a '*' pattern, and plain names pass through
 * unchanged.
 */
package com.ralvaza.connectors

import java.nio.file.Files

import com.ralvaza.Constants
import com.ralvaza.jdbclib.Effect.unsafeRun
import org.junit.Assert.assertEquals
import org.junit.Test

class PartitioningTest {
  private val ga = List("ga_sessions_20180101", "ga_sessions_20180102", "ga_sessions_20180103")

  @Test def mergesByPrefix(): Unit = {
    // Expected: the three ga_sessions_ tables become one encoded name with count 3, while
    // events_20180101 and users are listed unchanged.
    assertEquals(List(Partitioning.encodeTableName("ga_sessions_", 3), "events_20180101", "users"),
      Partitioning.mergeCommonTables(ga ++ List("events_20180101", "users"), List("ga_sessions_", "events_")))
    // An earlier prefix claims its tables first.
    assertEquals(List(Partitioning.encodeTableName("ga_", 3), "gb"),
      Partitioning.mergeCommonTables(ga :+ "gb", List("ga_", "ga_sessions_")))
  }

  @Test def findsPrefixesByRegex(): Unit = {
    // Group 1 of the first regex gives each prefix once, and users matches nothing; "(" is no
    // valid regex, and the expected list shows it adds nothing and throws nothing.
    assertEquals(List("events", "logs"), Partitioning.getPrefixesByRegexes(
      List("events_20180101", "events_20180102", "logs_20200101", "users"), List("([a-z]+)_\\d{8}", "(")))
    // Tables claimed by a prefix of the first regex are not offered to the next one.
    assertEquals(List("events"), Partitioning.getPrefixesByRegexes(
      List("events_20180101"), List("([a-z]+)_\\d{8}", "(e[a-z]+)")))
  }

  @Test def mergesWithTheConfigFileItWrites(): Unit = {
    val folder = Files.createTempDirectory("prefixes")
    // prefixes.json is written to and read from this temp folder; the finally block clears the
    // property so later tests don't use it.
    System.setProperty(Constants.unitTestsWorkingFolderKey, folder.toString)
    try {
      unsafeRun(Partitioning.createPrefixesConfigFile)
      assertEquals(List(Partitioning.encodeTableName("ga_sessions_", 3), Partitioning.encodeTableName("events", 2), "users"),
        unsafeRun(Partitioning.mergeCommonTables(ga ++ List("events_20180101", "events_20180102", "users"))))
      Files.delete(folder.resolve("prefixes.json"))
      // Without a config the tables stay as they are.
      assertEquals(ga, unsafeRun(Partitioning.mergeCommonTables(ga)))
    } finally System.clearProperty(Constants.unitTestsWorkingFolderKey)
  }

  @Test def encodesAndDecodesNames(): Unit = {
    assertEquals("ga_sessions_*", Partitioning.decodeTableName(Partitioning.encodeTableName("ga_sessions_", 3)))
    assertEquals("users", Partitioning.decodeTableName("users"))
  }
}
