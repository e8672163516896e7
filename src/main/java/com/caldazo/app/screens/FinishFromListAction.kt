package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ActiveQwestViewModel

/**
 * Same forwarding as FinishFromPromptAction; every invoke goes straight to the view model.
 */
class FinishFromListAction(private val viewModel: ActiveQwestViewModel) : Function0<Unit> {
   override fun invoke() = viewModel.finishOpenCollection()
}
