package com.ralvaza.connectors

object BigQueryConstants {
  /**
   * The JDBC driver class; BQClient reaches BigQuery through it.
   */
  val driverClassName = "com.brameto.googlebigquery.googlebigquery.core.BQDriver"

  /**
   * OAuth client used for refresh-token auth when neither the properties nor the manifest name one.
   */
  val defaultClientId = "default-client-id"
  val defaultClientSecret = "default-client-secret"

  /**
   * Query timeout in seconds.
   */
  val defaultTimeout = 300
}
