/*
 * A content-type function that maps every item, including null, to null.
 */
package it.cyronor.ui

internal val NullContentType: (Any?) -> Any? = { null }
