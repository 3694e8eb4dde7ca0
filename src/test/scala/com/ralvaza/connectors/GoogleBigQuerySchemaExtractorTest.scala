/*
 * addLimit trims the query and strips trailing semicolons, then appends "limit 1" unless the query
 * already has a LIMIT.
 */
package com.ralvaza.connectors

import org.junit.Assert.assertEquals
import org.junit.Test

class GoogleBigQuerySchemaExtractorTest {
  @Test def addLimit(): Unit = {
    assertEquals("select a from t limit 1", GoogleBigQuerySchemaExtractor.addLimit("select a from t"))
    assertEquals("select a from t limit 1", GoogleBigQuerySchemaExtractor.addLimit(" select a from t;; "))
    assertEquals("select a from t LIMIT 5", GoogleBigQuerySchemaExtractor.addLimit("select a from t LIMIT 5"))
  }
}
