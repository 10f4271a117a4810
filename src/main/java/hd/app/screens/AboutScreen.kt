/*
 * Renders the about screen: a top bar with a menu button over a tabbed pager whose tabs come from
 * the AboutPage entries, with each tab filled with fixed Russian texts. AboutScreen picks each
 * page's body by tab index. AboutProgram and Licenses only emit Section headers and Item
 * title/body pairs, and rely on the caller's scrolling column for layout and spacing. The texts
 * change at runtime only through the optional platform version and the city count, both read
 * during composition.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Cities
import hd.app.theme.Palette
import hd.app.theme.Platform
import hd.app.theme.Sizes

@Composable
fun AboutScreen(onMenu: () -> Unit, page: AboutPage = AboutPage.ABOUT) {
    Column(Modifier.fillMaxSize()) {
        TopBar("О приложении", NavIcon.MENU, onMenu)
        // The tab titles and the initial index both come from AboutPage.entries, so a title, its
        // ordinal and the page index read below all point to the same entry only while every
        // lookup uses this one entries list.
        TabPager(AboutPage.entries.map { it.title }, initialPage = page.ordinal) {
            // Each new AboutPage entry adds a tab and needs its own branch here; each page is one
            // scrolling column, which stacks the texts below.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Sizes.screenPadding)) {
                // it is the index the pager passes for the page being drawn. Indexing entries with
                // it maps back to the same AboutPage whose title labels that tab.
                when (AboutPage.entries[it]) {
                    AboutPage.ABOUT -> AboutProgram()
                    // No policy text exists in the app yet: the tab stays empty.
                    AboutPage.PRIVACY -> {}
                    AboutPage.LICENSES -> Licenses()
                }
            }
        }
    }
}

/**
 * Emits several sibling texts with no container of its own; AboutScreen's page column stacks them.
 */
@Composable
private fun AboutProgram() {
    Text("Приложение считает карту по дате, времени и месту рождения и показывает её целиком: "
            + "бодиграф, ворота, каналы, циклы и погоду дня. Расчёт идёт на самом устройстве и "
            + "работает без интернета.", color = Palette.text, fontSize = 14.sp)
    // version is nullable. When the platform reports none, the whole version line is skipped and
    // nothing takes its place, so the first Section follows the intro text directly.
    Platform.current.version?.let { Text("Версия $it", color = Palette.textMuted, fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp)) }

    // Every Section begins with its own 20 dp spacer, so this first header already sits 20 dp
    // below the intro or version text without extra padding here.
    Section("Что приходит с сервера")
    Item("Тексты",
        "Описания ворот, каналов и центров приходят с сервера и остаются на устройстве: один " +
        "раз загруженное читается без сети.")
    Item("Вход",
        "Входить не обязательно. Учётная запись нужна, чтобы хранить карты на сервере и " +
        "открывать разделы для подписчиков.")

    Section("Авторские права")
    Item("Тексты защищены",
        "Описания ворот, линий, каналов, центров и другие тексты приложения написаны нами и " +
        "охраняются авторским правом (часть четвёртая Гражданского кодекса РФ). " +
        "© Иванов Пётр Андреевич, 2026.")
    Item("Что нельзя",
        "Без письменного разрешения правообладателя тексты нельзя копировать, " +
        "перепечатывать, публиковать на сайтах, в соцсетях и каналах, пересказывать близко " +
        "к тексту, переводить, продавать, использовать в курсах и консультациях, собирать из " +
        "них базы данных — в том числе для обучения нейросетей.")
    Item("Что можно",
        "Цитировать в объёме, оправданном целью, с указанием источника: My Design, " +
        "app.example (статья 1274 ГК РФ).")
    Item("Код и тексты — не одно и то же",
        "Программа и тексты — два разных произведения. Тексты приходят с сервера и в " +
        "приложение не встроены; и то и другое принадлежит проекту.")

    Section("Исходный код")
    Item("Закрыт",
        "Приложение — закрытая программа, все права защищены. Расчёт целиком свой: таблицы " +
        "эфемерид построены из открытых данных NASA и IERS, сторонние библиотеки — " +
        "только с разрешительными лицензиями, они перечислены на вкладке «Лицензии».")

    Section("Оговорка")
    Item("Мы сами по себе",
        "Приложение создано независимо и не связано с Jovian Archive Media Pte. Ltd. " +
        "Оно не является официальным источником системы и не использует её знаки, логотипы " +
        "и оформление.")
}

/**
 * Like AboutProgram, this has no container of its own; AboutScreen's page column stacks its children.
 */
@Composable
private fun Licenses() {
    // No intro precedes this Section, so its spacer leaves a 20 dp gap at the very top of the
    // licenses page.
    Section("Расчёт")
    Item("Собственные эфемериды",
        "Положения планет приложение берёт из собственных таблиц, построенных по эфемеридам " +
        "NASA JPL DE440 (Хирон — по данным JPL Horizons) на 1800–2150 годы. Точность — " +
        "тысячные доли угловой секунды; разница между всемирным и земным временем — по " +
        "измерениям IERS. Считается на устройстве, без сети и без сторонних библиотек.")
    Item("Часовые пояса",
        "База часовых поясов IANA (tzdata) — общественное достояние. По ней местное время " +
        "рождения переводится в мировое.")

    Section("Данные")
    Item("Города",
        "Данные о городах: GeoNames (geonames.org), лицензия CC BY 4.0\n" +
        "https://creativecommons.org/licenses/by/4.0/\n" +
        "В приложении ${Cities.size} населённых пунктов, справочник работает " +
        "без сети.")

    Section("Библиотеки")
    Item("Kotlin, Compose, kotlinx",
        "Язык Kotlin, интерфейс Jetpack Compose и Compose Multiplatform, разбор ответов " +
        "сервера kotlinx.serialization — лицензия Apache 2.0.")
    Item("AppMetrica",
        "На телефоне — Яндекс AppMetrica SDK (ООО «Яндекс»): по какой рекламе установлено " +
        "приложение, только с вашего согласия — лицензия MIT. С ним — " +
        "OkHttp и Okio (Square) и Install Referrer (Google) — лицензия Apache 2.0.")
}

/**
 * Section header: a 20 dp gap above, a muted semibold title, then a divider with 6 dp above and 10
 * dp below. The divider's bottom padding is the only space between the header and the first Item.
 */
@Composable private fun Section(title: String) {
    Spacer(Modifier.height(20.dp))
    Text(title, color = Palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    HorizontalDivider(color = Palette.outline, modifier = Modifier.padding(top = 6.dp, bottom = 10.dp))
}

/**
 * Item title/body pair. The body's 12 dp bottom padding is the only gap between consecutive Items,
 * and the 2 dp top padding keeps the body close under its title.
 */
@Composable private fun Item(title: String, body: String) {
    Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Text(body, color = Palette.textMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp, bottom = 12.dp))
}
