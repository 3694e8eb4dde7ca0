package com.ralvaza.connectors

import java.time.{Instant, ZoneOffset}
import java.util.UUID

import com.google.cloud.bigquery.StandardSQLTypeName
import com.ralvaza.connectors.ExtendedSchema.ExtendedQuery
import org.joda.time.{DateTime, DateTimeZone}
import org.joda.time.format.DateTimeFormat

import scala.collection.JavaConversions._

/**
 * Used to build the SQL query for Google BigQuery tables.
 */
object GoogleBigQuerySqlBuilder {

  /**
	* Denotes name for a column containing an array.
  */
  sealed trait ArrayColumnName

  /**
	* Contains column name for an array of primitives.
  */
  case class ArrayOfPrimitives(name: String) extends ArrayColumnName

  /**
   * Contains column names for an array of records.
    * e.g. for 'users.payment' the name 'users' and the child 'payment' are stored.
   */
  case class ArrayOfRecords(name: String, child: String) extends ArrayColumnName

	/**
	 * Given a column name describing an array of either primitives or records, it returns a fully-defined column name for that array,
	 * or the unique parent of an array of records.
	 *
	 * @param c columns name
	 * @return properly constructed column name
	 */
	def getArrayColumnName(c: String): ArrayColumnName = {
    // Splitting on '.' makes the first segment the parent array and rejoins the rest, so
    // "users.payment.amount" gives ArrayOfRecords("users", "payment.amount"), and a name without a
    // dot is a primitive array.
    val tokens = c.split('.')
    if (tokens.length == 1) {
      ArrayOfPrimitives(c)
    } else {
      ArrayOfRecords(tokens.head, tokens.tail.mkString("."))
    }
  }

  /**
   * Builds the SQL query based on submitted parameters.
   * @param extendedQuery the description of a query to be built
   * @param unnestArrays if true unnest arrays in the query
   * @return properly constructed query
   */
  def build(extendedQuery: ExtendedQuery, unnestArrays: Boolean): String = {

    val isCustomQuery = extendedQuery.query.getSqlExpression.isPresent

    // The alias is generated once per build and shared by the FROM part and every qualified select
    // column, so they must come from this one value.
    val tableAlias = generateTableAlias()

    val fromPart = if (isCustomQuery) {
      s"(${extendedQuery.query.getSqlExpression.get()}) AS $tableAlias"
    } else {
      getQualifiedTableName(extendedQuery.query.getSchema, Partitioning.decodeTableName(extendedQuery.query.getTable), tableAlias)
    }

    val selectPart = {
      val queryPart = s"SELECT ${buildColumnList(tableAlias, extendedQuery.query.getColumns.toList, extendedQuery.columnsToUnnest, unnestArrays)} FROM $fromPart"
      if (unnestArrays) {
        // Several record columns under one parent, such as users.payment and users.name, each
        // produce UNNEST(users) AS `users`; distinct keeps a single comma join per array.
        val unnestPart = extendedQuery.columnsToUnnest.map(generateUnnestField).distinct
        (queryPart +: unnestPart).mkString(",")
      } else queryPart
    }

    val wherePart = if (extendedQuery.query.getWhereColumn.isPresent) {
      s"${buildWhereStatement(extendedQuery.query.getWhereColumn.get, isCustomQuery, extendedQuery.whereColumnType)}"
    } else ""

    val limitPart = if (extendedQuery.query.getNumberOfRows.isPresent) s"LIMIT ${extendedQuery.query.getNumberOfRows.get()}" else ""

    // Empty WHERE and LIMIT parts are dropped so the parts join with exactly one space.
    List(selectPart, wherePart, limitPart).filter(_.nonEmpty).mkString(" ")
  }

  /**
   * Builds the query to calculate number of elements in particular table.
   * @param query schema of the query to get number of rows for
   * @param unnestArrays if true build query for schema with unnested arrays
   * @return properly constructed query
   */
  def buildCount(query: Query, unnestArrays: Boolean): String = {
    // With an empty unnest list no UNNEST joins are added and every column stays a plain qualified
    // column, even when unnestArrays is true.
    s"SELECT COUNT(*) FROM (${build(new ExtendedQuery(query, List[String](), None), unnestArrays)})"
  }

  /**
   * Generates alias for a table. Used to simplify query and make it more readable.
   * @return table alias
   */
  private def generateTableAlias(): String = {
    // if tests are running, generate constant string instead of uuid in order to match expected and actual queries
    if (System.getProperty("com.ralvaza.connectors.GoogleBigQuery.testing") == null)
      // The "t_" prefix plus the first six hex digits of the dash-free UUID makes an
      // eight-character alias that starts with a letter, for example "t_3f2a9c".
      s"t_${UUID.randomUUID().toString}".replace("-","").substring(0,8)
    else
      "uuid"
  }

	/**
	 * Properly formats and qualifies table name.
	 *
	 * @param datasetId schema of the table
	 * @param table table name
	 * @param alias table alias
	 * @return formatted, qualified table name
	 */
	private def getQualifiedTableName(datasetId: String, table: String, alias: String): String = s"`${escapeQuotedIdentifier(datasetId)}`.`${escapeQuotedIdentifier(table)}` AS $alias"

	/**
	 * Escapes characters that have a special meaning inside a backtick-quoted identifier.
	 *
	 * @param name identifier
	 * @return escaped identifier
	 */
	private def escapeQuotedIdentifier(name: String): String =
		// Backslashes are escaped before backticks; the reverse order would double the backslash
		// just added, so a`b must become a\`b, not a\\`b.
		name.replace("\\", "\\\\").replace("`", "\\`")

	/**
	 * Formats a value as a single-quoted string literal.
	 *
	 * @param value string value
	 * @return string literal
	 */
	private def toStringLiteral(value: String): String =
		"'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'"

	/**
	 * Properly formats a column alias.
	 *
	 * @param column column name
	 * @return formatted column alias
	 */
	private def generateColumnAlias(column: String): String = column.replace('.','_')

	/**
	 * Properly formats and qualifies column name, puts alias over it.
	 *
	 * @param prefix tables alias
	 * @param column column name
	 * @return formatted column name
	 */
	private def getQualifiedColumnName(prefix: String, column: String): String = {
		// The column path stays unquoted, and only the alias is backtick-quoted with dots turned
		// into underscores, so "users.name" becomes `users_name`.
		s"$prefix.$column AS `${generateColumnAlias(column)}`"
	}

	/**
	 * Properly formats column name containing an array, puts alias over it.
	 *
	 * @param prefix tables alias
	 * @param column column name
	 * @return formatted array column name
	 */
	private def getQualifiedArrayColumnName(prefix: String, column: String): String = {
		getArrayColumnName(column) match {
			case ArrayOfPrimitives(name) =>s"${getArrayAlias(name)} AS `${generateColumnAlias(column)}`"
			case ArrayOfRecords(name, child) =>	s"${getArrayAlias(name)}.$child AS `${generateColumnAlias(column)}`"
		}
	}

	/**
	 * Generates UNNEST statement for a column.
	 *
	 * @param column column name
	 * @return formatted unnest command
	 */
	private def generateUnnestField(column: String): String = {
		// number of UNNEST arguments is equal to the number of arrays
		getArrayColumnName(column) match {
			// The UNNEST alias is the array name itself, which is how the select list in
			// getQualifiedArrayColumnName refers to the unnested element.
			case ArrayOfPrimitives(_) =>s"UNNEST($column) AS `${getArrayAlias(column)}`"
			case ArrayOfRecords(name, _) =>	s"UNNEST($name) AS `${getArrayAlias(name)}`"
		}
	}

  /**
	 * Builds list of columns to fetch. If array unnesting is enabled, applies required formatting.
	 *
	 * @param tableAlias table alias
	 * @param columnList list of columns to fetch, if empty selects all fields
	 * @param columnsToUnnest list of arrays to unnest
	 * @param unnestArrays if true unnest arrays in 'columnList'
	 * @return formatted list of columns
	 */
  private def buildColumnList(tableAlias: String, columnList: List[ColumnSchema], columnsToUnnest: List[String], unnestArrays: Boolean): String = {
    if (columnList.nonEmpty) {
      // A column gets the unnested form only when unnesting is on and its name is listed in
      // columnsToUnnest.
      columnList.map(c => if (unnestArrays && columnsToUnnest.contains(c.getName)) getQualifiedArrayColumnName(tableAlias, c.getName) else getQualifiedColumnName(tableAlias, c.getName)).mkString(", ")
    } else {
      "*"
    }
  }

	/**
	 * Properly formats array alias.
	 *
	 * @param name array name
	 * @return formatted array alias
	 */
  private def getArrayAlias(name: String): String = name

	/**
	 * Checks if particular name contains subfields.
	 *
	 * @param name name to check
	 * @return true if 'name' contains subfields
	 */
  private def containsSubfields(name: String): Boolean = name.split('.').length >= 2

	/**
	 * Builds where statement for particular column.
	 *
	 * @param whereColumn filter column
	 * @param isCustomQuery determines if filter is applied over custom query
	 * @param whereColumnType type of filter column
	 * @return formatted where statement
	 */
  private def buildWhereStatement(whereColumn: WhereColumn, isCustomQuery: Boolean, whereColumnType: Option[StandardSQLTypeName]): String = {

		/*
		 * Builds where statement based on provided datetime value and column type.
		 *
		 * t: Google BigQuery datetime type
		 * dateTime: datetime value to compare with
		 * returns properly formatted where clause
		 */
		def whereClauseByType(t: StandardSQLTypeName, dateTime: DateTime): Option[String] = {
			val maybePattern: Option[String] = t match {
				case StandardSQLTypeName.DATE => Some("yyy-MM-dd")
				case StandardSQLTypeName.DATETIME => Some("yyy-MM-dd HH:mm:ss.SSSSSS")
				case StandardSQLTypeName.TIME => Some("HH:mm:ss.SSSSSS")
				case StandardSQLTypeName.TIMESTAMP => Some("yyy-MM-dd HH:mm:ss.SSSSSS")
				case _ => None
			}
			maybePattern.map { pattern =>
				s"""${t.toString} "${DateTimeFormat.forPattern(pattern).print(dateTime)}""""
			}
		}

    // Dotted names keep their path, and for names without a dot the alias form is the same string.
    val col = if (isCustomQuery) whereColumn.getColumnName
			else if (containsSubfields(whereColumn.getColumnName)) whereColumn.getColumnName
			else generateColumnAlias(whereColumn.getColumnName)

    val op = operatorToString(whereColumn.getOperator)
    val str = whereColumn.getExpectedValueString
    val lng = whereColumn.getExpectedValueLong
    val dec = whereColumn.getExpectedValueDecimal
    val tst = whereColumn.getExpectedValueTimeStamp

    // The first present value wins, in the order string, decimal, long, timestamp.
    val value = {
      if (str.isPresent) {
        s"$col $op ${toStringLiteral(str.get)}"
      } else if (dec.isPresent) {
        s"$col $op ${dec.get}"
      } else if (lng.isPresent) {
        s"$col $op ${lng.get}"
      } else if (tst.isPresent) {
        // A typed literal is used only when the column type is known and is one of the four date
        // or time types; otherwise the CAST form below applies.
        val maybeCustomWhereClause: Option[String] = whereColumnType
            .flatMap(whereClauseByType(_, new DateTime(tst.get, DateTimeZone.UTC)))
            .map(timeFunction => s"$col $op $timeFunction")
        val defaultWhereClause = {
          val instant = Instant.ofEpochMilli(tst.get)
          // The wall-clock fields are taken in UTC, the zone that rows are read in, and milliseconds
          // are dropped, so epoch 1000 ms gives DATETIME(1970, 1, 1, 0, 0, 1).
          val zdt = instant.atZone(ZoneOffset.UTC)
          f"CAST($col AS DATETIME) $op DATETIME(${zdt.getYear}, ${zdt.getMonth.getValue}, ${zdt.getDayOfMonth}, ${zdt.getHour}, ${zdt.getMinute}, ${zdt.getSecond})"
        }
        maybeCustomWhereClause.getOrElse(defaultWhereClause)
			} else null
    }

    s"where $value"
  }

  /**
   * Translates [[ComparisonOperator]] to SQL comparison operator.
   * @param op an operator to translate
   * @return SQL operator
   */
  private def operatorToString(op: ComparisonOperator): String = op match {
    case ComparisonOperator.EqualTo => "="
    case ComparisonOperator.GreaterThan => ">"
    case ComparisonOperator.GreaterThanOrEqualTo => ">="
    case ComparisonOperator.LessThan => "<"
    case ComparisonOperator.LessThanOrEqualTo => "<="
    case ComparisonOperator.NotEqualTo => "<>"
    case ComparisonOperator.NotAnOperator => "???"
  }
}
