/*
 * Adapts a BigQuery data source to the Connector interface. At construction it creates a prefixes
 * config file, registers the JDBC driver and reads the description JSON. Each request runs as a
 * ZIO Task through unsafeRun, after a log line. A connection holds only parsed
 * GoogleBigQueryConnectionParameters in its state. DatabaseConnectionExtensions turns those into a
 * BigQuery client, used for listing and schema extraction, or a new JDBC connection, used for
 * counting and reading rows. toExtendedQuery reuses the same schema extraction to narrow the
 * query's columns and record which columns to unnest.
 */
package com.ralvaza.connectors

import java.io.{File, FileInputStream}
import java.sql.SQLException
import java.util.Optional

import com.google.auth.oauth2.{ServiceAccountCredentials, UserCredentials}
import com.google.cloud.bigquery.{BigQuery, BigQueryOptions, Table}
import com.ralvaza.connectors.ExtendedSchema.ExtendedQuery
import com.ralvaza.connectors.GoogleBigQueryHelper.handleSqlException
import com.ralvaza.connectors.Partitioning.mergeCommonTables
import com.ralvaza.connectors.StubSchema.{schema, stubTableName}
import com.ralvaza.jdbclib.Configuration.readDescriptionJson
import com.ralvaza.jdbclib.DriverLoading.registerDriver
import com.ralvaza.jdbclib.Effect.unsafeRun
import com.ralvaza.jdbclib.Logging.{error, info, warn}
import com.ralvaza.jdbclib._
import org.json4s.{NoTypeHints, jvalue2extractable, jvalue2monadic, string2JsonInput}
import org.json4s.JsonAST.{JObject, JString}
import org.json4s.jackson.Serialization
import org.json4s.jackson.JsonMethods.{compact, parse}
import scalaz.zio.Task

import scala.collection.JavaConversions._

class GoogleBigQuery extends Connector {

  /**
   * The steps run in sequence: the prefixes file is written before the driver is registered and
   * before the description is read, and a failure at any step fails the whole task.
   */
  val startupIO: Task[ConnectorDescriptionJson] = for {
    _ <- Partitioning.createPrefixesConfigFile
    _ <- registerDriver(BigQueryConstants.driverClassName)
    descriptionJson <- readDescriptionJson
  } yield descriptionJson

  /**
   * Evaluated once per instance, when the class is constructed, and shared by every later call,
   * including the schema fallback and JDBC connection setup.
   */
  val descriptionJson: ConnectorDescriptionJson = unsafeRun(startupIO)

  override def openConnection(properties: java.util.Map[String, String]): DatabaseConnection =
    unsafeRun(info("Open connection request.") *>
      info(s"JDBCLib schema: ${descriptionJson.fallbackToJDBCForSchema}, timeout: ${descriptionJson.schemaTimeout}") map { _ =>
      // No network contact happens here: the connection only stores the parameters parsed from the
      // properties map, which the extension methods read back from its state.
      new DatabaseConnection(GoogleBigQueryConnectionParameters.readFromPropertiesMap(properties))
    })

  /**
   * Nothing needs closing, because openConnection keeps only parameters; clients and JDBC
   * connections are created per call instead.
   */
  override def closeConnection(connection: DatabaseConnection): Unit = {}

  override def getNumberOfRows(properties: java.util.Map[String, String], query: Query): java.lang.Long = {
    unsafeRun(info(s"Get number of rows request. ${LoggingUtils.getQueryDescription(query)}") map { _ =>
      val connectionParameters = GoogleBigQueryConnectionParameters.readFromPropertiesMap(properties)
      // Builds a throwaway DatabaseConnection from the properties so it can open a JDBC instance,
      // without going through openConnection.
      GoogleBigQueryReader.count(new DatabaseConnection(connectionParameters).getJdbcInstance, query,
        connectionParameters.unnestArrays)
    })
  }

  override def getDbList(connection: DatabaseConnection): java.util.List[String] = {
    unsafeRun(info("Get available databases list request.") map { _ =>
      // iterateAll walks every page of the dataset listing, so the result has all datasets and not
      // just the first page.
      connection.getClient.listDatasets().iterateAll().map(_.getDatasetId.getDataset).toList
    })
  }

  override def getAllTableSchema(connection: DatabaseConnection, datasetId: String): java.util.List[TableSchema] = {
    def getTableName(table: Table): String = table.getTableId.getTable

    unsafeRun(info(s"Get tables list request. DatasetId: '$datasetId'.") *> {
      val tableNamesTask = for {
        // Raw table names pass through mergeCommonTables, and only its output becomes schema
        // entries.
        tableNames <- mergeCommonTables(connection.getClient.getDataset(datasetId)
          .list().iterateAll().map(getTableName).toList)
        // Entries carry no columns and empty optionals, so callers must request getTableSchema for
        // column details.
        listOfTables = tableNames.map(
          tableName => new TableSchema(null, datasetId, tableName, TableType.Table, Nil, Optional.empty(), Optional.empty()))
      } yield listOfTables
      tableNamesTask.map(seqAsJavaList)
    })
  }

  @deprecated
  def getTableSchemaOriginal(connection: DatabaseConnection, datasetId: String, tableName: String,
                             sql: String, fetchRelations: java.lang.Boolean): TableSchema = {
    unsafeRun(info(s"Get table schema request. DatasetId: '$datasetId'; Table: '$tableName'; Sql: '$sql'.") *> {
      val bqSchemaOption = GoogleBigQuerySchemaExtractor.extract(connection.getClient, datasetId, tableName,
        sql, connection.getConnectionParameters.samplingLevel, connection.getConnectionParameters.unnestArrays)
      bqSchemaOption match {
        case Some(schema) => Task(schema.tableSchema)
        case _ =>
          // When the client-based extraction yields None, the JDBC path runs only if
          // fallbackToJDBCForSchema is set; an absent flag counts as false.
          if (descriptionJson.fallbackToJDBCForSchema.getOrElse(false)) {
            val newConnection = connection.getJdbcInstance
            val getSchemaTask =
              warn("Schema extraction via GoogleBigQuery lib failed. Trying JDBC lib.") *>
                warn(s"Schema retrieval timeout: ${descriptionJson.schemaTimeout}") *>
                JDBCLib.getTableSchema(newConnection, newConnection.getState.get.asInstanceOf[GenericJDBCConnection].databaseName,
                  datasetId, tableName, sql, fetchRelations, descriptionJson).flatMap { s =>
                  info("Returned from JDBCLib schema") *> Task.succeed(s)
                }.ensuring(JDBCLib.closeConnection(newConnection).either)
            descriptionJson.schemaTimeout match {
              case None => getSchemaTask
              case Some(t) =>
                // schemaTimeout is taken as milliseconds: for example 30000 becomes 30000 ×
                // 1000000 = 3×10^10 nanoseconds, which is 30 seconds.
                getSchemaTask.timeoutFail(new Exception("Schema retrieval with JDBC driver has been terminated by timeout."))(
                  scalaz.zio.duration.Duration.fromNanos(t * 1000000)).provide(scalaz.zio.clock.Clock.Live)
                  .flip.flatMap { e =>
                  warn("Schema retrieval with JDBC driver has been terminated by timeout.") *> Task.succeed(e)
                }.flip
            }
          } else {
            val msg = "Query result is an empty result set, schema is not available."
            error(msg) *> Task.fail(new Exception(msg))
          }
      }
    })
  }

  override def getTableSchema(connection: DatabaseConnection, datasetId: String, tableName: String,
                              sql: String, fetchRelations: java.lang.Boolean): TableSchema = {
    unsafeRun(info(s"Get table schema request. DatasetId: '$datasetId'; Table: '$tableName'; Sql: '$sql'.") *> {
      GoogleBigQuerySchemaExtractor.extract(connection.getClient, datasetId, tableName,
        sql, connection.getConnectionParameters.samplingLevel, connection.getConnectionParameters.unnestArrays) match {
        // Unlike the deprecated variant, this method never fails on an empty result and never
        // falls back to JDBC.
        case Some(schema) => Task(schema.tableSchema)
        // An empty result set yields the stub placeholder schema
        case None =>
          warn(s"Query result is an empty result set. Returning an empty placeholder schema.") *>
            Task.succeed(schema)
      }
    })
  }

  override def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader = {
    try {
      query.getTable match {
        // Placeholder schemas returned for empty results use stubTableName, so reads of that table
        // are served by StubReader without touching BigQuery.
        case `stubTableName` => new StubReader()
        case _ =>
          val extendedQuery = toExtendedQuery(connection, query)
          unsafeRun(GoogleBigQueryReader.createDataReader(connection.getJdbcInstance, extendedQuery,
            connection.getConnectionParameters.unnestArrays, descriptionJson))
      }
    } catch {
      // Only SQLException is caught: it is logged and then rethrown in the form built by
      // handleSqlException; other exceptions pass through unchanged.
      case sqlEx: SQLException =>
        unsafeRun(error(s"createDataReader :: SQL Exception. Details: $sqlEx"))
        throw handleSqlException(sqlEx)
    }
  }

  override def getDetails(connection: DatabaseConnection): java.util.Map[String, String] = {
    // The Scala map becomes a java.util.Map through the JavaConversions implicit.
    Map[String, String]("manifestJson" -> getManifest)
  }

  implicit class DatabaseConnectionExtensions(connection: DatabaseConnection) {
    /**
     * Evaluated when the extension wrapper is built, so any extension call on a connection with no
     * state throws at once; each implicit conversion builds a new wrapper and repeats this check.
     */
    val connectionParameters: GoogleBigQueryConnectionParameters = {
      if (connection.getState.isPresent)
        connection.getState.get().asInstanceOf[GoogleBigQueryConnectionParameters]
      else
        throw new Exception("Connection is not established")
    }

    def getClient: BigQuery = {
      // Service-account mode reads credentials from the key file and, unlike the user-credentials
      // branch, sets no project ID explicitly.
      if (connectionParameters.serviceAccount) {
        val credentialsPath = new File(connectionParameters.serviceAccountKeyPath.getOrElse(""))
        val serviceAccountStream = new FileInputStream(credentialsPath)
        // The key stream is closed in finally, even if parsing the credentials throws.
        val credentials = try ServiceAccountCredentials.fromStream(serviceAccountStream) finally serviceAccountStream.close()
        BigQueryOptions.newBuilder.setCredentials(credentials).build.getService
      } else {
        val credentials: UserCredentials = UserCredentials.newBuilder
          .setClientId(connectionParameters.clientId)
          .setClientSecret(connectionParameters.clientSecret)
          .setRefreshToken(connectionParameters.refreshToken)
          .build
        BigQueryOptions.newBuilder.setProjectId(connectionParameters.projectId).setCredentials(credentials).build.getService
      }
    }

    def getJdbcInstance: DatabaseConnection = {
      // Opens a new JDBC connection on every call; the caller owns it, and the deprecated schema
      // path closes its copy in ensuring.
      unsafeRun(JDBCLib.openConnection(GoogleBigQueryHelper.buildConnectionString(connectionParameters), getJdbcInstanceParameters, descriptionJson))
    }

    def getConnectionParameters: GoogleBigQueryConnectionParameters = connectionParameters

    private def getJdbcInstanceParameters: java.util.Map[String, String] = {
      Map(
        "connectionString" -> GoogleBigQueryHelper.buildConnectionString(connectionParameters),
        "driverClassName" -> BigQueryConstants.driverClassName,
        "AdditionalParameters" -> connectionParameters.additionalParameters.getOrElse("")
      )
    }
  }

  private def getManifest: String = {
    implicit val formats = Serialization.formats(NoTypeHints)
    val manifestJsonRaw = ManifestReader.getManifestData
    val manifestJson = parse(manifestJsonRaw)
    val clientIdFromManifest = (manifestJson \ "oAuth2" \ "clientId").extractOpt[String]
    val clientSecretFromManifest = (manifestJson \ "oAuth2" \ "clientSecret").extractOpt[String]
    // The raw manifest text is returned unchanged only when both OAuth2 values are present.
    if (clientIdFromManifest.isDefined && clientSecretFromManifest.isDefined) {
      manifestJsonRaw
    } else {
      // Fill in the default OAuth2 client credentials
      compact(manifestJson
        .merge(JObject("oAuth2" -> JObject("clientId" -> JString(BigQueryConstants.defaultClientId))))
        .merge(JObject("oAuth2" -> JObject("clientSecret" -> JString(BigQueryConstants.defaultClientSecret)))))
    }
  }

  def toExtendedQuery(connection: DatabaseConnection, query: Query): ExtendedQuery = {
    // This is the same extraction getTableSchema uses, with an empty string standing in for an
    // absent SQL expression.
    val originalExtendedSchema = GoogleBigQuerySchemaExtractor.extract(connection.getClient, query.getSchema,
      query.getTable, query.getSqlExpression.orElse(""),
      connection.getConnectionParameters.samplingLevel, connection.getConnectionParameters.unnestArrays)
    // The where column's BigQuery type is looked up only when it has an expected timestamp value
    // and the schema was extracted; otherwise it is None.
    val whereColumnType = query.getWhereColumn match {
      case column if column.isDefined && column.get.getExpectedValueTimeStamp.isDefined =>
        originalExtendedSchema.flatMap(exSchema => exSchema.bqTypes.get(column.get.getColumnName))
      case _ => None
    }

    originalExtendedSchema match {
      case Some(exSchema) =>
        // Keeps the extracted schema's columns whose names appear in the query, in the extracted
        // schema's order, so the query is given BigQuery's typing for those columns.
        ExtendedQuery(new Query(query.getSchema, query.getTable,
          exSchema.tableSchema.getColumns.filter(cs => query.getColumns().map(_.getName)
            .contains(cs.getName)),
          query.getNumberOfRows, query.getSqlExpression, query.getWhereColumn),
          originalExtendedSchema.map(_.columnsToUnnest).getOrElse(Nil), whereColumnType)
      // If extraction fails, the query passes through unchanged, with nothing to unnest and no
      // where-column type.
      case None => ExtendedQuery(query, Nil, None)
    }
  }

  /**
   * This implicit converts Java Optionals so that Option methods such as isDefined work on values
   * like getWhereColumn and getExpectedValueTimeStamp.
   */
  implicit def toOption[T](opt: Optional[T]): Option[T] =
    if (opt.isPresent) Some(opt.get) else None

}
