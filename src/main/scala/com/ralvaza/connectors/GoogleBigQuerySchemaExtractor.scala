package com.ralvaza.connectors

import java.util.Optional

import com.google.cloud.bigquery.Field.Mode
import com.google.cloud.bigquery.{Option => _, _}
import com.ralvaza.connectors.ExtendedSchema.{ExtendedColumnSchema, ExtendedTableSchema}
import com.ralvaza.connectors.SqlDbType.{BigInt, Bit, Decimal, Float, Text, Timestamp}
import com.ralvaza.connectors.TableType.Table
import com.ralvaza.jdbclib.Effect
import org.apache.logging.log4j.LogManager
import scalaz.zio.Task

import scala.collection.JavaConverters._

object GoogleBigQuerySchemaExtractor {
  private val logger = LogManager.getLogger

  sealed trait FieldMode
  case object RegularMode extends FieldMode
  case object RepeatedMode extends FieldMode

  /** Extracts table definition from Google BigQuery
    *
    * @param client
    *   connection client object
    * @param datasetId
    *   parameter representing dataset in BigQuery
    * @param table
    *   table name to extract
    * @param sql
    *   valid SQL statement required for custom query sql
    * @param nestedLevel
    *   max depth level to unfold RECORD fields
    * @param unnestArrays
    *   'true' if arrays to be unfolded
    * @return
    *   Option[ExtendedTableSchema]
    */
  def extract(client: BigQuery, datasetId: String, table: String, sql: String, nestedLevel: Int, unnestArrays: Boolean): Option[ExtendedTableSchema] = {
    // With custom SQL, the schema comes from running the query with LIMIT 1 added. If that run
    // fails, the unmodified statement is run instead.
    def extractSchema(): Schema =
      if (sql != null && !sql.isEmpty) {
        Effect
          .unsafeRun(
            Task(GoogleBigQueryHelper.executeQuery(client, addLimit(sql)).getSchema)
              .orElse(Task(GoogleBigQueryHelper.executeQuery(client, sql).getSchema))
          )
      } else client.getTable(datasetId, Partitioning.decodeTableName(table)).getDefinition[TableDefinition].getSchema

    val schema: Schema = extractSchema()
    // A null schema yields None rather than an empty table.
    if (schema == null) {
      None
    } else {
      val columns = getColumnSchema(schema.getFields, nestedLevel, unnestArrays)
      Some(
        ExtendedTableSchema(
          new TableSchema(null, datasetId, table, Table, columns.map(_.columnSchema).asJava, Optional.empty(), Optional.empty()),
          columns.filter(_.unnest).map(_.columnSchema.getName),
          columns.map(ecs => ecs.columnSchema.getName -> ecs.bqType).toMap
        )
      )
    }
  }

  /** Transforms FieldList into the list of ColumnSchema objects unfolding nested RECORD types. Additionally sets 'unnest' flag to true for the columns that
    * should be unnested.
    *
    * @param fieldList
    *   fields of the table
    * @param nestedLevel
    *   how many nested levels should be extracted
    * @param unnestArrays
    *   'true' if arrays to be unfolded
    * @return
    *   List of ExtendedColumnSchema
    */
  private def getColumnSchema(fieldList: FieldList, nestedLevel: Int, unnestArrays: Boolean): List[ExtendedColumnSchema] = {
    def labelField(field: Field, prefixes: List[String], fieldMode: FieldMode, level: Int): List[(Field, List[String], FieldMode, Int)] = {
      // Once the depth budget is used up, the field stays one column whatever its type. Its name
      // is the full dotted path.
      if (level <= 0)
        List((field, prefixes :+ field.getName, fieldMode, level))
      else {
        val subFields = field.getSubFields
        // once a parent is repeated, its descendants stay repeated
        val fm = if (fieldMode == RepeatedMode) RepeatedMode else toFieldMode(field.getMode)
        // A REPEATED field is unfolded into its sub-fields only when unnestArrays is set. Fields
        // without sub-fields are never unfolded.
        val shouldUnfold = (unnestArrays || field.getMode != Field.Mode.REPEATED) &&
          subFields != null && subFields.size() > 0
        if (shouldUnfold)
          subFields.asScala.toList.flatMap { f =>
            // repeated sub-fields are kept as a single column and not unfolded further
            if (f.getMode == Mode.REPEATED)
              // The level is not decremented here because this entry is final and never recursed
              // into.
              List((f, prefixes ++ List(field.getName, f.getName), fm, level))
            else
              labelField(f, prefixes :+ field.getName, fm, level - 1)
          }
        else
          List((field, prefixes :+ field.getName, fm, level))
      }
    }
    // Ordinals are 0-based positions in the flattened order. For example, a(b,c), d gives a.b=0,
    // a.c=1, d=2.
    fieldList.asScala.toList
      .flatMap(f => labelField(f, Nil, RegularMode, nestedLevel))
      .zipWithIndex
      .map { case ((field, name, mode, _), ordinal) =>
        ExtendedColumnSchema(
          new ColumnSchema(
            name.mkString("."),
            ordinal,
            getSqlDbType(field.getType.getStandardType, toFieldMode(field.getMode)),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
          ),
          mode == RepeatedMode,
          field.getType.getStandardType
        )
      }
  }

  private def getSqlDbType(sqlType: StandardSQLTypeName, mode: FieldMode): SqlDbType = mode match {
    case RegularMode =>
      sqlType match {
        case StandardSQLTypeName.INT64   => BigInt
        case StandardSQLTypeName.NUMERIC => Decimal
        case StandardSQLTypeName.FLOAT64 => Float
        case StandardSQLTypeName.BOOL    => Bit
        case StandardSQLTypeName.DATE | StandardSQLTypeName.DATETIME | StandardSQLTypeName.TIMESTAMP | StandardSQLTypeName.TIME =>
          Timestamp
        case _ => Text
      }
    // Array values are exposed as text regardless of element type.
    case RepeatedMode => Text
  }

  /**
   * A field with no mode set is treated like NULLABLE.
   */
  def toFieldMode(fieldMode: Field.Mode): FieldMode = if (fieldMode == null) {
    RegularMode
  } else {
    fieldMode match {
      case Mode.NULLABLE => RegularMode
      case Mode.REQUIRED => RegularMode
      case Mode.REPEATED => RepeatedMode
    }
  }

  /** for the list of target tables aggregates the ones with the common prefix if there are at least minCommonTables of them with the same prefix
    *
    * @param names
    *   list of string values.
    * @param minPrefixLength
    *   The minimum length of a prefix that can be aggregated.
    * @param minCommonTables
    *   minimum number of common tables with the same prefix.
    * @return
    *   the common prefixes, marked with '*' where tables were aggregated
    */
  def aggregateWithCommonPrefix(names: Seq[String], minPrefixLength: Int = 4, minCommonTables: Int = 2): List[String] = {
    // longest prefix shared by the smallest and the largest name of the group
    def largestCommonPrefix(lst: Seq[String]): String =
      (lst.min, lst.max).zipped.takeWhile(v => v._1 == v._2).unzip._1.mkString
    // Names are grouped by their first minPrefixLength characters. Names shorter than that group
    // by the whole name. The output order follows Map iteration and is not stable.
    names
      .groupBy(elem => elem.take(minPrefixLength))
      .map {
        case (_, values) =>
          // aggregating only if there are at least minCommonTables tables with the same prefix.
          // For a single-name group, min equals max, so the full name is returned without '*'. For
          // example, sales_2020 and sales_2021 give sales_202*.
          val commonPrefix = largestCommonPrefix(values)
          if (values.length >= minCommonTables) commonPrefix + "*" else commonPrefix
      }
      .toList
  }

  /** Adds LIMIT 1 to the custom statement unless it already contains a limit
    *
    * @param sql
    *   valid SQL statement
    * @return
    *   SQL statement with 1 LIMIT
    */
  def addLimit(sql: String): String = {
    val sqlQuery = {
      // The check is a case-insensitive substring match, so "limit" inside any identifier or
      // literal also suppresses the added clause.
      if (sql.toLowerCase.contains("limit")) sql
      else {
        if (sql.trim().endsWith(";"))
          // Every trailing ';' is stripped before appending, e.g. "select 1;;" becomes "select 1
          // limit 1".
          sql.trim.reverse.dropWhile(_ == ';').reverse + " limit 1"
        else sql + " limit 1"
      }
    }
    logger.info(s"generated query for getting table schema: $sqlQuery ")
    sqlQuery
  }
}
