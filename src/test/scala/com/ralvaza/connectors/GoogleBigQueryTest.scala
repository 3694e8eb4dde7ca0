/*
 * End-to-end tests of the GoogleBigQuery connector through its host interface, against what
 * StubFixture sets up. They cover construction, token and service-account connections, dataset and
 * table listing, and schemas. They also cover reads with filters, limits, custom SQL, merged
 * partitioned tables, unnested arrays, large results and the Storage API, plus row counts, error
 * messages, details and the JDBC schema fallback. Most tests build a fresh connector and open a
 * connection from a property map.
 */
package com.ralvaza.connectors

import java.sql.DriverManager
import java.util.{Optional, TimeZone}

import com.ralvaza.connectors.ComparisonOperator.{EqualTo, GreaterThanOrEqualTo}
import com.ralvaza.connectors.Partitioning.encodeTableName
import com.ralvaza.connectors.SqlDbType.{BigInt, Float, Text}
import com.ralvaza.connectors.StubFixture._
import org.joda.time.DateTimeZone
import org.json4s.jackson.JsonMethods.parse
import org.json4s.{DefaultFormats, Formats}
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._

class GoogleBigQueryTest {
  /**
   * Filter id >= 2 on a long value; two rows of all_types pass it, Bob and Cleo.
   */
  private val byId = WhereColumn("id", GreaterThanOrEqualTo, Optional.empty(), Optional.of(2L), Optional.empty(), Optional.empty())

  /**
   * Opens a connection from properties on a new connector and returns every row of a reader for q.
   */
  private def read(properties: Map[String, String], q: Query): List[List[Any]] = {
    val connector = StubFixture.connector()
    readAll(connector.createDataReader(connector.openConnection(properties.asJava), q))
  }

  /**
   * Runs body with the JVM's default time zone, as the JDK and Joda-Time see it, set to zone.
   */
  private def inZone[T](zone: String)(body: => T): T = {
    // Both defaults are saved before the change and restored in finally, so a failing body cannot
    // leave a changed zone for later tests.
    val (jdk, joda) = (TimeZone.getDefault, DateTimeZone.getDefault)
    TimeZone.setDefault(TimeZone.getTimeZone(zone))
    DateTimeZone.setDefault(DateTimeZone.forID(zone))
    try body finally { TimeZone.setDefault(jdk); DateTimeZone.setDefault(joda) }
  }

  /**
   * Reduces a schema to (ordinal, name, type) triples so whole column lists compare in one assert.
   */
  private def columns(schema: TableSchema) = schema.getColumns.asScala.map(c => (c.ordinal, c.name, c.sqlDbType)).toList

  @Test def constructionWritesPrefixesRegistersDriverAndReadsDescription(): Unit = {
    connector()
    // After the prefixes file is deleted, a second construction must write it again; the
    // description it reads has fallback on and a 60000 ms schema timeout.
    Partitioning.getPrefixesConfigFile.delete()
    assertFalse(Partitioning.getPrefixesConfigFile.exists)
    val description = connector().descriptionJson
    assertTrue(Partitioning.getPrefixesConfigFile.exists)
    assertEquals((Some(true), Some(60000L)), (description.fallbackToJDBCForSchema, description.schemaTimeout))
    // Construction has registered the driver when DriverManager resolves the jdbc:bigquery: prefix
    // to that class.
    assertTrue(DriverManager.getDriver("jdbc:bigquery:").getClass.getName == BigQueryConstants.driverClassName)
  }

  @Test def listsDatasetsWithTokenAuth(): Unit = {
    val connector = StubFixture.connector()
    val connection = connector.openConnection(token.asJava)
    assertEquals(List("analytics", "shop"), connector.getDbList(connection).asScala.toList)
    connector.closeConnection(connection)
  }

  @Test def mergesPartitionedTables(): Unit = {
    val connector = StubFixture.connector()
    // Tables sharing a prefix are listed under a single encoded name each, not one by one.
    assertEquals(List(encodeTableName("ga_sessions_", 3), encodeTableName("events", 2)),
      connector.getAllTableSchema(connector.openConnection(serviceAccount.asJava), "analytics").asScala.map(_.name).toList)
  }

  @Test def unfoldsNestedColumns(): Unit = {
    val connector = StubFixture.connector()
    def schema(properties: Map[String, String]) =
      columns(connector.getTableSchema(connector.openConnection(properties.asJava), "shop", "customers", null, false))
    // Records unfold into dotted columns with ordinals renumbered in order. An array stays one
    // Text column unless unnestArrays is on, which unfolds orders into orders.item and orders.qty.
    // samplingLevel 1 stops below the first nested level, leaving address.geo as Text.
    val top = List((0, "id", BigInt), (1, "name", Text), (2, "address.city", Text))
    assertEquals(top ++ List((3, "address.geo.lat", Float), (4, "address.geo.lon", Float), (5, "tags", Text),
      (6, "orders", Text)), schema(serviceAccount))
    assertEquals(top ++ List((3, "address.geo.lat", Float), (4, "address.geo.lon", Float), (5, "tags", Text),
      (6, "orders.item", Text), (7, "orders.qty", BigInt)), schema(serviceAccount + ("unnestArrays" -> "true")))
    assertEquals(top ++ List((3, "address.geo", Text), (4, "tags", Text), (5, "orders", Text)),
      schema(serviceAccount + ("samplingLevel" -> "1")))
  }

  @Test def schemaOfCustomSql(): Unit = {
    val connector = StubFixture.connector()
    // For custom SQL the columns follow the select list, so the alias city replaces address.city.
    assertEquals(List((0, "id", BigInt), (1, "city", Text)), columns(connector.getTableSchema(
      connector.openConnection(serviceAccount.asJava), "shop", "q", "SELECT c.id, c.address.city AS city FROM shop.customers c", false)))
  }

  @Test def placeholderTableHasNoColumnsAndNoRows(): Unit = {
    val connector = StubFixture.connector()
    val connection = connector.openConnection(serviceAccount.asJava)
    // A table without a schema gets the placeholder schema, and reading the placeholder table
    // yields no rows rather than an error.
    assertEquals(StubSchema.schema, connector.getTableSchema(connection, "shop", "no_schema", null, false))
    assertEquals(Nil, readAll(connector.createDataReader(connection, query("shop", StubSchema.stubTableName, Seq("id")))))
  }

  @Test def readsChosenColumnsWithFilterAndLimit(): Unit = {
    // Bob and Cleo both pass id >= 2; the limit of 1 keeps only Bob.
    assertEquals(List(List(2L, "Bob")), read(serviceAccount, query("shop", "all_types", Seq("name", "id"), Some(1), where = Some(byId))))
    val byCity = WhereColumn("address.city", EqualTo, Optional.of("Oslo"), Optional.empty(), Optional.empty(), Optional.empty())
    // A nested field is filtered by its dotted name.
    assertEquals(List(List(1L, "Oslo")), read(serviceAccount, query("shop", "customers", Seq("id", "address.city"), where = Some(byCity))))
    inZone("Europe/Oslo") {
      // Bob's created, 2024-02-03T10:00:00Z
      val byCreated = WhereColumn("created", GreaterThanOrEqualTo, Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.of(Long.box(1706954400000L)))
      // Run with the default zone set to Europe/Oslo, the epoch-millisecond filter still selects
      // only Bob.
      assertEquals(List(List(2L, "Bob")), read(serviceAccount, query("shop", "all_types", Seq("id", "name"), where = Some(byCreated))))
      // A reader built while another one fetches rows, in UTC, puts back the zone in force when it fetches.
      val connector = StubFixture.connector()
      TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
      val reader = connector.createDataReader(connector.openConnection(serviceAccount.asJava), query("shop", "all_types", Seq("id")))
      TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"))
      readAll(reader)
      // Had reading put back the zone seen when the reader was built, the default here would be
      // UTC.
      assertEquals("Europe/Oslo", TimeZone.getDefault.getID)
    }
  }

  @Test def readsCustomSql(): Unit =
    // The row limit of 1 applies on top of the custom SQL's own WHERE.
    assertEquals(List(List("Ann", 4.5)), read(serviceAccount, query("shop", "q", Seq("name", "score"), Some(1),
      Some("SELECT name, score FROM shop.all_types WHERE active"))))

  @Test def readsMergedTable(): Unit =
    // Rows of the three daily tables arrive as one stream in day order, each with its date.
    assertEquals(List(List(101L, "20240101", 3L), List(102L, "20240101", 4L), List(201L, "20240102", 4L),
      List(202L, "20240102", 8L), List(301L, "20240103", 5L), List(302L, "20240103", 12L)),
      read(serviceAccount, query("analytics", encodeTableName("ga_sessions_", 3), Seq("visitId", "date", "totals.pageviews"))))

  @Test def readsUnnestedArrays(): Unit =
    // With unnestArrays each array element becomes its own row that repeats the parent's id, so
    // order 1 gives two rows.
    assertEquals(List(List(1L, "book"), List(1L, "pen"), List(2L, "lamp")),
      read(serviceAccount + ("unnestArrays" -> "true"), query("shop", "orders", Seq("id", "lines.item"))))

  @Test def readsTheSameRowsWithLargeResults(): Unit =
    // With allowLargeResults on, the filter returns the same two rows as without it.
    assertEquals(List(List(2L, "Bob"), List(3L, "Cleo")),
      read(serviceAccount + ("allowLargeResults" -> "true"), query("shop", "all_types", Seq("id", "name"), where = Some(byId))))

  @Test def readsTheSameRowsThroughTheStorageApi(): Unit = {
    val allTypes = query("shop", "all_types", Seq("id", "name", "price", "score", "active", "created", "birth_date", "alarm", "updated"))
    val customers = query("shop", "customers", Seq("id", "address.geo.lat", "tags", "orders"))
    // Each query is checked for its row count (3 for all_types, 2 for customers), then for
    // identical rows with useStorageApi on, across every value type as well as nested and array
    // columns.
    for (q <- Seq(allTypes, customers)) {
      val rows = read(serviceAccount, q)
      assertEquals(q.table, List(3, 2)(Seq(allTypes, customers).indexOf(q)), rows.size)
      assertEquals(q.table, rows, read(serviceAccount + ("useStorageApi" -> "true"), q))
    }
  }

  @Test def countsRows(): Unit =
    // getNumberOfRows takes properties instead of a connection; the id >= 2 filter counts 2.
    assertEquals(2L, connector().getNumberOfRows(serviceAccount.asJava, query("shop", "all_types", Seq("id"), where = Some(byId))))

  @Test def surfacesTheErrorOfARejectedQuery(): Unit = {
    val unknown = WhereColumn("nope", EqualTo, Optional.of("x"), Optional.empty(), Optional.empty(), Optional.empty())
    val error = try { read(serviceAccount, query("shop", "all_types", Seq("id"), where = Some(unknown))); "" }
    catch { case e: Exception => e.getMessage }
    // An unknown filter column surfaces the engine's rejection with the job-execution prefix and
    // the quoted name.
    assertTrue(error, error.startsWith("Error executing the query job: ") && error.contains("'nope'"))
  }

  @Test def detailsFillInTheDefaultOAuthClient(): Unit = {
    implicit val formats: Formats = DefaultFormats
    // getDetails is called with a null connection; its manifest carries the default OAuth client
    // and the connector name.
    val manifest = parse(connector().getDetails(null).get("manifestJson"))
    assertEquals((BigQueryConstants.defaultClientId, BigQueryConstants.defaultClientSecret, "GoogleBigQuery"),
      ((manifest \ "oAuth2" \ "clientId").extract[String], (manifest \ "oAuth2" \ "clientSecret").extract[String],
        (manifest \ "name").extract[String]))
  }

  @Test def originalSchemaFallsBackToJdbc(): Unit = {
    val connector = StubFixture.connector()
    // no_schema gives nothing to extraction, so its schema is read through JDBC, and the catalog
    // comes out as the project.
    val schema = connector.getTableSchemaOriginal(connector.openConnection(serviceAccount.asJava), "shop", "no_schema", null, false)
    assertEquals(("stub-project", "shop", "no_schema"), (schema.catalog, schema.schema, schema.name))
  }

  @Test def originalSchemaFailsWithoutFallback(): Unit = {
    // With fallback turned off in the description JSON, the extraction error reaches the caller
    // unchanged.
    val connector = StubFixture.connector(Some("""{"fallbackToJDBCForSchema": false}"""))
    val error = try { connector.getTableSchemaOriginal(connector.openConnection(serviceAccount.asJava), "shop", "no_schema", null, false); "" }
    catch { case e: Exception => e.getMessage }
    assertEquals("Query result is an empty result set, schema is not available.", error)
  }
}
