package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import hd.app.data.Account
import hd.app.data.SavedChart
import hd.app.theme.Sizes

private const val BOUGHT_SHOWN = 4
private const val CODE_LENGTH = 6
private const val RESEND_SECONDS = 60
private const val SUPPORT = "support@app.example"
val PROVIDER_TITLES = mapOf("yandex" to "Яндекс ID", "vk" to "VK ID", "mail" to "Mail")
private val PROVIDER_COLORS = mapOf("yandex" to Color(0xFF000000L), "vk" to Color(0xFF0077FFL))

/**
 * Экран «Учётная запись»: форма входа, если сессии нет, иначе блок аккаунта.
 * [onPolicy] передаётся в форму входа, [onSignOut] — в блок аккаунта.
 */
@Composable
fun AccountScreen(
    charts: List<SavedChart>,
    onMenu: () -> Unit,
    onPolicy: () -> Unit,
    onSignOut: () -> Unit = {},
) {
    // Read once, so the top bar title and the body below always agree on whether a session exists.
    val session = Account.session
    Column(Modifier.fillMaxSize()) {
        TopBar(if (session == null) "Вход" else "Учётная запись", NavIcon.MENU, onMenu)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(Sizes.screenPadding).padding(bottom = 24.dp),
        ) {
            if (session == null) SignIn(onPolicy) else SignedIn(session.email, charts, onSignOut)
        }
    }
}

/**
 * Unknown provider keys appear as is. Fewer than two titles need no "или": an empty list gives ""
 * and one title stands alone. For ["yandex", "vk", "ok"] the result is "Яндекс ID, VK ID или ok".
 */
private fun orList(providers: List<String>): String {
    val titles = providers.map { PROVIDER_TITLES[it] ?: it }
    return if (titles.size < 2) titles.joinToString()
    else titles.dropLast(1).joinToString(", ") + " или " + titles.last()
}

/**
 * Any code other than these two, including an empty one, gets the generic retry message.
 */
private fun returnError(code: String): String = when (code) {
    "cancelled" -> "Вход отменён"
    "expired" -> "Ссылка устарела — нажмите кнопку входа ещё раз"
    else -> "Не получилось войти. Попробуйте ещё раз"
}
