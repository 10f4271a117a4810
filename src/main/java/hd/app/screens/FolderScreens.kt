/*
 * Two Compose screens for folders: a reorderable folder list and a name editor. The list copies
 * the incoming folders into a local state list. Dragging a row's handle moves it one slot each
 * time the drag passes half a row, and the gesture's end or cancel passes the new order out
 * through onChange. A single menuId decides which row shows its action strip, and the add button
 * checks the folder count against Folder.MAX first. The name screen holds the edited text, focuses
 * its field on entry and hands the trimmed name to onDone.
 */
package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import hd.app.data.Folder
import hd.app.theme.Palette
import hd.app.theme.Sizes
import kotlin.math.roundToInt

/**
 * Height of one folder row, without its divider.
 */
private val ROW = 52.dp

/**
 * Список папок. Строку можно перетащить за ручку: поднятая строка получает
 * тень и zIndex, позиция пересчитывается по ходу жеста. По окончании жеста
 * новый порядок отдаётся в onChange. Кнопка «Новая папка» при 20 папках
 * показывает диалог вместо создания.
 */
@Composable
fun FoldersScreen(
    folders: List<Folder>,
    onMenu: () -> Unit,
    onChange: (List<Folder>) -> Unit,
    onDelete: (Folder) -> Unit,
    onAdd: () -> Unit,
    onRename: (Folder) -> Unit,
) {
    // Keyed on a copy of the incoming list, so the local order is rebuilt only when the caller
    // passes a list with different contents. Until then, drag reorders live only in this state
    // list.
    val order = remember(folders.toList()) { folders.toMutableStateList() }
    // Id of the folder being dragged, or null when no drag is in progress.
    var dragging by remember { mutableStateOf<String?>(null) }
    // Vertical pixel distance of the dragged row from its current slot; it is reset to zero at
    // drag start and drag end.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Only one id is held, so opening one row's strip closes any other row's strip.
    var menuId by remember { mutableStateOf<String?>(null) }
    var showLimitDialog by remember { mutableStateOf(false) }

    // One row step in pixels: the row plus the 1.dp default divider below it. At density 2 this is
    // (52 + 1) * 2 = 106px.
    val rowPx = with(LocalDensity.current) { (ROW + 1.dp).toPx() }

    Column(Modifier.fillMaxSize()) {
        TopBar("Мои папки", NavIcon.MENU, onMenu)
        Box(Modifier.fillMaxSize()) {
            // The empty-state text sits in the same Box as the list, which has no rows in this
            // case, so only the message shows.
            if (order.isEmpty()) {
                Text(
                    "Папок пока нет. Кнопка внизу заводит новую.",
                    modifier = Modifier.align(Alignment.Center),
                    color = Palette.textMuted
                )
            }
            // The bottom padding extends the scroll range so the last rows can scroll clear of the
            // bottom actions drawn over this column.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 80.dp)) {
                order.forEach { folder ->
                    key(folder.id) {
                        // This is recomputed on each recomposition, so only the row whose id
                        // matches dragging gets the lifted styling.
                        val isDragging = dragging == folder.id
                        val elevation = if (isDragging) 4.dp else 0.dp
                        // zIndex draws the dragged row above its neighbours, and the offset lambda
                        // shifts it by dragOffset without moving the other rows.
                        Box(
                            Modifier
                                .zIndex(if (isDragging) 1f else 0f)
                                .offset { IntOffset(0, if (isDragging) dragOffset.roundToInt() else 0) }
                                .then(if (isDragging) Modifier.shadow(elevation) else Modifier)
                                .background(Palette.background)
                        ) {
                            Column {
                                Row(
                                    Modifier.fillMaxWidth().height(ROW),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Only this 48.dp handle starts a drag; taps elsewhere on the
                                    // row reach the name and the menu button instead.
                                    Box(
                                        Modifier.size(48.dp)
                                            .pointerInput(folder.id, order) {
                                                // The gesture is keyed on the folder id and the local
                                                // list, so moving the row does not restart it. The index is
                                                // looked up again on every drag event because the
                                                // row's position keeps changing.
                                                detectDragGestures(
                                                    onDragStart = { dragging = folder.id; dragOffset = 0f },
                                                    onDragEnd = { dragging = null; dragOffset = 0f; onChange(order.toList()) },
                                                    onDragCancel = { dragging = null; dragOffset = 0f; onChange(order.toList()) },
                                                    onDrag = { change, dragAmount ->
                                                        change.consume()
                                                        dragOffset += dragAmount.y
                                                        val idx = order.indexOfFirst { it.id == folder.id }
                                                        if (dragOffset > rowPx / 2 && idx < order.lastIndex) {
                                                            // Past half a row downward, the folder swaps with
                                                            // the next one, and a full row step is taken off the
                                                            // offset so the row stays under the finger. With
                                                            // rowPx 106, an offset of 60 becomes -46 at index
                                                            // idx + 1.
                                                            order.add(idx + 1, order.removeAt(idx)); dragOffset -= rowPx
                                                        } else if (dragOffset < -rowPx / 2 && idx > 0) {
                                                            // Mirror case for upward drags: the folder swaps
                                                            // with the previous one, and a row step is added
                                                            // back to the offset.
                                                            order.add(idx - 1, order.removeAt(idx)); dragOffset += rowPx
                                                        }
                                                    }
                                                )
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(Icons.Default.DragHandle, contentDescription = "Перетащить", tint = Palette.textMuted)
                                    }
                                    // Tapping the name also calls onRename, the same as the
                                    // strip's edit action.
                                    Text(
                                        folder.name,
                                        modifier = Modifier.weight(1f).clickable { onRename(folder) }.padding(vertical = 12.dp),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // Opening the menu only records the folder id; the strip below
                                    // reads it.
                                    IconButton(onClick = { menuId = folder.id }) {
                                        Icon(Icons.Default.MoreVert, contentDescription = "Действия")
                                    }
                                }
                                // The start inset of 48.dp matches the handle's width, so the
                                // divider begins under the name.
                                HorizontalDivider(Modifier.padding(start = 48.dp), color = Palette.outline)
                            }
                            // The strip is laid over the whole row through matchParentSize. Its
                            // close action clears menuId, and edit and delete forward this row's
                            // folder.
                            RowStrip(
                                visible = menuId == folder.id,
                                name = folder.name,
                                edit = "Переименовать",
                                ask = "Удалить папку?",
                                hint = "карты останутся без папки",
                                onEdit = { onRename(folder) },
                                onDelete = { onDelete(folder) },
                                onClose = { menuId = null },
                                modifier = Modifier.matchParentSize()
                            )
                        }
                    }
                }
            }
            BottomActions(Modifier.align(Alignment.BottomCenter)) {
                BottomAction("Новая папка", Icons.Default.CreateNewFolder) {
                    // The limit is checked against the local order. At Folder.MAX or more folders
                    // the dialog opens and onAdd is not called.
                    if (order.size >= Folder.MAX) showLimitDialog = true else onAdd()
                }
            }
        }
    }

    // The dialog is composed outside the list's layout. Both dismissing it and its button clear
    // the flag.
    if (showLimitDialog) {
        AlertDialog(
            onDismissRequest = { showLimitDialog = false },
            confirmButton = { TextButton(onClick = { showLimitDialog = false }) { Text("Понял") } },
            title = { Text("Лимит исчерпан") },
            text = { Text("Не больше 20 папок. Удалите лишнюю, чтобы завести новую.") }
        )
    }
}

/** Добавление/переименование папки. Имя — не длиннее 20 символов. */
@Composable
fun FolderNameScreen(folder: Folder?, onDone: (String) -> Unit) {
    // The field starts with the folder's name when renaming, or empty when folder is null.
    // remember has no key, so a later change to folder does not reset the text.
    var text by remember { mutableStateOf(folder?.name ?: "") }
    val requester = remember { FocusRequester() }
    // The Unit key makes this run once, when the screen enters composition, so focus is requested
    // once.
    LaunchedEffect(Unit) { requester.requestFocus() }
    Column(Modifier.fillMaxSize().padding(Sizes.screenPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An edit that would make the text longer than 20 is dropped whole. A paste that would
        // give 25 characters leaves the previous text unchanged.
        OutlinedTextField(
            value = text,
            onValueChange = { if (it.length <= 20) text = it },
            modifier = Modifier.fillMaxWidth().focusRequester(requester),
            label = { Text("Имя папки") },
            supportingText = { Text("${text.length} / 20", color = Palette.textMuted) },
            singleLine = true
        )
        // The button is enabled only for non-blank text, and the name is trimmed before onDone.
        // For example, "  Work " arrives as "Work", though the counter above still counted the
        // spaces.
        Button(
            onClick = { onDone(text.trim()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = text.isNotBlank()
        ) { Text("Готово") }
    }
}
