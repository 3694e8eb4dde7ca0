/*
 * Tests the SELECT and COUNT text that GoogleBigQuerySqlBuilder makes from a query: table versus
 * custom-SQL sources, where filters for each value kind, limits, and array unnesting. Before each
 * test the testing property is set, so the table alias is the fixed word uuid and the expected
 * strings can be exact.
 */
package com.ralvaza.connectors

import java.util.Optional

import com.google.cloud.bigquery.StandardSQLTypeName
import com.ralvaza.connectors.ComparisonOperator.{EqualTo, GreaterThanOrEqualTo, LessThanOrEqualTo, NotEqualTo}
import com.ralvaza.connectors.ExtendedSchema.ExtendedQuery
import org.junit.Assert.assertEquals
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._

class GoogleBigQuerySqlBuilderTest {
  private val testing = "com.ralvaza.connectors.GoogleBigQuery.testing"

  // The table alias is "uuid" while this property is set.
  @Before def setTesting(): Unit = System.setProperty(testing, "true")

  @After def clearTesting(): Unit = System.clearProperty(testing)

  /**
   * Every column gets ordinal 0 and the Text type; the expected strings depend on the names alone.
   */
  private def column(name: String) =
    ColumnSchema(name, 0, SqlDbType.Text, Optional.empty(), Optional.empty(), Optional.empty())

  private def query(columns: Seq[String], rows: Optional[java.lang.Long] = Optional.empty(),
                    sql: Optional[String] = Optional.empty(), where: Optional[WhereColumn] = Optional.empty()) =
    Query("ds", "people", columns.map(column).asJava, rows, sql, where)

  private def where(operator: ComparisonOperator, string: Optional[String] = Optional.empty(),
                    long: Optional[java.lang.Long] = Optional.empty(),
                    decimal: Optional[java.math.BigDecimal] = Optional.empty(),
                    timestamp: Optional[java.lang.Long] = Optional.empty()) =
    Optional.of(WhereColumn("name", operator, string, long, decimal, timestamp))

  /**
   * No columns are marked for unnesting; whereType is the where column's BigQuery type, which
   * picks the literal form of a timestamp value.
   */
  private def build(q: Query, whereType: Option[StandardSQLTypeName] = None) =
    GoogleBigQuerySqlBuilder.build(ExtendedQuery(q, Nil, whereType), unnestArrays = false)

  @Test def tableAndCustomSqlForms(): Unit = {
    // A dotted name keeps its path under the alias, and its output name turns the dots into
    // underscores, in backquotes.
    assertEquals("SELECT uuid.name AS `name`, uuid.address.city AS `address_city` FROM `ds`.`people` AS uuid",
      build(query(Seq("name", "address.city"))))
    // With no columns every field is selected; a backquote inside the dataset name is escaped with
    // a backslash.
    assertEquals("SELECT * FROM `d\\`s`.`people` AS uuid",
      GoogleBigQuerySqlBuilder.build(ExtendedQuery(Query("d`s", "people", Nil.asJava, Optional.empty(),
        Optional.empty(), Optional.empty()), Nil, None), unnestArrays = false))
    // Custom SQL becomes a subquery under the alias, and the row count becomes a trailing LIMIT.
    assertEquals("SELECT uuid.n AS `n` FROM (select 1 as n) AS uuid LIMIT 5",
      build(query(Seq("n"), rows = Optional.of(5L), sql = Optional.of("select 1 as n"))))
  }

  @Test def whereWithEachValueKind(): Unit = {
    // Strings are single-quoted with backslash escapes, so the quote and the newline come out as
    // \' and \n.
    assertEquals("SELECT uuid.name AS `name` FROM `ds`.`people` AS uuid where name = 'O\\'Brien\\n'",
      build(query(Seq("name"), where = where(EqualTo, string = Optional.of("O'Brien\n")))))
    assertEquals("SELECT uuid.name AS `name` FROM `ds`.`people` AS uuid where name <> 7 LIMIT 3",
      build(query(Seq("name"), rows = Optional.of(3L), where = where(NotEqualTo, long = Optional.of(7L)))))
    // Decimals keep their scale: 1.50 stays 1.50, not 1.5.
    assertEquals("SELECT uuid.name AS `name` FROM `ds`.`people` AS uuid where name <= 1.50",
      build(query(Seq("name"), where = where(LessThanOrEqualTo, decimal = Optional.of(new java.math.BigDecimal("1.50"))))))
    // 2020-01-02T03:04:05Z
    val timestamp = where(GreaterThanOrEqualTo, timestamp = Optional.of(1577934245000L))
    // One epoch value renders three ways by column type: a TIMESTAMP literal with microseconds, a
    // DATE literal, or, for a STRING column, a DATETIME built from its fields with the column cast
    // to DATETIME.
    assertEquals("SELECT uuid.name AS `name` FROM `ds`.`people` AS uuid where name >= TIMESTAMP \"2020-01-02 03:04:05.000000\"",
      build(query(Seq("name"), where = timestamp), Some(StandardSQLTypeName.TIMESTAMP)))
    assertEquals("SELECT uuid.name AS `name` FROM `ds`.`people` AS uuid where name >= DATE \"2020-01-02\"",
      build(query(Seq("name"), where = timestamp), Some(StandardSQLTypeName.DATE)))
    assertEquals("SELECT uuid.name AS `name` FROM `ds`.`people` AS uuid where CAST(name AS DATETIME) >= DATETIME(2020, 1, 2, 3, 4, 5)",
      build(query(Seq("name"), where = timestamp), Some(StandardSQLTypeName.STRING)))
  }

  @Test def unnestAndCount(): Unit = {
    val q = query(Seq("name", "tags", "orders.item", "orders.qty"))
    val columnsToUnnest = List("tags", "orders.item", "orders.qty")
    // With unnesting on, array columns are selected bare, and each top-level array is joined once
    // with UNNEST; orders.item and orders.qty share a single UNNEST(orders).
    assertEquals("SELECT uuid.name AS `name`, tags AS `tags`, orders.item AS `orders_item`, orders.qty AS `orders_qty` " +
      "FROM `ds`.`people` AS uuid,UNNEST(tags) AS `tags`,UNNEST(orders) AS `orders`",
      GoogleBigQuerySqlBuilder.build(ExtendedQuery(q, columnsToUnnest, None), unnestArrays = true))
    // With unnesting off, the same unnest list is ignored and every column goes through the alias.
    assertEquals("SELECT uuid.name AS `name`, uuid.tags AS `tags`, uuid.orders.item AS `orders_item`, uuid.orders.qty AS `orders_qty` " +
      "FROM `ds`.`people` AS uuid",
      GoogleBigQuerySqlBuilder.build(ExtendedQuery(q, columnsToUnnest, None), unnestArrays = false))
    // buildCount wraps the whole filtered and limited select, so the count can never exceed the
    // limit.
    assertEquals("SELECT COUNT(*) FROM (SELECT uuid.name AS `name` FROM `ds`.`people` AS uuid where name = 'a' LIMIT 2)",
      GoogleBigQuerySqlBuilder.buildCount(query(Seq("name"), rows = Optional.of(2L),
        where = where(EqualTo, string = Optional.of("a"))), unnestArrays = true))
  }
}
