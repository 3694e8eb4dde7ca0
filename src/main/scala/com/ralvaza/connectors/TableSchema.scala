/*
 * Describes a table as the host sees it: where it sits (catalog, schema, name), its kind, an
 * optional description or SQL expression, and an ordered list of columns, each reduced to one of a
 * few generic SQL types with optional length, precision and scale.
 */
package com.ralvaza.connectors

import java.util.Optional

case class TableSchema(catalog: String,
                       schema: String,
                       name: String,
                       tableType: TableType,
                       columns: java.util.List[ColumnSchema],
                       description: Optional[String],
                       sqlExpression: Optional[String]) {
  def getColumns: java.util.List[ColumnSchema] = columns
}

/**
 * A column with its 0-based ordinal in the table.
 */
case class ColumnSchema(name: String,
                        ordinal: Int,
                        sqlDbType: SqlDbType,
                        length: Optional[Integer],
                        precision: Optional[Integer],
                        scale: Optional[Integer]) {
  def getName: String = name
}

sealed trait TableType

object TableType {
  case object Table extends TableType
}

/**
 * The set is coarse: JDBCLib.toSqlDbType folds every JDBC type other than integers, decimals,
 * floats, booleans and date-times into Text.
 */
sealed trait SqlDbType

object SqlDbType {
  case object BigInt extends SqlDbType
  case object Bit extends SqlDbType
  case object Decimal extends SqlDbType
  case object Float extends SqlDbType
  case object Text extends SqlDbType
  case object Timestamp extends SqlDbType
}
