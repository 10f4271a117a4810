package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.data.Account
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Chart
import hd.engine.HdType

@Composable
private fun TopFold(title: String, anchor: String, divider: Boolean = true,
                    open: Boolean = false, body: @Composable () -> Unit) {
    val head = tocHead(anchor, title)
    OpenOnce(head, anchor, open)
    if (divider) HorizontalDivider(color = Palette.outline)
    Chevroned(title, head.open, head.toggle, head.anchor, 16, true, shape = head.shape)
    // Only the body animates; the divider and header stay visible while folded.
    AnimatedVisibility(
        visible = head.open,
        modifier = Modifier.tocClip(),
        enter = expandVertically(tween(200)),
        exit = shrinkVertically(tween(160)),
    ) {
        Column(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp)) {
            TocBody(head, body)
        }
    }
}

/** Текст раздела `part` типа `type` из серверных текстов; null — такого раздела нет. */
@Composable
internal fun typePart(type: String, part: String): String? = rememberSubject(type)["$type part=$part view=full"]

/** Платный раздел: текст виден при открытом доступе, иначе — карточка для подписчиков. */
@Composable
internal fun Paid(text: String?, title: String) {
    // Missing section text also shows the subscriber card, even when access is open.
    if (text != null && Account.unlocked) Markup(text) else ForSubscribers("Раздел «$title»")
}

@Composable
private fun TypeAuthority(chart: Chart) {
    val unlocked = Account.unlocked
    val title = authorityTitle(chart)
    // Every type except the projector checks access here; the projector checks it inside
    // AuthorityText.
    when (chart.type) {
        HdType.PROJECTOR -> AuthorityText(chart, typePart("type.projector", "authority"), unlocked)
        HdType.MANIFESTOR -> {
            if (!unlocked) {
                ForSubscribers("Раздел «$title»")
            } else {
                CommonFold(typePart("type.manifestor", "authority"))
                // An authority absent from the map passes null, so no article key is built.
                AuthorityArticle(MANIFESTOR_AUTHORITIES[chart.authority]?.let { (key, name) ->
                    "type.manifestor-auth-$key" to name
                })
                AuthorityLayer(chart)
            }
        }
        // Looks up "type.reflector part=authority view=full"; reflectors get no authority article
        // or layer.
        HdType.REFLECTOR -> Paid(typePart("type.reflector", "authority"), title)
        // Generators and manifesting generators share the same texts and authority map.
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> {
            if (!unlocked) {
                ForSubscribers("Раздел «$title»")
            } else {
                CommonFold(typePart("type.generator", "authority"))
                AuthorityArticle(GENERATOR_AUTHORITIES[chart.authority]?.let { (key, name) ->
                    "type.generator-auth-$key" to name
                })
                AuthorityLayer(chart)
            }
        }
    }
}

private fun projectorKind(chart: Chart): ProjectorKind? {
    // Only projectors get a kind; every other type yields null.
    if (chart.type != HdType.PROJECTOR) return null
    // Any defined motor center makes the projector MOTOR, which takes precedence over a mental
    // authority.
    val motor = MOTORS.any { it in chart.definition.definedCenters }
    if (motor) return ProjectorKind.MOTOR
    return if (chart.authority == Authority.MENTAL) ProjectorKind.MENTAL else ProjectorKind.CLASSIC
}

/** Раздел авторитета проектора: закрыт без доступа, иначе общий текст, статья авторитета и слой. */
@Composable
private fun AuthorityText(chart: Chart, key: String?, unlocked: Boolean) {
    if (!unlocked) { ForSubscribers("Раздел «${authorityTitle(chart)}»"); return }
    // При ментальном авторитете общий текст не показывается.
    if (chart.authority != Authority.MENTAL) CommonFold(key)
    AuthorityArticle(PROJECTOR_AUTHORITIES[chart.authority]?.let { (authorityKey, name) ->
        "type.projector-auth-$authorityKey" to name
    })
    AuthorityLayer(chart)
}
