package com.ralvaza.connectors

import java.util.Optional

/**
 * The plug-in interface that the data-integration host constructs and calls.
 */
trait Connector {
  def openConnection(properties: java.util.Map[String, String]): DatabaseConnection

  def closeConnection(connection: DatabaseConnection): Unit

  def getNumberOfRows(properties: java.util.Map[String, String], query: Query): java.lang.Long

  def getDbList(connection: DatabaseConnection): java.util.List[String]

  def getAllTableSchema(connection: DatabaseConnection, datasetId: String): java.util.List[TableSchema]

  def getTableSchema(connection: DatabaseConnection, datasetId: String, tableName: String,
                     sql: String, fetchRelations: java.lang.Boolean): TableSchema

  def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader

  def getDetails(connection: DatabaseConnection): java.util.Map[String, String]
}

/**
 * Rows handed to the host one at a time: next moves to the following row, getValues gives its cells.
 */
trait ConnectorDataReader {
  def next(): Boolean

  def getValues(): Array[Object]
}

/**
 * A connection as the host holds it; the state is whatever the connector keeps for it.
 */
class DatabaseConnection(state: AnyRef) {
  def getState: Optional[AnyRef] = Optional.ofNullable(state)
}
