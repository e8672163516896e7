/*
 * Turns a list index into the key of items[index] by applying key.
 */
package com.caldazo.app.screens

class ReviewKeyAt(
  private val key: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
