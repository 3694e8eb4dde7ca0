// An example that plays the rest of the JDBC driver: against the BigQuery stand-in it signs in with
// each auth method that runs here, then makes each public call of BQClient and prints what it returns.
package stubs

import java.util.concurrent.atomic.AtomicBoolean

import com.brameto.googlebigquery.googlebigquery.client.BQClient
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions.QueryDialect
import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager
import com.google.api.services.bigquery.model.{QueryParameter, QueryParameterType, QueryParameterValue}
import com.google.auth.oauth2.UserCredentials

import scala.collection.JavaConverters._
import scala.util.Try

object BQClientExample {
  private val project = "stub-project"
  private val email = "connector@stub-project.iam.gserviceaccount.com"

  def main(args: Array[String]): Unit = {
    val stub = BigQueryStub.start()
    try run() finally stub.stop()
  }

  private def run(): Unit = {
    val trustStore = new BQConnectionOptions.TrustStoreSettings
    trustStore.m_trustStore = System.getProperty("javax.net.ssl.trustStore")
    trustStore.m_trustStorePwd = System.getProperty("javax.net.ssl.trustStorePassword")
    val options = new BQConnectionOptions
    options.m_projectId = project
    options.m_timeout = 60
    options.m_additionalProjects = "other-project"
    options.m_OAuthClientId = "example-client"
    options.m_OAuthClientSecret = "example-secret"
    val client = new BQClient(null, options)

    show("serviceAccountOAuth, JSON key")(client.serviceAccountOAuth(email, "stubs/service-account.json", trustStore, null))
    show("serviceAccountOAuth, P12 key")(client.serviceAccountOAuth(email, "stubs/service-account.p12", trustStore, null))
    show("tokenMethodOAuth, refresh token")(
      client.tokenMethodOAuth(null, "example-refresh", "example-client", "example-secret", trustStore, null))
    show("tokenMethodOAuth, access token alone") {
      val accessToken = UserCredentials.newBuilder().setClientId("example-client").setClientSecret("example-secret")
        .setRefreshToken("example-refresh").build().refreshAccessToken().getTokenValue
      client.tokenMethodOAuth(accessToken, null, "example-client", "example-secret", trustStore, null)
    }
    if (System.getenv("GOOGLE_APPLICATION_CREDENTIALS") == null) println("applicationDefaultOAuth: skipped, GOOGLE_APPLICATION_CREDENTIALS is not set")
    else show("applicationDefaultOAuth")(client.applicationDefaultOAuth(trustStore, null))
    if (System.getenv("DISPLAY") == null) println("userAccountOAuth: skipped, no display")
    else show("userAccountOAuth")(client.userAccountOAuth(trustStore, null))

    show("getProjects")(client.getProjects)
    show("getDatasetLists")(client.getDatasetLists(project).asScala.flatMap(_.getDatasets.asScala.map(_.getDatasetReference.getDatasetId)))
    show("getTableList shop")(tableNames(client.getTableList(project, "shop")))
    show("getTableList all datasets")(tableNames(client.getTableList(project, null)))
    show("getTable")(client.getTable(project, "shop", "customers").getSchema.getFields.asScala.map(_.getName))
    show("getColumns")(client.getColumns(project, "shop", "all_types").asScala.map(f => s"${f.getName} ${f.getType}"))
    show("getFunctionList")(client.getFunctionList(project, "analytics", "routineType:SCALAR_FUNCTION").asScala
      .flatMap(_.getRoutines.asScala.map(_.getRoutineReference.getRoutineId)))
    show("getFunction")(client.getFunction(project, "analytics", "add_one").getDefinitionBody)
    show("prepare")(client.prepare("SELECT name FROM all_types", project, "shop").getStatistics.getQuery.getSchema)

    val parameter = new QueryParameter().setParameterType(new QueryParameterType().setType("INT64"))
      .setParameterValue(new QueryParameterValue().setValue("2"))
    val withParameter = execute(client, "SELECT id, name FROM shop.all_types WHERE id >= ?", Seq(parameter), largeResults = false)
    val jobId = withParameter.getInsertedJob.getJobReference.getJobId
    show("executeQuery with a positional parameter")(jobId)
    show("getQueryResults") {
      val buffer = new BQBufferManager
      val page = client.getQueryResults(jobId, project, "US", null, 60, 0, buffer)
      s"${page.getTotalRows} rows ${buffer.getRows}"
    }
    show("executeQuery with large results")(execute(client, "SELECT id FROM shop.all_types", Nil, largeResults = true)
      .getInsertedJob.getConfiguration.getQuery.getDestinationTable)
    show("executeQuery with a script")(execute(client, "SELECT 1 AS a; SELECT 2 AS b", Nil, largeResults = false)
      .getChildJobs.asScala.map(job => job.getConfiguration.getQuery.getQuery))
    show("getJob")(client.getJob(project, jobId, "US", 60000).getStatus)
    show("cancelQuery")(client.cancelQuery(project, jobId, "US").getJob.getStatus.getState)
  }

  private def execute(client: BQClient, sql: String, parameters: Seq[QueryParameter], largeResults: Boolean) =
    client.executeQuery(sql, new java.util.ArrayList(parameters.asJava), project, null, largeResults, QueryDialect.SQL, null,
      new Object, new AtomicBoolean(false))

  private def tableNames(lists: java.util.List[com.google.api.services.bigquery.model.TableList]) =
    lists.asScala.flatMap(_.getTables.asScala.map(t => s"${t.getTableReference.getDatasetId}.${t.getTableReference.getTableId}"))

  private def show(call: String)(result: => Any): Unit =
    println(s"$call: ${Try(result).fold(e => s"failed: ${e.getMessage}", {
      case () => "connected"
      case items: Iterable[_] => items.mkString(", ")
      case r => String.valueOf(r)
    })}")
}
