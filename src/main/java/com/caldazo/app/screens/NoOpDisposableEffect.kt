/*
 * Disposable effect result for effects that registered nothing and need no cleanup.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
