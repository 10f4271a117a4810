/*
 * Puts a single-line search field under a top bar that has a menu button.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Верхняя панель вкладки с меню и строкой поиска по картам под ней. */
@Composable
fun SearchTopBar(title: String, onMenu: () -> Unit, query: String, onQuery: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        TopBar(title, NavIcon.MENU, onMenu)
        // The field is controlled: it shows `query`, and each keystroke only goes to `onQuery`, so
        // the caller must store it back.
        OutlinedTextField(
            value = query, onValueChange = onQuery, singleLine = true,
            placeholder = { Text("Поиск по имени или датам") }, leadingIcon = { Text("🔍") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}
