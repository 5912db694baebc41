/*
 * Builds the app's support area in Compose: a hub screen with a hero card, a chat button and an
 * FAQ list, an FAQ answer sheet body, and the support chat screen. Every composable reads its
 * state from AppModel. Texts are looked up by key; a missing key shows the key itself.
 * Tapping an FAQ row assigns m.faq, and the sheet's close button sets it back to null. The chat
 * screen lays out its list as a date header, a greeting, chips on an empty thread, the messages
 * keyed by id and a bottom spacer; its scroll logic depends on that order.
 */
package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.FaqItem
import ru.veltero.app.PushRoute
import ru.veltero.app.localHHmm
import ru.veltero.app.core.ChatMessage
import ru.veltero.app.ui.BtnKind
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.AppBar
import ru.veltero.app.ui.Btn
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.ScreenTitle
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Spinner
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.cssShadow
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.CloseRound
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/** Icon by the stable per-FAQ [name] key.
 *  Unknown key → neutral info mark, never a crash. */
fun faqIcon(name: String): ImageVector = when (name) {
    "device" -> Ic.device
    "signal" -> Ic.signal
    "power" -> Ic.power
    "shield" -> Ic.shield
    "plug" -> Ic.plug
    "card" -> Ic.card
    "bank" -> Ic.bank
    "gauge" -> Ic.gauge
    "cancel" -> Ic.cancel
    "gift" -> Ic.gift
    "globe" -> Ic.globe
    "swap" -> Ic.swap
    "warn" -> Ic.warn
    "chat" -> Ic.chat
    else -> Ic.info
}

/** Support hub: hero + chat CTA with an unread dot, an online status under the
 *  button, then the FAQ. */
@Composable
fun SupportScreen(m: AppModel) {
    val c = Veltero.colors
    val tx = m.texts
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        ScreenTitle(tx["support.title"])

        // Hero: accent wash fading into the surface, soft-shadowed; accent-gradient
        // support icon tile; centered copy; CTA + online status.
        val heroShape = RoundedCornerShape(24.dp)
        Column(
            Modifier.fillMaxWidth().shadow1(heroShape).clip(heroShape)
                .drawBehind {
                    // The gradient runs from accentSoft at the top to surface at 70% of the card's
                    // height and stays surface below that. The drawBehind sits after clip, so the
                    // wash follows the rounded corners.
                    drawRect(
                        Brush.verticalGradient(
                            0f to c.accentSoft, 0.7f to c.surface,
                        ),
                    )
                }
                .padding(start = 20.dp, end = 20.dp, top = 28.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Accent-gradient tile with a soft shadow (shadowInk @0.28, 0.5 in dark theme).
            val tileShape = RoundedCornerShape(28.dp)
            Box(
                Modifier
                    .size(84.dp)
                    .cssShadow(
                        tileShape, c.shadowInk.copy(alpha = if (c.isDark) 0.5f else 0.28f),
                        blur = 28.dp, dy = 10.dp,
                    )
                    .clip(tileShape).drawBehind { drawRect(c.accentGradient(size.width, size.height)) },
                Alignment.Center,
            ) { Icon(Ic.support, color = c.onAccent, size = 40.dp) }
            VSpace(16.dp)
            OneLine(tx["support.heroTitle"], T.heroTitle, c.text, align = TextAlign.Center)
            VSpace(8.dp)
            Txt(tx["support.heroDesc"], T.onest(14, lineHeight = 1.5f), c.muted, align = TextAlign.Center)
            VSpace(20.dp)
            // CTA + a red unread dot at its top-right (supportUnread).
            Box(contentAlignment = Alignment.TopStart) {
                // The same openChat call is used by the FAQ sheet's "not helped" button, so both
                // entry points reach the chat the same way.
                Btn(tx["support.cta"], BtnKind.Primary, icon = Ic.chat) { m.openChat() }
                // A null main counts as zero unread, so the dot appears only when main is present
                // and supportUnread is at least 1.
                if ((m.main?.supportUnread ?: 0) > 0) {
                    Box(
                        Modifier.align(Alignment.TopEnd).size(12.dp).clip(CircleShape)
                            .background(c.danger).border(2.dp, c.surface, CircleShape),
                    )
                }
            }
            VSpace(14.dp)
            Row(
                Modifier, verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(c.success))
                Txt(tx["support.online"], T.onest(13), c.success)
            }
        }

        SectionLabel(tx["support.faqLabel"])
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are emitted in tx.faq order. A tap stores the item itself in m.faq, and
            // FaqSheetContent later receives it as item.
            tx.getFaq().forEach { f -> FaqRow(f) { m.faq = f } }
        }
        VSpace(TabBarClearance)
    }
}

/** One FAQ row: an accent-soft icon tile, the question, and a chevron; a tap runs [onClick]. */
@Composable
private fun FaqRow(f: FaqItem, onClick: () -> Unit) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).clip(shape).background(c.surface)
            .press(pressScale = 0.99f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        FaqIcon(f.icon)
        // weight(1f) gives the question all width left after the tile and the chevron, so long
        // questions wrap while the chevron stays at the row's end.
        Txt(f.q, T.body, c.text, Modifier.weight(1f))
        Icon(Ic.chev, color = c.muted, size = 24.dp)
    }
}

/** 36dp accent-soft icon tile holding the [name]-keyed 20dp glyph (faqIcon). */
@Composable
fun FaqIcon(name: String) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(12.dp)
    Box(Modifier.size(36.dp).clip(shape).background(c.accentSoft), Alignment.Center) {
        // faqIcon falls back to Ic.info for any unrecognised key, so a new FAQ icon name still
        // renders.
        Icon(faqIcon(name), color = c.accentInk, size = 20.dp)
    }
}

/** FAQ answer sheet body: icon tile + question + close, numbered wrapping steps,
 *  and a CTA that opens the chat. */
@Composable
fun ColumnScope.FaqSheetContent(model: AppModel, item: FaqItem) {
    val c = Veltero.colors
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 14.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FaqIcon(item.icon)
        Txt(item.q, T.exo(20, lineHeight = 1.3f), c.text, Modifier.weight(1f))
        // Clearing model.faq is the sheet's only dismissal shown here; it undoes the assignment
        // made by an FAQ row tap.
        CloseRound { model.faq = null }
    }
    // weight(1f, fill = false) lets the steps take at most the space the sheet leaves and scroll
    // beyond it, without stretching short answers to fill the sheet.
    Column(
        Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 32.dp),
    ) {
        // Steps are numbered from the zero-based index plus one, so the first step reads "1.".
        item.steps.forEachIndexed { i, s ->
            // Step number, then the step text taking the rest of the row.
            Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.Top) {
                // The 22dp minimum width gives short numbers such as "1." and "9." the same slot,
                // so the step texts begin at the same x position.
                Txt("${i + 1}.", T.onest(16, lineHeight = 1.6f), c.text, Modifier.widthIn(min = 22.dp))
                Txt(s, T.onest(16, lineHeight = 1.6f), c.text, Modifier.weight(1f))
            }
        }
        VSpace(12.dp)
        Btn(
            model.texts["support.faqNotHelped"],
            kind = BtnKind.Tonal, modifier = Modifier.fillMaxWidth(), icon = Ic.chat,
        ) { model.openChat() }
    }
}

/** Support chat over the shared thread m.chat: app bar, the message list (with a
 *  local greeting and quick-reply chips on an empty thread) and a composer row.
 *  Sending goes through m.sendMessage. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(m: AppModel) {
    val c = Veltero.colors
    val tx = m.texts
    var text by remember { mutableStateOf("") }
    val supportChat = m.chat
    // Marks the chat as open for PushRoute while this screen is shown.
    DisposableEffect(Unit) {
        // DisposableEffect(Unit) runs once when the screen enters composition. The flag is true
        // for exactly as long as ChatScreen is shown and is reset on dispose, including on back
        // navigation.
        PushRoute.chatOpen = true
        onDispose { PushRoute.chatOpen = false }
    }
    Column(Modifier.fillMaxSize()) {
        AppBar(tx["support.chatTitle"], { m.back() }, tx["support.chatSub"])

        // One send path for the field, the button and the keyboard Send action.
        val send = { if (m.sendMessage(text)) text = "" }

        // While loading, neither the list state nor the scroll effects exist. They are created on
        // the first composition after chatLoaded turns true, so chatOpeningIndex is read at that
        // moment.
        if (!m.chatLoaded) {
            // Until the history has loaded: a centered spinner instead of the list.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { Spinner(c.muted, 18.dp) }
        } else {
        // The index is only an initial first-visible item. rememberLazyListState ignores later
        // changes to m.chatOpeningIndex for as long as this state is remembered.
        val listState = rememberLazyListState(m.chatOpeningIndex)
        // Reports the highest visible message id (keys are the message ids).
        LaunchedEffect(listState) {
            snapshotFlow {
                // Only message items carry String keys. The header, greeting, chip and spacer
                // items use default keys and are dropped by the cast, as are ids that do not parse
                // as Long. For example, visible keys "41", "42" and "43" report 43; with no
                // numeric message visible, null is reported.
                listState.layoutInfo.visibleItemsInfo.mapNotNull { (it.key as? String)?.toLongOrNull() }.maxOrNull()
            }.collect { maxKey -> m.cacheSupportChatEndAnchor(maxKey) }
        }
        // The tail is the newest message in the shared thread, or null when the thread is empty.
        val tail = supportChat.lastOrNull()
        // On first composition previousTail already equals the current tail, so opening the chat
        // does not trigger an automatic scroll.
        var previousTail by remember { mutableStateOf(tail?.id) }
        // Follow a new tail: own messages always, others only if the previous tail was visible.
        LaunchedEffect(tail?.id) {
            // "Near bottom" means the item keyed by the previous tail id is still laid out on
            // screen. It is measured before the scroll, so a reader scrolled up into history is
            // not pulled down by incoming replies.
            val nearBottom = listState.layoutInfo.visibleItemsInfo.any { it.key == previousTail }
            // The effect scrolls only when the tail id has actually changed. The user's own
            // message always scrolls; someone else's scrolls only if the reader was already at the
            // end.
            if (tail != null && previousTail != tail.id && (tail.mine || nearBottom)) {
                // With three messages the items are header 0, greeting 1, messages 2 to 4 and
                // spacer 5, so size + 2 = 5 lands on the spacer. A non-null tail means the thread
                // is non-empty, so the chips are absent and the spacer exists.
                listState.scrollToItem(supportChat.size + 2)
            }
            // Stored after the check, so the next tail change compares against this one.
            previousTail = tail?.id
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Index 0 of the list; the greeting is always index 1, and the size + 2 offset above
            // counts both items.
            item {
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), Alignment.Center) {
                    Txt(tx["support.today"], T.onest(12), c.muted)
                }
            }
            // Local manager greeting, always first.
            item { Bubble(ChatMessage(id = "hello", mine = false, text = tx["support.chatHello"], at = 0L)) }
            // A fresh thread shows the quick-reply chips.
            if (supportChat.isEmpty()) {
                item {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A chip sends its label directly, bypassing the text field, so any draft
                        // in the field stays. The chips disappear once m.chat becomes non-empty.
                        tx.getQuickReplies().forEach { q -> Chip(q) { m.sendMessage(q) } }
                    }
                }
            }
            // Keys are the message ids. LazyColumn throws on duplicate keys, so ids must be unique
            // within m.chat. The same keys feed the visibility checks in both effects.
            itemsIndexed(supportChat, key = { _, msg -> msg.id }) { _, msg -> Bubble(msg) }
            // Bottom anchor that scrollToItem(chat.size + 2) targets.
            if (supportChat.isNotEmpty()) {
                // A 1dp spacer is added only for a non-empty thread, matching the only case in
                // which the tail effect scrolls to it.
                item { Spacer(Modifier.height(1.dp)) }
            }
        }
        }
        // Composer row with a 1dp top divider.
        Row(
            Modifier.fillMaxWidth()
                .drawBehind { drawRect(c.border, size = Size(size.width, 1.dp.toPx())) }
                .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Field: rounded surface pill at 48dp, muted placeholder.
            Box(
                Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(24.dp)).background(c.surface).padding(horizontal = 16.dp, vertical = 12.dp),
                Alignment.CenterStart,
            ) {
                // The placeholder is drawn in the same Box beneath the field and only while text
                // is empty, so it vanishes on the first typed character.
                if (text.isEmpty()) Txt(tx["support.chatPlaceholder"], T.onest(16), c.muted)
                // On a hardware key-down of Enter without Shift, send runs and the event is
                // consumed, so no newline is inserted. Shift+Enter reaches the field and adds a
                // line, up to five visible lines. Every path clears the field only when
                // sendMessage returns true, so a rejected message keeps its text.
                BasicTextField(
                    value = text, onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown
                            && e.key == Key.Enter && !e.isShiftPressed
                        ) { send(); true } else false
                    },
                    textStyle = T.onest(16, lineHeight = 1.4f).copy(color = c.text),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    maxLines = 5,
                    cursorBrush = SolidColor(c.text),
                )
            }
            // Send: 48dp accent-gradient round.
            Box(
                Modifier.size(48.dp).clip(CircleShape).drawBehind { drawRect(c.accentGradient(size.width, size.height)) }
                    .press(enabled = !m.chatSending) { send() },
                Alignment.Center,
            ) {
                // While a send is in flight it shows a spinner and is inert.
                if (m.chatSending) Spinner(c.onAccent, 18.dp) else Icon(Ic.send, color = c.onAccent, size = 24.dp)
            }
        }
    }
}

/** Marks the highest message id seen in the list as read; null (no message visible) marks nothing. */
private fun AppModel.cacheSupportChatEndAnchor(maxKey: Long?) {
    if (maxKey != null) markChatVisible(maxKey)
}

/** Pill quick-reply chip: transparent fill, 1.5dp accent border, rounded-full,
 *  36dp tall, medium accent-ink label. */
@Composable
private fun Chip(s: String, onClick: () -> Unit) {
    val c = Veltero.colors
    // RoundedCornerShape(50) is 50 percent corners, so on the 36dp-tall chip each corner radius is
    // 18dp and the ends are fully round.
    val pill = RoundedCornerShape(50)
    Box(
        Modifier.height(36.dp).clip(pill).border(1.5.dp, c.accent, pill)
            .press(shape = pill, onClick = onClick).padding(horizontal = 14.dp),
        Alignment.Center,
    ) { OneLine(s, T.onest(14, FontWeight.Medium), c.accentInk) }
}

/** A chat bubble: mine = accent gradient + onAccent with a tighter bottom-end corner,
 *  theirs = surface with a tighter bottom-start corner, both at most 80% wide. */
@Composable
fun Bubble(msg: ChatMessage) {
    val c = Veltero.colors
    val mine = msg.mine
    // Both shapes use 18dp corners except a 6dp corner on the side the bubble is aligned to:
    // bottom-end for own messages, bottom-start for others.
    val shape = if (mine) RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 6.dp, bottomStart = 18.dp) else RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 6.dp)
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // Cap at 80% of the available width.
        val bubbleMax = maxWidth * 0.8f
        // The cap is 80% of the row's available width. For example, 328dp of width inside the 16dp
        // list padding gives a 262.4dp maximum. Shorter texts wrap to their own width.
        val bubble = Modifier.widthIn(max = bubbleMax).clip(shape)
        val bubbleBase = if (mine) bubble.drawBehind { drawRect(c.accentGradient(size.width, size.height)) } else bubble.background(c.surface)
        // End alignment places the timestamp at the bubble's trailing edge under the text for both
        // senders.
        Column(bubbleBase.padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.End) {
            val ink = if (mine) c.onAccent else c.text
            Txt(msg.text, T.onest(16, lineHeight = 1.45f), ink)
            // Only a positive at value shows a time. The local greeting is built with at = 0L, so
            // it never shows one.
            if (msg.at > 0) Txt(localHHmm(msg.at), T.onest(11), ink.copy(alpha = 0.6f), Modifier.padding(top = 4.dp))
        }
    }
}
