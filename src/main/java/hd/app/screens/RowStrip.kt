/*
 * Shows an action strip that slides over a row in two stages: first Edit and Delete, then a delete
 * confirmation. The caller's visible flag drives the slide, and the confirm stage lives only
 * inside the shown content.
 */
package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import hd.app.theme.Palette

/** Полоса действий над строкой: Редактировать слева, Удалить справа,
 *  тап по пустому центру закрывает. */
@Composable
fun RowStrip(
    visible: Boolean,
    name: String,
    edit: String,
    ask: String,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
) {
    // The offset lambda returns the full width, so the strip enters from the right edge and leaves
    // the same way.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInHorizontally(tween(220)) { it },
        exit = slideOutHorizontally(tween(180)) { it },
    ) {
        // Remembered inside the animated content, so it is dropped once the exit finishes and each
        // new showing starts unarmed.
        var armed by remember { mutableStateOf(false) }
        // Used with indication = null, so a background tap closes the strip with no press effect.
        val src = remember { MutableInteractionSource() }
        // The close click sits on the Crossfade itself, so a tap not taken by a button closes the
        // strip in either stage.
        Crossfade(
            targetState = armed,
            modifier = Modifier
                .fillMaxSize()
                .background(Palette.centerEmpty)
                .clickable(interactionSource = src, indication = null, onClick = onClose),
            animationSpec = tween(160),
            label = "strip",
        ) { isArmed ->
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hint, or the name when there is none, takes the spare width to the left of
                // the confirm button.
                if (isArmed) {
                    // Подтверждение удаления
                    Text(hint ?: name, color = Palette.text, modifier = Modifier.weight(1f))
                    // Deletes first, then closes.
                    TextButton(onClick = { onDelete(); onClose() }) {
                        Text(ask, color = Palette.text)
                    }
                } else {
                    // Edit does not close the strip; only onEdit is called.
                    TextButton(onClick = onEdit) {
                        Text(edit, color = Palette.text)
                    }
                    Spacer(Modifier.weight(1f))
                    // The first tap only arms the strip, so a delete always takes a second tap.
                    TextButton(onClick = { armed = true }) {
                        Text(ask, color = Palette.text)
                    }
                }
            }
        }
    }
}
