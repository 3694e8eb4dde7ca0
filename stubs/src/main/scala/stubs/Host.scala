// Stand-in for the data-integration host that loads the connector: it starts the BigQuery
// stand-in, constructs GoogleBigQuery, opens a connection from a properties file and runs one job.
package stubs

import java.io.FileInputStream
import java.time.{Instant, LocalDateTime, ZoneOffset}
import java.util.{Optional, Properties}

import com.ralvaza.connectors._

import scala.collection.JavaConverters._
import scala.util.Try

object Host {
  private val usage =
    """Usage: Host PROPERTIES COMMAND [ARGS]
      |  databases
      |  tables DATASET
      |  schema DATASET TABLE [SQL]
      |  schema-original DATASET TABLE [SQL]
      |  read DATASET TABLE [--columns A,B] [--where COLUMN OPERATOR VALUE] [--limit N] [--sql SQL]
      |  count DATASET TABLE [--columns A,B] [--where COLUMN OPERATOR VALUE] [--limit N] [--sql SQL]
      |  details""".stripMargin

  private val operators = Map("=" -> ComparisonOperator.EqualTo, ">" -> ComparisonOperator.GreaterThan,
    ">=" -> ComparisonOperator.GreaterThanOrEqualTo, "<" -> ComparisonOperator.LessThan,
    "<=" -> ComparisonOperator.LessThanOrEqualTo, "<>" -> ComparisonOperator.NotEqualTo)

  def main(args: Array[String]): Unit = {
    if (args.length < 2) {
      System.err.println(usage)
      sys.exit(2)
    }
    val stub = BigQueryStub.start()
    try {
      val properties = new Properties()
      val in = new FileInputStream(args(0))
      try properties.load(in) finally in.close()
      val map = properties.asScala.toMap.asJava
      val connector = new GoogleBigQuery()
      val connection = connector.openConnection(map)
      args.drop(1).toList match {
        case List("databases") => connector.getDbList(connection).asScala.foreach(println)
        case List("tables", dataset) => connector.getAllTableSchema(connection, dataset).asScala.foreach(t => println(t.name))
        case "schema" :: dataset :: table :: sql => printSchema(connector.getTableSchema(connection, dataset, table, sql.headOption.orNull, false))
        case "schema-original" :: dataset :: table :: sql =>
          printSchema(connector.getTableSchemaOriginal(connection, dataset, table, sql.headOption.orNull, false))
        case "read" :: dataset :: table :: options =>
          val reader = connector.createDataReader(connection, query(dataset, table, options))
          while (reader.next()) println(reader.getValues().map(String.valueOf).mkString("\t"))
        case "count" :: dataset :: table :: options => println(connector.getNumberOfRows(map, query(dataset, table, options)))
        case List("details") => connector.getDetails(connection).asScala.foreach { case (k, v) => println(s"$k: $v") }
        case _ => System.err.println(usage)
      }
      connector.closeConnection(connection)
    } finally stub.stop()
  }

  private def printSchema(schema: TableSchema): Unit = {
    println(s"${schema.schema}.${schema.name}")
    schema.getColumns.asScala.foreach(c => println(s"${c.ordinal}\t${c.name}\t${c.sqlDbType}"))
  }

  private def query(dataset: String, table: String, options: List[String]): Query = {
    def option(name: String, count: Int): Option[List[String]] =
      Some(options.indexOf(name)).filter(_ >= 0).map(i => options.slice(i + 1, i + 1 + count))
    val columns = option("--columns", 1).map(_.head.split(',').toList).getOrElse(Nil)
      .map(ColumnSchema(_, 0, SqlDbType.Text, Optional.empty(), Optional.empty(), Optional.empty()))
    val where = option("--where", 3).map { case List(column, operator, value) => whereColumn(column, operators(operator), value) }
    Query(dataset, table, columns.asJava, Optional.ofNullable(option("--limit", 1).map(l => Long.box(l.head.toLong)).orNull),
      Optional.ofNullable(option("--sql", 1).map(_.head).orNull), Optional.ofNullable(where.orNull))
  }

  /**
   * The value's kind comes from its form: a whole number is a long, one with a point a decimal, an
   * ISO date-time (UTC when it names no zone) a timestamp, anything else a string.
   */
  private def whereColumn(column: String, operator: ComparisonOperator, value: String): WhereColumn = {
    val timestamp = Try(Instant.parse(value)).orElse(Try(LocalDateTime.parse(value).toInstant(ZoneOffset.UTC))).toOption
    def some[T](kind: Boolean, v: => T): Optional[T] = if (kind) Optional.of(v) else Optional.empty()
    val isLong = value.matches("-?\\d+")
    val isDecimal = value.matches("-?\\d*\\.\\d+")
    WhereColumn(column, operator, some(!isLong && !isDecimal && timestamp.isEmpty, value), some(isLong, Long.box(value.toLong)),
      some(isDecimal, new java.math.BigDecimal(value)), some(timestamp.isDefined, Long.box(timestamp.get.toEpochMilli)))
  }
}
