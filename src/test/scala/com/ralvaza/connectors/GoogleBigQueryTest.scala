package com.ralvaza.connectors

import java.util.Optional

import com.ralvaza.connectors.ComparisonOperator.{EqualTo, GreaterThanOrEqualTo}
import com.ralvaza.connectors.StubFixture._
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._

class GoogleBigQueryTest {
  private val byId = WhereColumn("id", GreaterThanOrEqualTo, Optional.empty(), Optional.of(2L), Optional.empty(), Optional.empty())

  private def read(properties: Map[String, String], q: Query): List[List[Any]] = {
    val connector = StubFixture.connector()
    readAll(connector.createDataReader(connector.openConnection(properties.asJava), q))
  }

  @Test def readsChosenColumnsWithFilterAndLimit(): Unit =
    assertEquals(List(List(2L, "Bob")), read(serviceAccount, query("shop", "all_types", Seq("name", "id"), Some(1), where = Some(byId))))

  @Test def readsTheSameRowsWithLargeResults(): Unit =
    assertEquals(List(List(2L, "Bob"), List(3L, "Cleo")),
      read(serviceAccount + ("allowLargeResults" -> "true"), query("shop", "all_types", Seq("id", "name"), where = Some(byId))))

  @Test def countsRows(): Unit =
    assertEquals(2L, connector().getNumberOfRows(serviceAccount.asJava, query("shop", "all_types", Seq("id"), where = Some(byId))))

  @Test def surfacesTheErrorOfARejectedQuery(): Unit = {
    val unknown = WhereColumn("nope", EqualTo, Optional.of("x"), Optional.empty(), Optional.empty(), Optional.empty())
    val error = try { read(serviceAccount, query("shop", "all_types", Seq("id"), where = Some(unknown))); "" }
    catch { case e: Exception => e.getMessage }
    assertTrue(error, error.startsWith("Error executing the query job: ") && error.contains("'nope'"))
  }
}
