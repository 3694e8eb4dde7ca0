/*
 * Runs interactive BigQuery queries, turns a SQLException into a plain Exception, and builds a
 * BigQuery JDBC connection URL. The URL builder takes the project ID from the service account key
 * file when service-account auth is chosen, and from the parameters otherwise. It then appends the
 * auth, timeout, large-result, logging and throughput settings. The methods share no state and
 * need no call order.
 */
package com.ralvaza.connectors

import java.io.File
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import com.google.cloud.bigquery.QueryJobConfiguration.Priority
import com.google.cloud.bigquery.{BigQuery, QueryJobConfiguration, TableResult}
import com.ralvaza.jdbclib.Configuration
import com.ralvaza.jdbclib.Effect.unsafeRun

object GoogleBigQueryHelper {

  def executeQuery(client: BigQuery, sql: String): TableResult = {
    // INTERACTIVE priority runs the query right away instead of queueing it as a batch job.
    val jobConfig = QueryJobConfiguration.newBuilder(sql)
      .setPriority(Priority.INTERACTIVE)
      .build()
    client.query(jobConfig)
  }

  /**
   * With no cause, the result keeps the whole SQLException text. Otherwise it uses the cause's
   * message, plus the inner cause's toString after ". Details: " when one exists.
   */
  def handleSqlException(ex: SQLException): Exception = {
    val cause = ex.getCause
    if (cause == null) {
      new Exception(ex.toString)
    } else {
      val errorString = cause.getMessage
      val inner = cause.getCause
      if (inner == null) {
        new Exception(errorString)
      } else {
        new Exception(errorString + ". Details: " + inner)
      }
    }
  }

  def getProjectIDFromServiceAccountFile(keyFile: String): String = {
    val file = new File(keyFile)
    // The key file is parsed as a flat string map, and the effect is run here at once.
    val globalMap = unsafeRun(Configuration.parseJsonFromFile[Map[String, String]](file))
    // A key file without project_id yields an empty ProjectId in the connection string.
    globalMap.getOrElse("project_id", "")
  }

  def buildConnectionString(connectionParameters: GoogleBigQueryConnectionParameters): String = {
    // When serviceAccount is set and no key path is given, an empty path is passed on to the file
    // lookup.
    val projectId: String = if (connectionParameters.serviceAccount) {
      GoogleBigQueryHelper.getProjectIDFromServiceAccountFile(connectionParameters.serviceAccountKeyPath.getOrElse(""))
    } else {
      connectionParameters.projectId
    }

    val largeResultExpirationTimeString = "LargeResultsDatasetExpirationTime"
    // An absent or empty value falls back to the default expiration pair. The whole string is
    // lowercased, so both keys and values are lowercase. Only the large-result keys are read from
    // it; other pairs never reach the URL.
    val additionalParameters = connectionParameters.additionalParameters
        .filter(_.nonEmpty)
        .getOrElse(s"$largeResultExpirationTimeString=86400000")
        .toLowerCase
    // additional parameters are "key=value" pairs separated by ";"
    val mapOfParameters = additionalParameters.split(";").filter(_.nonEmpty ).map(_.split("=", 2)).map(arr => arr(0) -> arr.lift(1).getOrElse("")).toMap
    // The lookup key must be lowercased to match the lowercased map. For example,
    // "LargeResultsDatasetExpirationTime=5" is stored as largeresultsdatasetexpirationtime -> "5",
    // so "5" is used.
    val largeResultExpirationTimeValue = mapOfParameters.getOrElse(largeResultExpirationTimeString.toLowerCase(), "86400000")
    val largeResultsDatasetExpirationTime = s"${largeResultExpirationTimeString}=${largeResultExpirationTimeValue}"

    // A service account uses OAuthType=0 with the key path. Otherwise OAuthType=2 is used with the
    // refresh token, client ID and secret.
    val authenticationPart = if (connectionParameters.serviceAccount) {
      "OAuthType=0;" +
      s"OAuthPvtKeyPath=${connectionParameters.serviceAccountKeyPath.getOrElse("")};" +
      "OAuthServiceAcctEmail=dummy"
    } else {
      "OAuthType=2;" +
      s"OAuthRefreshToken=${connectionParameters.refreshToken};" +
      s"OAuthClientId=${connectionParameters.clientId};" +
      s"OAuthClientSecret=${connectionParameters.clientSecret}"
    }

    val largeResultTable =
      // If no table was supplied, a name is generated from the local time to the second, so two
      // connections made in the same second get the same name.
      if (!mapOfParameters.contains("LargeResultTable") && !mapOfParameters.contains("largeresulttable"))
        s"LargeResultTable=temp_table_${new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date)};"
      else ""

    val largeResultDataset =
      // The dataset defaults to _simba_jdbc unless one was supplied.
      if (!mapOfParameters.contains("LargeResultDataset") && !mapOfParameters.contains("largeresultdataset"))
        "LargeResultDataset=_simba_jdbc;"
      else ""

    "jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;" +
    "OAuthMechanism=1;" +
    s"ProjectId=${projectId};" +
    authenticationPart + ";" +
    s"Timeout=${connectionParameters.timeout};" +
    (if (connectionParameters.allowLargeResults) {
      "AllowLargeResults=1;" +
      largeResultTable +
      largeResultDataset +
      largeResultsDatasetExpirationTime + ";"
    } else {
      "AllowLargeResults=0;"
    }) +
    connectionParameters.simbaLogLevel.map(level => s"LogLevel=${level};").getOrElse("") +
      connectionParameters.simbaLogPath.map(path => s"LogPath=${path};").getOrElse("") +
      connectionParameters.useStorageApi.map(
          useApi => { if (useApi) "EnableHighThroughputAPI=1;" else ""}).getOrElse("")
  }

}
