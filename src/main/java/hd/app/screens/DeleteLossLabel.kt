/*
 * Draws the confirmation label and picks its wording from a single flag.
 */
package hd.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import hd.app.theme.Palette

/** Заголовок кнопки подтверждения удаления. */
@Composable
internal fun RowScope.DeleteLossLabel(loss: DeleteLoss) {
    // Only loss.purchases decides the text, and the color never changes.
    Text(
        if (loss.purchases) "Удалить вместе с покупками" else "Удалить",
        color = Palette.design_0d7
    )
}
