package com.ralvaza.connectors

import java.util.TimeZone

import com.ralvaza.connectors.ExtendedSchema.ExtendedQuery
import com.ralvaza.connectors.GoogleBigQuerySqlBuilder.buildCount
import com.ralvaza.jdbclib.ConnectorDescriptionJson
import com.ralvaza.jdbclib.JDBCLayer.DataReader
import com.ralvaza.jdbclib.{GenericJDBCConnection, Logging, LoggingUtils}
import scalaz.zio._

object GoogleBigQueryReader {
  class SafeDataReader(connection: DatabaseConnection, query: String, descriptionJson: ConnectorDescriptionJson) extends DataReader(connection, query, descriptionJson)
  {
    val utcTimezone = TimeZone.getTimeZone("UTC")
    //in case of any conversion errors (wrong timedate format, etc) object value replaced with null for current cell.
    override def getValues(): Array[Object] = GoogleBigQueryReader.synchronized {
      // The JVM-wide default zone is switched to UTC while cells are fetched, so date and time
      // values are converted as UTC. Readers take turns, and each puts back the zone that it
      // found, even when reading fails.
      val defaultTimezone = TimeZone.getDefault
      TimeZone.setDefault(utcTimezone)
      try { (1 to resultSet.getMetaData.getColumnCount).map { i =>
        try {
          resultSet.getObject(i)
        }
        catch {
          case _: Exception => null
        }
      }.toArray } finally TimeZone.setDefault(defaultTimezone)
    }
  }

  def createDataReader(connection: DatabaseConnection, query: ExtendedQuery, unnestArrays: Boolean, descriptionJson: ConnectorDescriptionJson): Task[ConnectorDataReader] = {
    val generatedQuery = GoogleBigQuerySqlBuilder.build(query, unnestArrays)

    Logging.info("ConnectionObjectProperties: " + LoggingUtils.prettyPrint(descriptionJson.connectionSetFunctions)) *>
      Logging.info("StatementObjectProperties: " + LoggingUtils.prettyPrint(descriptionJson.statementSetFunctions)) *>
      Logging.info(s"Executing data reader. Query: $generatedQuery") *>
      Task(new SafeDataReader(connection, generatedQuery, descriptionJson))
  }

  def count(connection: DatabaseConnection, query: Query, unnestArrays: Boolean): Long = {
    val generatedQuery = buildCount(query, unnestArrays)
    // Requires the connection state to be present and to be a GenericJDBCConnection; otherwise get
    // or the cast throws.
    val statement = connection.getState.get.asInstanceOf[GenericJDBCConnection].sqlConnection.createStatement()
    try {
      val res = statement.executeQuery(generatedQuery)
      // A count query yields one row; an empty result counts as 0.
      if (res.next()) {
        return res.getLong(1)
      }
      0
    }
    finally {
      // Runs on both return paths and when the query throws.
      statement.close()
    }
  }
}
