package com.caldazo.app.screens

import com.caldazo.app.viewmodel.QwestBuilderViewModel

/**
 * The bound reference viewModel::loadQwests, as a plain function object.
 */
internal class LoadQwestsReference(
  private val receiver: QwestBuilderViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.loadQwests()
  }
}
