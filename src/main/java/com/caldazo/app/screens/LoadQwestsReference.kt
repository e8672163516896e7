package com.caldazo.app.screens

import com.caldazo.app.viewmodel.QwestBuilderViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadQwestsReference(
  receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    QwestBuilderViewModel::class.java,
    "loadQwests",
    "loadQwests()V",
    0,
  ),
  Function0<Unit> {
  /**
   * The cast fails unless the receiver is a QwestBuilderViewModel.
   */
  override fun invoke() {
    (receiver as QwestBuilderViewModel).loadQwests()
  }
}
