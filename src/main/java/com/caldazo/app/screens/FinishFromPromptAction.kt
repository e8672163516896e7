/*
 * Wraps the view model's finishOpenCollection call as a no-argument callback.
 */
package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ActiveQwestViewModel

class FinishFromPromptAction(private val viewModel: ActiveQwestViewModel) : Function0<Unit> {
   override fun invoke() = viewModel.finishOpenCollection()
}
