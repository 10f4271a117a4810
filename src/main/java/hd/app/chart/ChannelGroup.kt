/*
 * A group, keyed by id and titled, holds ordered parts; each part's composable content defaults to
 * null.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

internal data class ChannelGroup(val id: String, val title: String, val parts: List<ChannelPart>)

internal data class ChannelPart(
    val title: String?,
    val note: String,
    val text: String?,
    val content: (@Composable () -> Unit)? = null,
)
