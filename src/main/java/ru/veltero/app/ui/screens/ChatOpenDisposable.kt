/*
 * Clears PushRoute.chatOpen when the DisposableEffect returning it leaves composition or restarts.
 */
package ru.veltero.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import ru.veltero.app.PushRoute

class ChatOpenDisposable:DisposableEffectResult{
    override fun dispose() {
        PushRoute.chatOpen = false
    }
}
