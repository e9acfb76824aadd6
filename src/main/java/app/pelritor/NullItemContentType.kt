/*
 * Gives every item the same null content type.
 */
package app.pelritor

private val NullItemContentType: (Any?) -> Any? = { null }
