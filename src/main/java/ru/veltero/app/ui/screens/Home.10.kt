package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.Texts
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// ─── Home ──────────────────────────────────────────────────────────────

@Composable
private fun TransferCodeCard(code: String, texts: Texts, onCopy: () -> Unit) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // shadow1 comes before clip, so clip does not cut it, and press comes before padding, so the
    // padding area also triggers onCopy. A code like "ABCDEFGH" shows as "ABC DEF GH", with a
    // shorter last group.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow1(shape)
            .clip(shape)
            .background(c.surface)
            .press(scale = 1f, onClick = onCopy)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Code shown in groups of three characters
        OneLine(
            code.chunked(3).joinToString(" "),
            T.mono(26).copy(letterSpacing = 6.sp),
            c.text,
            align = TextAlign.Center,
        )
        VSpace(8.dp)
        Txt(texts["home.transferDesc"], T.onest(13, line = 1.4f), c.muted, align = TextAlign.Center)
    }
}

@Composable
fun Notice(title: String, desc: String, icon: ImageVector, tone: Color, onClick: (() -> Unit)? = null) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    // The background is surface tinted 12% toward tone in dark theme and 8% in light. press and
    // the trailing chevron are added only when onClick is given, so a notice without it stays
    // static.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                lerp(c.surface, tone, if (c.isDark) 0.12f else 0.08f),
            )
            .let { if (onClick != null) it.press(scale = 1f, onClick = onClick) else it }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, tone, 24.dp)
        // weight(1f) gives the text the width left after the icons, so long text wraps and the
        // chevron stays at the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Txt(title, T.onest(15, FontWeight.SemiBold), c.text)
            Txt(desc, T.onest(13, line = 1.4f), c.muted)
        }
        if (onClick != null) Icon(Ic.chev, c.muted, 20.dp)
    }
}
