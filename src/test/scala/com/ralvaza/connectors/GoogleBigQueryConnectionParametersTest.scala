/*
 * Tests how GoogleBigQueryConnectionParameters merges the host's properties, manifest.json and
 * built-in defaults. read writes the manifest to a fresh temporary folder and points the
 * working-folder property at it for one call only. It clears the property in finally, so later
 * tests read from the usual place.
 */
package com.ralvaza.connectors

import java.nio.file.Files

import com.ralvaza.Constants
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class GoogleBigQueryConnectionParametersTest {
  private def read(manifest: String, properties: Map[String, String]) = {
    val folder = Files.createTempDirectory("manifest")
    Files.write(folder.resolve("manifest.json"), manifest.getBytes)
    System.setProperty(Constants.unitTestsWorkingFolderKey, folder.toString)
    try GoogleBigQueryConnectionParameters.readFromPropertiesMap(properties.asJava)
    finally System.clearProperty(Constants.unitTestsWorkingFolderKey)
  }

  @Test def manifestAndDefaultsFillWhatThePropertiesLack(): Unit = {
    // With an empty clientId in the manifest and no client properties, the built-in client is
    // used; a non-numeric samplingLevel becomes Int.MaxValue, and an absent timeout becomes "300".
    val fromDefaults = read("""{"oAuth2": {"clientId": ""}}""", Map("projectId" -> "p", "samplingLevel" -> "x"))
    assertEquals((BigQueryConstants.defaultClientId, BigQueryConstants.defaultClientSecret, "300", Int.MaxValue),
      (fromDefaults.clientId, fromDefaults.clientSecret, fromDefaults.timeout, fromDefaults.samplingLevel))
    assertEquals((false, false, false, None, None, None), (fromDefaults.allowLargeResults, fromDefaults.unnestArrays,
      fromDefaults.serviceAccount, fromDefaults.serviceAccountKeyPath, fromDefaults.useStorageApi, fromDefaults.simbaLogLevel))

    val fromManifest = read("""{"oAuth2": {"clientId": "m-id", "clientSecret": "m-secret"}}""",
      Map("OAuthClientSecret" -> "p-secret"))
    assertEquals(("m-id", "p-secret", null), (fromManifest.clientId, fromManifest.clientSecret, fromManifest.refreshToken))
  }

  @Test def readsEachProperty(): Unit = {
    val p = read("{}", Map("OAuthRefreshToken" -> "r", "timeout" -> "9", "samplingLevel" -> "2",
      "allowLargeResults" -> "true", "unnestArrays" -> "true", "simbaLogLevel" -> "6", "simbaLogPath" -> "/l",
      "serviceAccount" -> "true", "serviceAccountKeyPath" -> "/k.json", "useStorageApi" -> "false",
      "AdditionalParameters" -> "a=b"))
    assertEquals(GoogleBigQueryConnectionParameters(BigQueryConstants.defaultClientId, BigQueryConstants.defaultClientSecret,
      "r", null, "9", 2, allowLargeResults = true, unnestArrays = true, Some(6), Some("/l"), serviceAccount = true,
      Some("/k.json"), Some(false), Some("a=b")), p)
  }
}
