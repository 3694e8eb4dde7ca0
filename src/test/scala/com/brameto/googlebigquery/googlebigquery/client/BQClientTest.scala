/*
 * Tests the BigQuery client's error paths and its two ways to sign in: service account with a key
 * file, and OAuth with a token. Each test builds a fresh client. Tests that reach the service call
 * StubFixture.stub first and sign in with the service account. Failures are caught as
 * ErrorException so their message can be compared with a message key.
 */
package com.brameto.googlebigquery.googlebigquery.client

import java.util.concurrent.atomic.AtomicBoolean

import com.brameto.googlebigquery.dsi.exceptions.OperationCanceledException
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey._
import com.brameto.googlebigquery.support.exceptions.ErrorException
import com.google.auth.oauth2.UserCredentials
import com.ralvaza.connectors.StubFixture
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._

class BQClientTest {
  private val project = "stub-project"
  private val email = "connector@stub-project.iam.gserviceaccount.com"
  private val trustStore = new BQConnectionOptions.TrustStoreSettings
  trustStore.m_trustStore = "stubs/bigquery-stub.p12"
  trustStore.m_trustStorePwd = "stubpass"

  /**
   * Gives a client with a 60-second timeout and null as its first constructor argument, not yet
   * signed in.
   */
  private def client(): BQClient = {
    val options = new BQConnectionOptions
    options.m_projectId = project
    options.m_timeout = 60
    new BQClient(null, options)
  }

  private def connected(): BQClient = {
    StubFixture.stub
    val c = client()
    c.serviceAccountOAuth(email, "stubs/service-account.json", trustStore, null)
    c
  }

  /**
   * Returns the ErrorException that call throws; a call that returns normally throws
   * AssertionError, which passes through because only ErrorException is caught, so the test fails.
   */
  private def error(call: => Any): ErrorException =
    try { call; throw new AssertionError("no error") } catch { case e: ErrorException => e }

  /**
   * The last argument is the cancel flag; with true, the test expects OperationCanceledException
   * instead of a run.
   */
  private def execute(c: BQClient, sql: String, cancelled: Boolean) =
    c.executeQuery(sql, new java.util.ArrayList(), project, "shop", false, BQConnectionOptions.QueryDialect.SQL, null,
      new Object, new AtomicBoolean(cancelled))

  @Test def cancelledQueryIsNotRun(): Unit = {
    val e = error(execute(connected(), "SELECT 1", cancelled = true))
    assertTrue(e.isInstanceOf[OperationCanceledException])
    assertEquals(EXEC_QUERY_CANCELLED_ERR.getMessage, e.getMessage)
  }

  @Test def rejectedQueryGivesTheEngineMessage(): Unit = {
    val message = error(execute(connected(), "SELECT * FROM nope", cancelled = false)).getMessage
    // The engine's own text follows the key message and ": ", so only that prefix and the quoted
    // unknown table name are checked.
    assertTrue(message, message.startsWith(EXEC_JOB_EXECUTION_ERR.getMessage + ": ") && message.contains("'nope'"))
  }

  @Test def missingTableFailsAfterItsRetries(): Unit = {
    val message = error(connected().getTable(project, "shop", "nope")).getMessage
    assertTrue(message, message.startsWith(BIGQUERY_TABLE_ERR.getMessage + ": ") && message.contains("Not found: Table"))
  }

  @Test def tokenAuthNeedsATokenAndAClient(): Unit = {
    // Each call lacks one piece in turn: an empty refresh token with no access token, an empty
    // client id, then a null secret even though an access token is given.
    assertEquals(CONN_MISSING_TOKEN.getMessage, error(client().tokenMethodOAuth(null, "", "id", "secret", trustStore, null)).getMessage)
    assertEquals(CONN_MISSING_CLIENT_ID.getMessage, error(client().tokenMethodOAuth(null, "refresh", "", "secret", trustStore, null)).getMessage)
    assertEquals(CONN_MISSING_CLIENT_SECRET.getMessage, error(client().tokenMethodOAuth("a", "refresh", "id", null, trustStore, null)).getMessage)
  }

  @Test def connectsWithAnAccessTokenAlone(): Unit = {
    StubFixture.stub
    // An access token is first obtained through refreshAccessToken, then passed with a null
    // refresh token, so the dataset listing shows that the access token alone is enough.
    val accessToken = UserCredentials.newBuilder().setClientId("id").setClientSecret("secret").setRefreshToken("refresh").build()
      .refreshAccessToken().getTokenValue
    val c = client()
    c.tokenMethodOAuth(accessToken, null, "id", "secret", trustStore, null)
    assertEquals(List("analytics", "shop"), c.getDatasetLists(project).asScala.flatMap(_.getDatasets.asScala.map(_.getDatasetReference.getDatasetId)))
  }

  @Test def keyFileMustBeJsonOrP12(): Unit =
    // A .pem key path is refused with the invalid-key message.
    assertEquals(CONN_INVALID_PVT_KEY_FILE.getMessage,
      error(client().serviceAccountOAuth(email, "stubs/service-account.pem", trustStore, null)).getMessage)
}
