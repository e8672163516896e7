package com.caldazo.app.screens

import com.caldazo.app.viewmodel.QwestBuilderViewModel

/**
 * The bound reference viewModel::loadQwests, as a plain function object.
 */
internal class LoadQwestsReference(
  private val receiver: Any,
) : () -> Unit {
  /**
   * The cast fails unless the receiver is a QwestBuilderViewModel.
   */
  override fun invoke() {
    (receiver as QwestBuilderViewModel).loadQwests()
  }
}
