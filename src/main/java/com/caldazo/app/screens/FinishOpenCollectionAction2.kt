package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ActiveQwestViewModel

/**
 * Same forwarding as FinishOpenCollectionAction1; every invoke goes straight to the view model.
 */
class FinishOpenCollectionAction2(private val viewModel: ActiveQwestViewModel) : Function0<Unit> {
   override fun invoke() = viewModel.finishOpenCollection()
}
