package com.ralvaza.jdbclib

import java.sql.{DriverManager, ResultSet, Types}
import java.util.Optional

import com.ralvaza.connectors._
import scalaz.zio.Task

import scala.collection.JavaConverters._

object DriverLoading {
  /**
   * Loading the class runs its static initializer, which registers a JDBC driver with DriverManager.
   */
  def registerDriver(className: String): Task[Unit] = Task(Class.forName(className)).map(_ => ())
}

case class GenericJDBCConnection(sqlConnection: java.sql.Connection, databaseName: String)

object JDBCLib {
  /**
   * Connects with the driver that parameters("driverClassName") names, to the connection string
   * followed by the "key=value;" pairs of parameters("AdditionalParameters"). The database name is
   * the connection's catalog.
   */
  def openConnection(connectionString: String, parameters: java.util.Map[String, String],
                     descriptionJson: ConnectorDescriptionJson): Task[DatabaseConnection] = for {
    _ <- DriverLoading.registerDriver(parameters.get("driverClassName"))
    additional = Option(parameters.get("AdditionalParameters")).getOrElse("")
    url = if (additional.isEmpty || connectionString.endsWith(";")) connectionString + additional
    else s"$connectionString;$additional"
    sqlConnection <- Task(DriverManager.getConnection(url))
    _ <- Task(applySetFunctions(sqlConnection, descriptionJson.connectionSetFunctions))
  } yield new DatabaseConnection(GenericJDBCConnection(sqlConnection, sqlConnection.getCatalog))

  /**
   * Columns from the result metadata of the sql when one is given, else from the database metadata
   * of the table.
   */
  def getTableSchema(connection: DatabaseConnection, databaseName: String, datasetId: String, tableName: String,
                     sql: String, fetchRelations: java.lang.Boolean,
                     descriptionJson: ConnectorDescriptionJson): Task[TableSchema] = Task {
    val sqlConnection = JDBCLib.sqlConnection(connection)
    val columns: List[(String, Int)] = if (sql != null && sql.nonEmpty) {
      val statement = sqlConnection.createStatement()
      try {
        applySetFunctions(statement, descriptionJson.statementSetFunctions)
        val metaData = statement.executeQuery(sql).getMetaData
        (1 to metaData.getColumnCount).map(i => metaData.getColumnName(i) -> metaData.getColumnType(i)).toList
      } finally statement.close()
    } else {
      val resultSet = sqlConnection.getMetaData.getColumns(databaseName, datasetId, tableName, null)
      try rows(resultSet).map(r => r.getString("COLUMN_NAME") -> r.getInt("DATA_TYPE")).toList
      finally resultSet.close()
    }
    new TableSchema(databaseName, datasetId, tableName, TableType.Table, columns.zipWithIndex.map {
      case ((name, jdbcType), ordinal) =>
        new ColumnSchema(name, ordinal, toSqlDbType(jdbcType), Optional.empty(), Optional.empty(), Optional.empty())
    }.asJava, Optional.empty(), Optional.empty())
  }

  def closeConnection(connection: DatabaseConnection): Task[Unit] =
    Task(sqlConnection(connection).close())

  /**
   * Calls each named one-argument setter on the target with its value converted to the setter's
   * parameter type.
   */
  def applySetFunctions(target: AnyRef, functions: Map[String, String]): Unit = functions.foreach {
    case (name, value) =>
      val method = target.getClass.getMethods.find(m => m.getName == name && m.getParameterCount == 1)
        .getOrElse(throw new NoSuchMethodException(s"${target.getClass.getName}.$name"))
      val argument: AnyRef = method.getParameterTypes()(0) match {
        case java.lang.Integer.TYPE => Int.box(value.toInt)
        case java.lang.Long.TYPE => Long.box(value.toLong)
        case java.lang.Boolean.TYPE => Boolean.box(value.toBoolean)
        case _ => value
      }
      method.invoke(target, argument)
  }

  /** The JDBC connection of a connection that openConnection made. */
  def sqlConnection(connection: DatabaseConnection): java.sql.Connection =
    connection.getState.get.asInstanceOf[GenericJDBCConnection].sqlConnection

  private def rows(resultSet: ResultSet): Iterator[ResultSet] = Iterator.continually(resultSet).takeWhile(_.next())

  private def toSqlDbType(jdbcType: Int): SqlDbType = jdbcType match {
    case Types.BIGINT | Types.INTEGER | Types.SMALLINT | Types.TINYINT => SqlDbType.BigInt
    case Types.DECIMAL | Types.NUMERIC => SqlDbType.Decimal
    case Types.FLOAT | Types.DOUBLE | Types.REAL => SqlDbType.Float
    case Types.BIT | Types.BOOLEAN => SqlDbType.Bit
    case Types.DATE | Types.TIME | Types.TIMESTAMP => SqlDbType.Timestamp
    case _ => SqlDbType.Text
  }
}

object JDBCLayer {
  /**
   * Runs the query on a statement with the statement set functions applied. The result set, the
   * statement and the connection are closed once the last row has been read.
   */
  class DataReader(connection: DatabaseConnection, query: String, descriptionJson: ConnectorDescriptionJson)
    extends ConnectorDataReader {
    private val sqlConnection = JDBCLib.sqlConnection(connection)
    private val statement = sqlConnection.createStatement()
    JDBCLib.applySetFunctions(statement, descriptionJson.statementSetFunctions)
    val resultSet: ResultSet = statement.executeQuery(query)

    override def next(): Boolean = {
      val hasRow = resultSet.next()
      if (!hasRow) {
        resultSet.close()
        statement.close()
        sqlConnection.close()
      }
      hasRow
    }

    override def getValues(): Array[Object] =
      (1 to resultSet.getMetaData.getColumnCount).map(i => resultSet.getObject(i)).toArray
  }
}
