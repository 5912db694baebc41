/*
 * Draws the lazy-list item at an index as a Bubble.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.veltero.app.core.ChatMessage

class IndexedItemContent(private val items:List<Any?>){
    @Composable
    operator fun LazyItemScope.invoke(index:Int){
        // The cast throws ClassCastException for elements that are not ChatMessage.
        Bubble(items[index] as ChatMessage)
    }
}
