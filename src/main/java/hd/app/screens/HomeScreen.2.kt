package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Engine
import hd.app.data.Purchases
import hd.app.data.SavedChart

/*
 * The home screen: the home map or the empty space, under a top bar with a
 * menu or back button and the title.
 */
@Composable
fun HomeScreen(
    chart: SavedChart?,
    close: SavedChart?,
    full: Boolean,
    // Id of the open map branch, if any.
    branchId: String?,
    onOpened: (String?) -> Unit,
    emptyState: Boolean,
    onMenu: () -> Unit,
    onNew: () -> Unit,
    onChart: () -> Unit,
    onSection: (HomeSection) -> Unit,
    onOffer: (HomeOffer) -> Unit,
    hidden: () -> Boolean = { false },
    zoom: Float? = null,
    onPill: (HomeTarget) -> Unit,
) {
    // Keyed on the id only, so a chart whose moment changes but keeps its id keeps the old engine
    // chart.
    val engineChart = remember(chart?.id) { chart?.let { Engine.chart(it.moment.instant) } }
    val closeName = close?.name
    // With full access and no close selected, the branches let the user choose one.
    val choosesClose = full && close == null
    // Keyed on the close name, not the whole close, so other changes to the close do not rebuild
    // the branches.
    val branches = remember(engineChart, closeName, choosesClose) {
        engineChart?.let { homeBranches(it, closeName, choosesClose) }
    }.orEmpty()
    // Null when no branch is open or when branchId matches no branch; the top bar then shows the
    // menu.
    val title = branches.firstOrNull { it.id == branchId }?.title

    // hidden is read inside the layer block, so a change redraws without recomposing.
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (hidden()) 0f else 1f }.background(HomeInk.Back)) {
        // A chart that yields no branches also falls back to the empty space.
        if (chart != null && branches.isNotEmpty()) {
            HomeMap(
                branches = branches,
                open = { branch, pill -> open(full, close, branch, pill) },
                pairwise = choosesClose,
                opened = branchId,
                onOpened = onOpened,
                idle = emptyState,
                onFoundation = onChart,
                onSection = onSection,
                initialZoom = zoom,
                // A branch with a pill that does not open offers a way to open it.
                offerFor = { branch ->
                    when {
                        branch.pills.isEmpty() -> null
                        // No offer when every pill already opens under the current access and
                        // close.
                        branch.pills.all { open(full, close, branch, it) } -> null
                        // With full access, a pill that does not open needs a close chosen, so the
                        // offer is CLOSE.
                        full -> HomeOffer.CLOSE
                        Purchases.live != null -> HomeOffer.PURCHASES
                        else -> HomeOffer.SUBSCRIBE
                    }
                },
                onOffer = onOffer,
                onPill = onPill,
            )
        } else {
            EmptySpace(emptyState, onNew)
        }

        // Top bar: back when a branch is open, menu otherwise.
        Box(
            Modifier.fillMaxWidth().height(48.dp),
        ) {
            // The same title test picks both the icon and the action, so back always clears the
            // open branch.
            IconButton(onClick = { if (title != null) onOpened(null) else onMenu() }, modifier = Modifier.align(Alignment.CenterStart)) {
                if (title != null) {
                    Icon(Icons.Filled.ChevronLeft, "Назад", tint = HomeInk.Text)
                } else {
                    Icon(Icons.Filled.Menu, "Меню", tint = HomeInk.Text)
                }
            }
            Text(
                // Centered and padded past the button; a long title is cut with an ellipsis.
                text = title ?: "My Design",
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
                color = HomeInk.Text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
