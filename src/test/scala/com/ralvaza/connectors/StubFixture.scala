package com.ralvaza.connectors

import java.nio.file.{Files, Path, Paths}
import java.util.Optional

import com.ralvaza.Constants
import stubs.BigQueryStub

import scala.collection.JavaConverters._

/**
 * The BigQuery stand-in, started once for all tests, and the connector as the host makes it, with
 * its files in a folder of its own.
 */
object StubFixture {
  lazy val stub: BigQueryStub = BigQueryStub.start()

  private lazy val folder: Path = workingFolder(Files.readAllBytes(Paths.get("description.json")))

  private def workingFolder(description: Array[Byte]): Path = {
    val folder = Files.createTempDirectory("connector")
    Files.copy(Paths.get("manifest.json"), folder.resolve("manifest.json"))
    Files.write(folder.resolve("description.json"), description)
    folder
  }

  val serviceAccount: Map[String, String] = Map("serviceAccount" -> "true",
    "serviceAccountKeyPath" -> "stubs/service-account.json",
    "AdditionalParameters" -> "SSLTrustStore=stubs/bigquery-stub.p12;SSLTrustStorePwd=stubpass")

  val token: Map[String, String] = Map("projectId" -> "stub-project", "OAuthRefreshToken" -> "refresh",
    "AdditionalParameters" -> serviceAccount("AdditionalParameters"))

  /**
   * The connector, reading its files from a folder of the tests; description replaces the shipped
   * description.json.
   */
  def connector(description: Option[String] = None): GoogleBigQuery = {
    stub
    System.setProperty(Constants.unitTestsWorkingFolderKey, description.map(d => workingFolder(d.getBytes)).getOrElse(folder).toString)
    new GoogleBigQuery()
  }

  def query(dataset: String, table: String, columns: Seq[String], rows: Option[Long] = None, sql: Option[String] = None,
            where: Option[WhereColumn] = None): Query =
    Query(dataset, table, columns.map(ColumnSchema(_, 0, SqlDbType.Text, Optional.empty(), Optional.empty(),
      Optional.empty())).asJava, Optional.ofNullable(rows.map(Long.box).orNull), Optional.ofNullable(sql.orNull),
      Optional.ofNullable(where.orNull))

  def readAll(reader: ConnectorDataReader): List[List[Any]] =
    Iterator.continually(reader).takeWhile(_.next()).map(_.getValues().toList).toList
}
