/*
 * Renders the subscription pitch as one vertical column: an intro line, a bold heading, six
 * feature entries built by the private Part helper, and a subscribe card at the end. The chart
 * affects only the transits entry, through the split count of its definition. The saved chart is
 * passed straight to SubscribeCard. The text is fixed and the same whether or not a chart exists.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.SavedChart
import hd.app.theme.Palette
import hd.engine.Chart

/** «Что откроет подписка» — перечень того, что даёт подписка, одной простой вёрсткой
 * для обоих состояний (с картой и без), и карточка оформления в конце. */
@Composable
fun SubscriptionPitch(chart: Chart?, saved: SavedChart?) {
    // A null chart or a null definition both give 0. So does a real count of 0 or 1. In all these
    // cases the transits entry gets no extra sentence.
    val splitCount = chart?.definition?.splitCount ?: 0
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(
            "Для расшифровки вашей карты нужна подписка",
            color = Palette.text, fontSize = 15.sp, lineHeight = 22.sp,
        )
        Text(
            "Что откроет подписка",
            Modifier.padding(top = 6.dp),
            fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp,
        )

        Part(
            "Полная расшифровка вашей карты",
            "Не общие описания, а то, как всё устроено именно в вашей карте. Больше 40 000 слов — около четырёх часов чтения, и каждая строка — о вас.",
        )
        Part(
            "Деньги и близость",
            "Как к вам приходят деньги, чем вы зарабатываете, где теряете и как решать о деньгах. И о близости: что вас зовёт, в кого вы влюбляетесь и что вам нужно от близкого человека.",
        )
        Part(
            "Полная расшифровка карты сна",
            "Каким вы становитесь ночью: тип во сне, слабая точка, через которую во сне входит чужое, и ваши ворота в областях сна. Календарь ночей покажет, когда небо откроет ваши порталы, а уведомление напомнит накануне.",
        )
        // The if expression is the right operand of +, so its result is appended to the base text.
        // Examples: splitCount 2 adds the sentence about the sky closing the gap; 3 or more adds
        // the one about joining several parts; anything below 2 adds an empty string.
        Part(
            "Расшифровка транзитов",
            "Что небо делает с вашей картой сегодня и на неделе: какие открытые центры получают определение и надолго ли, какие каналы замыкаются, как это действует на вашу стратегию и авторитет и когда вы на время становитесь другим типом. Раз в день, в выбранный час, — уведомление обо всём до того же часа завтра." +
                if (splitCount == 2) " В вашей карте есть разрыв: видно, когда небо его закрывает, — в эти часы вы цельнее и не путаете это с человеком рядом."
                else if (splitCount > 2) " Ваша карта из нескольких частей: видно, когда небо соединяет их, — в эти часы вы цельнее и не путаете это с человеком рядом."
                else "",
        )
        Part(
            "Анализ лунара — каждый месяц",
            "Подробная расшифровка вашего лунного возвращения: тема месяца для ума и для тела, где это ощутится и что месяц делает с вашей картой. Новый месяц открывается за неделю до начала, прошлые — всегда под рукой.",
        )
        Part(
            "Расшифровка отношений с вашим близким человеком",
            "Выберите близкого человека — и ваша пара откроется целиком: что происходит только вдвоём, где вы тянетесь друг к другу и где спотыкаетесь, типы, авторитеты, профили, каналы и центры пары, её транзиты с уведомлениями и итог. В среднем больше двух часов чтения — около 100 страниц о вас двоих.",
        )

        // Called last so the card sits below every entry. It receives saved unchanged, which may
        // be null.
        SubscribeCard(saved)
    }
}

/**
 * Lays out one entry as a row: a check icon on the left, and the title above the body text on the
 * right.
 */
@Composable
private fun Part(title: String, body: String) {
    // Top alignment keeps the icon level with the title when the body wraps over many lines. The
    // 14dp top padding spaces the entries apart.
    Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.Top) {
        // The null content description marks the icon as decorative for accessibility services.
        // The 1dp top offset lines the 20dp icon up with the 20sp line height of the title.
        Icon(
            Icons.Default.Check, null, modifier = Modifier.padding(top = 1.dp).size(20.dp),
            tint = Palette.gateActive,
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(
                body, Modifier.padding(top = 4.dp), color = Palette.text,
                fontSize = 14.sp, lineHeight = 20.sp,
            )
        }
    }
}
