package com.ralvaza.connectors

import java.util.Optional

/**
 * What the host asks to read: a table or a custom SQL expression, the chosen columns, a row limit
 * and a where filter.
 */
case class Query(schema: String,
                 table: String,
                 columns: java.util.List[ColumnSchema],
                 numberOfRows: Optional[java.lang.Long],
                 sqlExpression: Optional[String],
                 whereColumn: Optional[WhereColumn]) {
  def getSchema: String = schema

  def getTable: String = table

  def getColumns(): java.util.List[ColumnSchema] = columns

  def getNumberOfRows: Optional[java.lang.Long] = numberOfRows

  def getSqlExpression: Optional[String] = sqlExpression

  def getWhereColumn: Optional[WhereColumn] = whereColumn
}

/**
 * A filter on one column. One expected value is set: a string, a long, a decimal, or a timestamp
 * in epoch milliseconds.
 */
case class WhereColumn(columnName: String,
                       operator: ComparisonOperator,
                       expectedValueString: Optional[String],
                       expectedValueLong: Optional[java.lang.Long],
                       expectedValueDecimal: Optional[java.math.BigDecimal],
                       expectedValueTimeStamp: Optional[java.lang.Long]) {
  def getColumnName: String = columnName

  def getOperator: ComparisonOperator = operator

  def getExpectedValueString: Optional[String] = expectedValueString

  def getExpectedValueLong: Optional[java.lang.Long] = expectedValueLong

  def getExpectedValueDecimal: Optional[java.math.BigDecimal] = expectedValueDecimal

  def getExpectedValueTimeStamp: Optional[java.lang.Long] = expectedValueTimeStamp
}

sealed trait ComparisonOperator

object ComparisonOperator {
  case object EqualTo extends ComparisonOperator
  case object GreaterThan extends ComparisonOperator
  case object GreaterThanOrEqualTo extends ComparisonOperator
  case object LessThan extends ComparisonOperator
  case object LessThanOrEqualTo extends ComparisonOperator
  case object NotEqualTo extends ComparisonOperator
  case object NotAnOperator extends ComparisonOperator
}
