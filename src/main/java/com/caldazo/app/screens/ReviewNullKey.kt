package com.caldazo.app.screens

/**
 * Key function that discards its argument and returns null for every value.
 */
object ReviewNullKey : Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = null
}
