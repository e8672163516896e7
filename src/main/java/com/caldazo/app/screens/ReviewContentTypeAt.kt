/*
 * Resolves a list position to its item's content type by passing items[index] to contentType.
 */
package com.caldazo.app.screens

class ReviewContentTypeAt(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
