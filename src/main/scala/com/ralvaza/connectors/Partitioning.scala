package com.ralvaza.connectors

import java.io.{File, PrintWriter}
import java.nio.file.Paths

import com.ralvaza.{Constants, Platform}
import com.ralvaza.jdbclib.Configuration
import org.json4s.jackson
import org.json4s.{Formats, NoTypeHints}
import scalaz.zio.Task

import scala.util.Try

/**
  * Partitioning allows you to replace a group of tables in a schema with one table with a wildcard.
  *
  * For example, for Google Analytics dataset there are a lot of tables with names like:
  *   ga_sessions_YYYYMMdd (i.e.):
  *   `ga_sessions_20180101`
  *   `ga_sessions_20180102`
  *   `ga_sessions_20180103`
  *   ...
  *   `ga_sessions_20181231`
  * we can replace it with one table: `ga_sessions_*`
  *
  * So, partitioning in the connector is a mechanism to merge multiple tables into the one.
  *
  */
object Partitioning {
  /**
    * Unique marker (GUID) to mark a table which is a result of merging multiple tables
    */
  val uniqueMarker = "216FD671-F7E5-438A-B479-3947270D9EE3"

  /**
    * Recursively merges a list of tables using a list of prefixes.
    * Tables sharing a prefix are replaced by one encoded table when there is more than one of them.
    *
    * @param tables List of tables to merge
    * @param prefixes List of prefixes to search in table names
    * @return List of merged tables
    */
  def mergeCommonTables(tables: List[String], prefixes: List[String]): List[String] = {
    prefixes match {
      case Nil => tables
      case prefix :: otherPrefixes =>
        // Order of prefixes matters: a table taken by an earlier prefix is never seen by later
        // ones.
        val (commonTables, otherTables) = tables.partition(_.startsWith(prefix))
        val mergedTables = commonTables.length match {
          // Example: ga_sessions_20180101, ga_sessions_20180102 and ga_sessions_20180103 become
          // one name, "ga_sessions_" + marker + "_3". A single match is kept under its own name.
          case num if num > 1 => List(encodeTableName(prefix, num))
          case _ => commonTables
        }
        mergedTables ++ mergeCommonTables(otherTables, otherPrefixes)
    }
  }

  /**
    * Merges tables using prefixes and regexes from the prefixes config file.
    * If the config can't be read, the tables are returned unchanged.
    */
  def mergeCommonTables(tables: List[String]): Task[List[String]] = {
    for {
      // .either turns a missing or unparsable config into Left, so the task still succeeds with
      // the tables unmerged.
      e <- Configuration.parseJsonFromFile[MergeTablePrefixes](getPrefixesConfigFile).either
    } yield e match {
      case Left(_) => tables
      case Right(mergeTablePrefixes) =>
        // Configured prefixes come first, so they claim their tables before regex-found ones.
        val additionalPrefixes = getPrefixesByRegexes(tables, mergeTablePrefixes.regex)
        mergeCommonTables(tables, mergeTablePrefixes.prefixes ++ additionalPrefixes)
    }
  }

  /**
    * Collects prefixes captured by the first group of each regex; tables matched by a found prefix
    * are not used for the following regexes.
    */
  def getPrefixesByRegexes(tables: List[String], regexes: List[String]): List[String] = {
    regexes match {
      case Nil => Nil
      case regex :: rgxs =>
        val prefixes = tables.flatMap(name => {
          Try {
            // Try drops a regex that fails to compile or has no group 1. The search is unanchored,
            // so the default regex yields "events" from "events_20180101".
            regex.r.findFirstMatchIn(name).map(_.group(1))
          }.toOption.flatten.toList
        }).distinct
        // Claimed tables are removed so later regexes can't yield overlapping prefixes.
        val restTables = tables.filter(name => !prefixes.exists(prefix => name.startsWith(prefix)))
        prefixes ++ getPrefixesByRegexes(restTables, rgxs)
    }
  }

  /**
    * Encodes table name and number of tables which were merged into one table.
    *
    * @param name Common prefix of merged tables
    * @param tablesNum Number of tables merged into one
    * @return Encoded new table name
    */
  def encodeTableName(name: String, tablesNum: Int): String = {
    name + uniqueMarker + s"_$tablesNum"
  }

  /**
    * Returns name of merged table or origin table name if name isn't merged
    *
    * @param name Possibly merged table name
    * @return Name of merged table
    */
  def decodeTableName(name: String): String = {
    if (name.contains(uniqueMarker)) {
      // Keeps only the prefix plus "*", so "ga_sessions_" + marker + "_3" decodes to
      // "ga_sessions_*"; the count is dropped.
      name.take(name.indexOf(uniqueMarker)) ++ "*"
    } else name
  }

  /**
    * Configuration class for merge table prefixes
    */
  case class MergeTablePrefixes(prefixes: List[String] = Nil, regex: List[String] = Nil)

  /**
    * Returns a default prefixes config as an instance of MergeTablePrefixes class
    *
    * @return Default prefixes config
    */
  def getDefaultPrefixesConfig = {
    MergeTablePrefixes(List("ga_sessions_"), List("([a-zA-Z_0-9]+)_\\d{8}"))
  }

  /**
    * Returns file containing prefixes to merge
    *
    * @return File object
    */
  def getPrefixesConfigFile: File = {
    // paths for unit tests
    if (System.getProperty(Constants.unitTestsWorkingFolderKey) != null)
      // The unit-test property overrides the platform paths.
      return Paths.get(System.getProperty(Constants.unitTestsWorkingFolderKey), "prefixes.json").toFile
    // default paths by platform
    Platform.getPlatform match {
      case Platform.Windows =>
        Paths.get(Platform.getProgramDataPath.toString, "Connectors", "GoogleBigQuery", "prefixes.json").toFile
      case Platform.Linux =>
        Paths.get(Platform.getProgramDataPath.toString, "googlebigquery", "prefixes.json").toFile
      // "." always exists, so the create step never writes a file for other platforms.
      case _ => Paths.get(".").toFile
    }
  }

  /**
   * Defaults are written only when no file exists, so an edited config is never overwritten. Write
   * errors are discarded by Try.
   */
  def createPrefixesConfigFile: Task[Unit] = Task {
    if (!getPrefixesConfigFile.exists()) {
      Try {
        implicit val formats: Formats = org.json4s.jackson.Serialization.formats(NoTypeHints)
        val json = jackson.Serialization.writePretty(getDefaultPrefixesConfig)
        val parent = getPrefixesConfigFile.getParentFile
        if (!parent.exists()) parent.mkdirs()
        val pw = new PrintWriter(getPrefixesConfigFile)
        pw.write(json)
        pw.close()
      }
    }
  }
}
