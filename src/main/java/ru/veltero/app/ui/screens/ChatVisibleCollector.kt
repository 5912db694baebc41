/*
 * Forwards each non-null id emitted by a flow to AppModel.markChatVisible, skipping nulls.
 */
package ru.veltero.app.ui.screens

import kotlinx.coroutines.flow.FlowCollector
import ru.veltero.app.AppModel

private class ChatVisibleCollector(private val model:AppModel):FlowCollector<Long?>{
    override suspend fun emit(value: Long?) {
        if(value!=null) model.markChatVisible(value)
    }
}
