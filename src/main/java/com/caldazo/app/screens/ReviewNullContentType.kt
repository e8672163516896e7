package com.caldazo.app.screens

/**
 * Content-type function that ignores its argument and returns null for every value.
 */
object ReviewNullContentType : Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = null
}
