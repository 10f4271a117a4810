/*
 * Supplies server texts to Compose screens, either as a whole subject map or as one keyed text.
 * rememberSubject reads from TextStore when it is active and otherwise uses legacySubject, which
 * keeps a remembered map seeded from Server's cache and refreshed in the background. ServerText
 * shows a cached text, fetches a newer one on IO, and falls back to a muted default. KeyRecorder,
 * when on, records the keys the UI asks for.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.Purchases
import hd.app.data.Server
import hd.app.data.TextStore
import hd.app.theme.Palette

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberSubject(subject: String): Map<String, String> {
    if (!TextStore.active) return legacySubject(subject)
    val unlocked = Account.unlocked
    val purchaseId = Purchases.purchaseFor(Purchases.shown)?.id
    LaunchedEffect(subject) { withContext(Dispatchers.IO) { TextStore.ensure(subject) } }
    val base = TextStore.texts(subject, unlocked)
    // When locked or not yet ready, the plain map is returned, so missing keys are not requested
    // from the store.
    if (!unlocked || !TextStore.ready(subject)) return base
    // Keys that are looked up but missing are requested from the store.
    return object : Map<String, String> by base {
        override fun get(key: String): String? = base[key].also { if (it == null) TextStore.want(subject, key, purchaseId) }
        override fun containsKey(key: String): Boolean = base.containsKey(key).also { if (!it) TextStore.want(subject, key, purchaseId) }
    }
}

@Composable
private fun legacySubject(subject: String): Map<String, String> {
    val unlocked = Account.unlocked
    val purchaseId = Purchases.purchaseFor(Purchases.shown)?.id
    val map = remember(subject, unlocked) { mutableStateOf(Server.cachedSubject(subject, unlocked) ?: emptyMap<String, String>()) }
    LaunchedEffect(subject, unlocked, purchaseId) {
        // Skips the network when the server is fresh and this subject is already stored for the
        // current unlock state; the cached map stays in use.
        if (Server.fresh && Server.stored(subject, unlocked)) return@LaunchedEffect
        val got = withContext(Dispatchers.IO) { Server.fetchSubject(subject, unlocked, purchaseId) }
        // A null result keeps the previous map, whether cached or empty.
        if (got != null) map.value = got
    }
    return if (KeyRecorder.on) KeyRecorder.Recording(subject, map.value) else map.value
}

@Composable
fun ServerText(key: String, fallback: String? = null) {
    // Notes the key under its first word, so "intro title" is grouped under "intro".
    if (KeyRecorder.on) KeyRecorder.note(key.substringBefore(' '), key)
    val text = remember(key) { mutableStateOf(Server.cached(key)) }
    val usedKey = remember(key) { mutableStateOf(Server.usedKey(key)) }
    LaunchedEffect(key) {
        val fetched = withContext(Dispatchers.IO) { Server.fetch(key) }
        if (fetched != null) {
            text.value = fetched
            usedKey.value = Server.usedKey(key)
        }
    }
    // With neither a fetched text nor a fallback, nothing is drawn.
    val shown = text.value ?: fallback ?: return
    // The muted colour shows that the fallback is displayed.
    val color = if (text.value != null) Palette.text else Palette.textMuted
    Column(Modifier.padding(top = 10.dp)) {
        Markup(shown, color)
        // The label appears only when the server answered with a key other than the one requested.
        val fallbackKey = usedKey.value.takeIf { it != null && it != key }
        if (fallbackKey != null) {
            Text(
                "общий текст: $fallbackKey",
                modifier = Modifier.padding(top = 4.dp),
                color = Palette.textMuted,
                fontSize = 11.sp,
            )
        }
    }
}
