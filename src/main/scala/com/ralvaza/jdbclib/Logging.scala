/*
 * Wraps log4j in ZIO effects, so a message is written only when the returned UIO runs, and turns
 * values and queries into readable text for the log.
 */
package com.ralvaza.jdbclib

import com.ralvaza.connectors.Query
import org.apache.logging.log4j.LogManager
import org.json4s.NoTypeHints
import org.json4s.jackson.Serialization
import scalaz.zio.UIO

import scala.collection.JavaConverters._

object Logging {
  private val logger = LogManager.getLogger("com.ralvaza.connectors.GoogleBigQuery")

  def info(message: String): UIO[Unit] = UIO(logger.info(message))

  def warn(message: String): UIO[Unit] = UIO(logger.warn(message))

  def error(message: String): UIO[Unit] = UIO(logger.error(message))
}

object LoggingUtils {
  def prettyPrint(value: AnyRef): String = Serialization.writePretty(value)(Serialization.formats(NoTypeHints))

  /**
   * An empty row count or where filter prints as null, and an empty SQL expression prints as an
   * empty string.
   */
  def getQueryDescription(query: Query): String =
    s"Schema: '${query.getSchema}'; Table: '${query.getTable}'; " +
      s"Columns: '${query.getColumns().asScala.map(_.getName).mkString(", ")}'; " +
      s"Rows: '${query.getNumberOfRows.orElse(null)}'; Sql: '${query.getSqlExpression.orElse("")}'; " +
      s"Where: '${query.getWhereColumn.orElse(null)}'."
}
