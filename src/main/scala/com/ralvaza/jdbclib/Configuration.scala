package com.ralvaza.jdbclib

import java.io.File

import com.ralvaza.ConfigPaths
import org.json4s.{DefaultFormats, Formats}
import org.json4s.jackson.JsonMethods.parse
import scalaz.zio.Task

import scala.io.Source

/**
 * The connector's settings from description.json.
 *
 * @param connectionSetFunctions setter names with values, called on each JDBC Connection
 * @param statementSetFunctions setter names with values, called on each JDBC Statement
 * @param fallbackToJDBCForSchema whether a schema that extraction can't give is read through JDBC
 * @param schemaTimeout how long that JDBC schema read may take, in milliseconds
 */
case class ConnectorDescriptionJson(connectionSetFunctions: Map[String, String] = Map(),
                                    statementSetFunctions: Map[String, String] = Map(),
                                    fallbackToJDBCForSchema: Option[Boolean] = None,
                                    schemaTimeout: Option[Long] = None)

object Configuration {
  private implicit val formats: Formats = DefaultFormats

  /**
   * Fails on a missing file, bad JSON, or JSON that doesn't fit T.
   */
  def parseJsonFromFile[T: Manifest](file: File): Task[T] = Task {
    val source = Source.fromFile(file, "UTF-8")
    try parse(source.mkString).extract[T] finally source.close()
  }

  def readDescriptionJson: Task[ConnectorDescriptionJson] =
    parseJsonFromFile[ConnectorDescriptionJson](ConfigPaths.fileInWorkingDir("description.json"))
}
