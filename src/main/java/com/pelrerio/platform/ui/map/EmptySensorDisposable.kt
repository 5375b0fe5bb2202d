/*
 * Disposal result whose dispose does nothing, for effects with nothing to release.
 */
package com.pelrerio.platform.ui.map

import androidx.compose.runtime.DisposableEffectResult

class EmptySensorDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
