// Stand-in for BigQuery's REST API v2 and Google's OAuth token endpoint: an HTTPS server on the
// address that the hosts file (-Djdk.net.hosts.file) gives bigquery.googleapis.com, port 443, with
// the certificate of the trust store (-Djavax.net.ssl.trustStore). Query jobs run at once on
// StubCatalog, and each keeps its result as its destination table. The Storage API stand-in
// (StorageStub) starts and stops with it.
package stubs

import java.io.{File, FileInputStream}
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.security.KeyStore
import java.util.{Base64, UUID}
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

import scala.collection.concurrent.TrieMap
import scala.io.Source
import scala.util.Try

/**
 * A query job: its resource as jobs.get returns it, and where its result is kept.
 */
case class StubJob(project: String, id: String, resource: JObject, result: Option[(String, String, String)],
                   parentId: Option[String], created: Long)

class ApiException(val code: Int, val reason: String, message: String) extends Exception(message)

class BigQueryStub(val catalog: StubCatalog) {
  private implicit val formats: Formats = DefaultFormats
  private val tokens = TrieMap[String, String]()
  private val jobs = TrieMap[(String, String), StubJob]()
  private val resultsDataset = "_stub_results"
  private var server: HttpsServer = _
  private var storage: StorageStub = _

  def start(): BigQueryStub = {
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(BigQueryStub.keyManagers().getKeyManagers, null, null)
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("bigquery.googleapis.com"), 443), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext("/", (exchange: HttpExchange) => handle(exchange))
    server.start()
    storage = new StorageStub(catalog).start()
    this
  }

  def stop(): Unit = {
    server.stop(0)
    storage.stop()
  }

  private def handle(exchange: HttpExchange): Unit = {
    val (status, body) = try {
      val path = exchange.getRequestURI.getRawPath
      val query = form(Option(exchange.getRequestURI.getRawQuery).getOrElse(""))
      val gzip = Option(exchange.getRequestHeaders.getFirst("Content-Encoding")).contains("gzip")
      val input = Source.fromInputStream(if (gzip) new GZIPInputStream(exchange.getRequestBody) else exchange.getRequestBody,
        "UTF-8").mkString
      if (path == "/token") token(form(input))
      else {
        val bearer = Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse("").stripPrefix("Bearer ")
        if (!tokens.contains(bearer)) throw new ApiException(401, "unauthorized", "Request is missing a valid access token.")
        200 -> route(exchange.getRequestMethod, path.stripPrefix("/bigquery/v2").split('/').toList.drop(1)
          .map(URLDecoder.decode(_, "UTF-8")), query, if (input.isEmpty) JObject() else parse(input))
      }
    } catch {
      case e: ApiException => e.code -> error(e.code, e.reason, e.getMessage)
      case e: Exception => 400 -> error(400, "invalid", e.toString)
    }
    val bytes = compact(render(body)).getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", "application/json; charset=UTF-8")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  /**
   * OAuth token endpoint: a new access token for a refresh token with its client, a service
   * account's signed JWT, or an authorization code.
   */
  private def token(request: Map[String, String]): (Int, JValue) = {
    def has(keys: String*) = keys.forall(k => request.get(k).exists(_.nonEmpty))
    val granted = request.get("grant_type") match {
      case Some("refresh_token") => has("refresh_token", "client_id", "client_secret")
      // Only the payload's iss claim is looked for; the JWT's signature is never checked, whereas
      // Google's token endpoint verifies it against the service account's key before granting a
      // token.
      case Some("urn:ietf:params:oauth:grant-type:jwt-bearer") => request.get("assertion").exists(jwt =>
        Try(parse(new String(Base64.getUrlDecoder.decode(jwt.split('.')(1)), "UTF-8")) \ "iss").toOption.exists(_ != JNothing))
      // Any non-empty code is taken, and its refresh token is just "refresh-" plus the code;
      // Google grants a token only for a code it issued.
      case Some("authorization_code") => has("code", "client_id", "client_secret")
      case _ => false
    }
    if (!granted) 400 -> (("error" -> "invalid_grant") ~ ("error_description" -> "The grant is missing or malformed."))
    else {
      val accessToken = "stub-" + UUID.randomUUID()
      tokens(accessToken) = request("grant_type")
      // expires_in promises an hour, but entries in tokens are never removed, so a token stays
      // valid here for as long as the server runs, unlike Google's.
      200 -> (("access_token" -> accessToken) ~ ("expires_in" -> 3600) ~ ("token_type" -> "Bearer") ~
        ("refresh_token" -> request.get("code").map(code => s"refresh-$code")))
    }
  }

  private def route(method: String, path: List[String], query: Map[String, String], body: JValue): JValue =
    (method, path) match {
      case ("GET", List("projects")) =>
        "projects" -> catalog.projects.map(p => ("id" -> p) ~ ("projectReference" -> ("projectId" -> p)))
      case ("GET", List("projects", p, "datasets")) =>
        // Datasets whose names start with '_' are hidden unless all=true.
        page(catalog.datasets.keys.filter(_._1 == p).map(_._2).filter(d => !d.startsWith("_") || query.get("all").contains("true"))
          .toList.sorted, query, "datasets",
          (d: String) => ("id" -> s"$p:$d") ~ ("datasetReference" -> datasetReference(p, d)))
      case ("POST", List("projects", p, "datasets")) =>
        val d = (body \ "datasetReference" \ "datasetId").extract[String]
        if (catalog.tables(p, d).isDefined) throw new ApiException(409, "duplicate", s"Already Exists: Dataset $p:$d")
        catalog.datasets((p, d)) = TrieMap()
        dataset(p, d)
      case ("GET", List("projects", p, "datasets", d)) => dataset(p, d)
      case ("GET", List("projects", p, "datasets", d, "tables")) =>
        page(tables(p, d).keys.toList.sorted, query, "tables",
          (t: String) => ("id" -> s"$p:$d.$t") ~ ("tableReference" -> tableReference(p, d, t)) ~ ("type" -> "TABLE"))
      case ("GET", List("projects", p, "datasets", d, "tables", t)) =>
        val table = catalog.table(p, d, t).getOrElse(throw notFound(s"Table $p:$d.$t"))
        ("id" -> s"$p:$d.$t") ~ ("tableReference" -> tableReference(p, d, t)) ~ ("type" -> "TABLE") ~
          ("schema" -> table.fields.map(fields => "fields" -> fields.map(_.toJson))) ~
          ("numRows" -> table.rows.size.toString)
      case ("GET", List("projects", p, "datasets", d, "tables", t, "data")) =>
        rows(p, catalog.table(p, d, t).getOrElse(throw notFound(s"Table $p:$d.$t")), query)
      case ("GET", List("projects", p, "datasets", d, "routines")) =>
        tables(p, d)
        val filter = query.get("filter").map(_.split(":", 2)).collect { case Array(k, v) => (k.trim, v.trim) }
        "routines" -> catalog.routines.getOrElse((p, d), Nil)
          .filter(r => filter.forall { case (k, v) => (r \ k).extractOpt[String].contains(v) }).map(routine(p, d, _))
      case ("GET", List("projects", p, "datasets", d, "routines", r)) =>
        catalog.routines.getOrElse((p, d), Nil).find(routineId(_) == r).map(routine(p, d, _))
          .getOrElse(throw notFound(s"Routine $p:$d.$r"))
      case ("POST", List("projects", p, "jobs")) => insertJob(p, body)
      case ("GET", List("projects", p, "jobs")) =>
        page(jobs.values.filter(j => j.project == p && j.parentId == query.get("parentJobId")).toList
          .sortBy(-_.created), query, "jobs", (j: StubJob) => j.resource ~ ("state" -> "DONE"))
      case ("GET", List("projects", p, "jobs", j)) => job(p, j).resource
      case ("POST", List("projects", p, "jobs", j, "cancel")) => "job" -> job(p, j).resource
      case ("GET", List("projects", p, "queries", j)) => queryResults(job(p, j), query)
      case ("POST", List("projects", p, "queries")) =>
        val inserted = insertJob(p, "configuration" -> ("query" -> body))
        queryResults(job(p, (inserted \ "jobReference" \ "jobId").extract[String]),
          query ++ (body \ "maxResults").extractOpt[String].map("maxResults" -> _))
      case _ => throw new ApiException(404, "notFound", s"Not found: $method ${path.mkString("/")}")
    }

  /**
   * Runs the query of a job at once. Statements separated by ';' make a script, whose child jobs
   * run in order and whose result is that of its first statement.
   */
  private def insertJob(project: String, body: JValue): JObject = {
    val configuration = (body \ "configuration").asInstanceOf[JObject]
    val jobId = (body \ "jobReference" \ "jobId").extractOpt[String].getOrElse("job_" + UUID.randomUUID().toString.replace("-", ""))
    if (jobs.contains((project, jobId))) throw new ApiException(409, "duplicate", s"Already Exists: Job $project:US.$jobId")
    val statements = split((configuration \ "query" \ "query").extract[String])
    val dryRun = (configuration \ "dryRun").extractOpt[Boolean].getOrElse(false)
    // Jobs run synchronously inside the insert call and are stored already DONE, so a client never
    // sees PENDING or RUNNING as it can with BigQuery.
    if (statements.size > 1 && !dryRun) {
      val children = statements.zipWithIndex.map { case (sql, i) =>
        run(project, s"${jobId}_$i", configuration.replace(List("query", "query"), JString(sql)).asInstanceOf[JObject],
          Some(jobId), dryRun)
      }
      val first = children.head
      val resource = describe(project, jobId, configuration, "SCRIPT", first.result, children.collectFirst {
        case child if child.resource \ "status" \ "errorResult" != JNothing => child.resource \ "status" \ "errorResult"
      })
      save(StubJob(project, jobId, resource, first.result, None, System.nanoTime())).resource
    } else run(project, jobId, configuration, None, dryRun).resource
  }

  private def run(project: String, jobId: String, configuration: JObject, parentId: Option[String],
                  dryRun: Boolean): StubJob = {
    val config = configuration \ "query"
    val defaultDataset = (config \ "defaultDataset" \ "datasetId").extractOpt[String]
    val parameters = (config \ "queryParameters").extractOpt[List[JValue]].getOrElse(Nil).map { p =>
      catalog.parameter((p \ "parameterType" \ "type").extract[String], (p \ "parameterValue" \ "value").extract[String])
    }
    try {
      val result = catalog.query(project, defaultDataset, (config \ "query").extract[String], parameters, dryRun)
      if (dryRun) {
        val resource = describe(project, jobId, configuration, "SELECT", None, None)
        val schema: JObject = "statistics" -> ("query" -> ("schema" -> ("fields" -> result.fields.map(_.map(_.toJson)))))
        StubJob(project, jobId, resource merge schema, None, parentId, System.nanoTime())
      } else {
        val destination = (config \ "destinationTable").extractOpt[Map[String, String]]
          .map(t => (t.getOrElse("projectId", project), t("datasetId"), t("tableId")))
          .getOrElse((project, resultsDataset, "anon_" + jobId))
        write(destination, result, (config \ "writeDisposition").extractOpt[String].getOrElse("WRITE_EMPTY"))
        save(StubJob(project, jobId, describe(project, jobId, configuration, "SELECT", Some(destination), None),
          Some(destination), parentId, System.nanoTime()))
      }
    } catch {
      case e: QueryException =>
        val failure = ("reason" -> "invalidQuery") ~ ("message" -> e.getMessage) ~ ("location" -> "query")
        save(StubJob(project, jobId, describe(project, jobId, configuration, "SELECT", None, Some(failure)), None, parentId,
          System.nanoTime()))
    }
  }

  private def write(destination: (String, String, String), result: StubTable, disposition: String): Unit = {
    val (p, d, t) = destination
    val tables = if (d == resultsDataset) catalog.datasets.getOrElseUpdate((p, d), TrieMap()) else this.tables(p, d)
    val rows = (disposition, tables.get(t)) match {
      case ("WRITE_APPEND", Some(old)) => old.rows ++ result.rows
      case ("WRITE_EMPTY", Some(old)) if old.rows.nonEmpty =>
        throw new QueryException(s"Already Exists: Table $p:$d.$t")
      case _ => result.rows
    }
    tables(t) = StubTable(result.fields, rows)
  }

  private def describe(project: String, jobId: String, configuration: JObject, statementType: String,
                       destination: Option[(String, String, String)], failure: Option[JValue]): JObject = {
    // Each job gets one timestamp for creation, start and end, totalBytesProcessed is always "0"
    // and the location is always US, where BigQuery reports these from the job it actually ran.
    val now = System.currentTimeMillis().toString
    val query = (configuration \ "query").asInstanceOf[JObject] ~
      ("destinationTable" -> destination.map { case (p, d, t) => tableReference(p, d, t) })
    ("kind" -> "bigquery#job") ~ ("id" -> s"$project:US.$jobId") ~
      ("jobReference" -> (("projectId" -> project) ~ ("jobId" -> jobId) ~ ("location" -> "US"))) ~
      ("configuration" -> configuration.replace(List("query"), query)) ~
      ("status" -> (("state" -> "DONE") ~ ("errorResult" -> failure) ~ ("errors" -> failure.map(List(_))))) ~
      ("statistics" -> (("creationTime" -> now) ~ ("startTime" -> now) ~ ("endTime" -> now) ~
        ("query" -> (("statementType" -> statementType) ~ ("totalBytesProcessed" -> "0")))))
  }

  /**
   * jobComplete is always true and timeoutMs is never read, because the job finished at insert;
   * BigQuery can answer jobComplete false and make the client poll.
   */
  private def queryResults(job: StubJob, query: Map[String, String]): JValue = {
    val failure = job.resource \ "status" \ "errorResult"
    if (failure != JNothing) throw new ApiException(400, (failure \ "reason").extract[String], (failure \ "message").extract[String])
    val (p, d, t) = job.result.getOrElse(throw new ApiException(400, "invalid", s"Job ${job.id} has no results"))
    ("kind" -> "bigquery#getQueryResultsResponse") ~ ("jobReference" -> job.resource \ "jobReference") ~
      ("jobComplete" -> true) ~ ("cacheHit" -> false) ~ ("totalBytesProcessed" -> "0") ~
      rows(p, catalog.table(p, d, t).get, query).asInstanceOf[JObject]
  }

  /**
   * A page of rows in BigQuery's f/v form; the page token is the index of the next row.
   */
  private def rows(project: String, table: StubTable, query: Map[String, String]): JValue = {
    val fields = table.fields.getOrElse(Nil)
    // The page token is the plain index of the next row, so startIndex and pageToken mean the same
    // here; BigQuery's page tokens are opaque strings.
    val start = query.get("pageToken").orElse(query.get("startIndex")).map(_.toInt).getOrElse(0)
    val end = math.min(table.rows.size, start + query.get("maxResults").map(_.toInt).getOrElse(100000))
    val int64Timestamp = query.get("formatOptions.useInt64Timestamp").contains("true")
    ("schema" -> ("fields" -> fields.map(_.toJson))) ~ ("totalRows" -> table.rows.size.toString) ~
      ("pageToken" -> (if (end < table.rows.size) Some(end.toString) else None)) ~
      ("rows" -> table.rows.slice(start, end).map(row => catalog.encode(row, BqField("", "RECORD", None, fields), int64Timestamp)))
  }

  private def page[T](items: List[T], query: Map[String, String], key: String, render: T => JObject): JValue = {
    val start = query.get("pageToken").map(_.toInt).getOrElse(0)
    val end = math.min(items.size, start + query.get("maxResults").map(_.toInt).filter(_ > 0).getOrElse(1000))
    (key -> items.slice(start, end).map(render)) ~ ("totalItems" -> items.size) ~
      ("nextPageToken" -> (if (end < items.size) Some(end.toString) else None))
  }

  private def split(sql: String): List[String] = {
    val statements = List.newBuilder[String]
    val current = new StringBuilder
    var quote: Option[Char] = None
    for (c <- sql) {
      if (quote.isEmpty && c == ';') { statements += current.toString; current.clear() }
      else {
        current += c
        if (quote.contains(c)) quote = None
        else if (quote.isEmpty && "'\"`".contains(c)) quote = Some(c)
      }
    }
    statements += current.toString
    statements.result().map(_.trim).filter(_.nonEmpty)
  }

  private def save(job: StubJob): StubJob = { jobs((job.project, job.id)) = job; job }

  private def job(p: String, j: String): StubJob = jobs.getOrElse((p, j), throw notFound(s"Job $p:US.$j"))

  private def tables(p: String, d: String) = catalog.tables(p, d).getOrElse(throw notFound(s"Dataset $p:$d"))

  private def dataset(p: String, d: String): JValue = {
    tables(p, d)
    ("kind" -> "bigquery#dataset") ~ ("id" -> s"$p:$d") ~ ("datasetReference" -> datasetReference(p, d)) ~ ("location" -> "US")
  }

  private def routine(p: String, d: String, r: JObject): JObject =
    r ~ ("routineReference" -> (("projectId" -> p) ~ ("datasetId" -> d) ~ ("routineId" -> routineId(r))))

  private def routineId(r: JValue): String = (r \ "routineReference" \ "routineId").extract[String]

  private def datasetReference(p: String, d: String): JObject = ("projectId" -> p) ~ ("datasetId" -> d)

  private def tableReference(p: String, d: String, t: String): JObject = ("projectId" -> p) ~ ("datasetId" -> d) ~ ("tableId" -> t)

  private def notFound(what: String) = new ApiException(404, "notFound", s"Not found: $what")

  private def error(code: Int, reason: String, message: String): JValue =
    "error" -> (("code" -> code) ~ ("message" -> message) ~
      ("errors" -> List(("message" -> message) ~ ("domain" -> "global") ~ ("reason" -> reason))))

  private def form(text: String): Map[String, String] = text.split('&').filter(_.nonEmpty).map { pair =>
    val (key, value) = pair.span(_ != '=')
    URLDecoder.decode(key, "UTF-8") -> URLDecoder.decode(value.drop(1), "UTF-8")
  }.toMap
}

object BigQueryStub {
  /**
   * The key of the certificate that the JVM trusts (-Djavax.net.ssl.trustStore), which both
   * stand-ins serve.
   */
  def keyManagers(): KeyManagerFactory = {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray
    val keyStore = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))
    try keyStore.load(in, password) finally in.close()
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, password)
    keyManagers
  }

  /**
   * Serves the data folder that -Dbigquery.stub.data names, stubs/data by default.
   */
  def start(): BigQueryStub =
    new BigQueryStub(new StubCatalog(new File(System.getProperty("bigquery.stub.data", "stubs/data")))).start()

  def main(args: Array[String]): Unit = {
    start()
    println("BigQuery stand-in listening on bigquery.googleapis.com:443 and bigquerystorage.googleapis.com:443")
  }
}
