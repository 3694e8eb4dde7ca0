/*
 * Tests the JDBC connection string built from connection parameters, and the messages taken from
 * SQL exceptions. Every string starts with the fixed endpoint and OAuth mechanism prefix. Then
 * come the project and auth settings, the timeout, the large-results settings, logging and the
 * high-throughput flag, each as "key=value;".
 */
package com.ralvaza.connectors

import java.nio.file.Files
import java.sql.SQLException

import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class GoogleBigQueryHelperTest {
  private val prefix = "jdbc:bigquery://https://www.googleapis.com/bigquery/v2:443;OAuthMechanism=1;"

  /**
   * The shared values are timeout 60 and log level 4 at /logs, with the storage API on, which
   * shows as EnableHighThroughputAPI=1.
   */
  private def parameters(serviceAccount: Boolean, keyPath: Option[String] = None, largeResults: Boolean = false,
                         additional: Option[String] = None) =
    GoogleBigQueryConnectionParameters("id", "secret", "refresh", "project", "60", Int.MaxValue, largeResults,
      unnestArrays = false, Some(4), Some("/logs"), serviceAccount, keyPath, Some(true), additional)

  @Test def serviceAccountConnectionString(): Unit = {
    // The project id is read from the key file, not from the parameters' project; service-account
    // auth gives OAuthType=0, and token auth gives OAuthType=2.
    val key = Files.createTempFile("key", ".json")
    Files.write(key, """{"project_id": "stub-project", "type": "service_account"}""".getBytes)
    assertEquals(prefix + s"ProjectId=stub-project;OAuthType=0;OAuthPvtKeyPath=$key;OAuthServiceAcctEmail=dummy;" +
      "Timeout=60;AllowLargeResults=0;LogLevel=4;LogPath=/logs;EnableHighThroughputAPI=1;",
      GoogleBigQueryHelper.buildConnectionString(parameters(serviceAccount = true, Some(key.toString))))
  }

  @Test def tokenConnectionStringWithAndWithoutLargeResults(): Unit = {
    val auth = "ProjectId=project;OAuthType=2;OAuthRefreshToken=refresh;OAuthClientId=id;OAuthClientSecret=secret;Timeout=60;"
    val tail = "LogLevel=4;LogPath=/logs;EnableHighThroughputAPI=1;"
    assertEquals(prefix + auth + "AllowLargeResults=0;" + tail,
      GoogleBigQueryHelper.buildConnectionString(parameters(serviceAccount = false)))
    val large = GoogleBigQueryHelper.buildConnectionString(parameters(serviceAccount = false, largeResults = true))
    // With large results and no named table, the table name ends in a timestamp down to seconds,
    // and a default dataset and expiration time are added.
    assertTrue(large, large.matches(java.util.regex.Pattern.quote(prefix + auth + "AllowLargeResults=1;LargeResultTable=temp_table_") +
      "\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d;LargeResultDataset=_simba_jdbc;LargeResultsDatasetExpirationTime=86400000;" +
      java.util.regex.Pattern.quote(tail)))
    // Named table and dataset are left to the additional parameters; the expiration time is read from them.
    assertEquals(prefix + auth + "AllowLargeResults=1;LargeResultsDatasetExpirationTime=1000;" + tail,
      GoogleBigQueryHelper.buildConnectionString(parameters(serviceAccount = false, largeResults = true,
        additional = Some("LargeResultTable=t;LargeResultDataset=d;LargeResultsDatasetExpirationTime=1000"))))
    // An entry without a value or without "=" is passed on as it is.
    assertEquals(prefix + auth + "AllowLargeResults=0;" + tail,
      GoogleBigQueryHelper.buildConnectionString(parameters(serviceAccount = false, additional = Some("LogPath=;Flag"))))
  }

  @Test def sqlExceptionMessages(): Unit = {
    // Without a cause the message is the exception's toString; with a cause it is the cause's
    // message, followed by ". Details: " and the inner cause's toString when there is a second
    // level.
    assertEquals("java.sql.SQLException: plain", GoogleBigQueryHelper.handleSqlException(new SQLException("plain")).getMessage)
    assertEquals("cause", GoogleBigQueryHelper.handleSqlException(
      new SQLException("outer", new Exception("cause"))).getMessage)
    assertEquals("cause. Details: java.lang.Exception: inner", GoogleBigQueryHelper.handleSqlException(
      new SQLException("outer", new Exception("cause", new Exception("inner")))).getMessage)
  }
}
