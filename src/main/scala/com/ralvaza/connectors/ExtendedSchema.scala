package com.ralvaza.connectors

import com.google.cloud.bigquery.StandardSQLTypeName

/**
 * Schemas and queries with what the host's types leave out: the BigQuery type of each column and
 * the array columns to unnest.
 */
object ExtendedSchema {
  case class ExtendedQuery(query: Query, columnsToUnnest: List[String], whereColumnType: Option[StandardSQLTypeName])

  case class ExtendedColumnSchema(columnSchema: ColumnSchema, unnest: Boolean, bqType: StandardSQLTypeName)

  case class ExtendedTableSchema(tableSchema: TableSchema, columnsToUnnest: List[String],
                                 bqTypes: Map[String, StandardSQLTypeName])
}
