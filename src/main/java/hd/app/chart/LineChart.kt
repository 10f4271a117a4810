package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import hd.app.theme.centered
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * All three columns use this height and ROW_GAP; changing either in only one column shifts its
 * rows out of line with the others.
 */
private val ROW = 14.dp
private val ROW_GAP = 3.dp
private const val MIN_ALPHA = 0.20f // нижняя граница alpha у полосы

/** Доли по линиям с 6-й по 1-ю; недостающие значения считаются нулём. */
@Composable
fun LineChart(
  shares: List<Float>,
  color: Color,
  max: Float,
  modifier: Modifier = Modifier,
  width: Dp? = null,
) = ShareBars(
  title = "Линии",
  rows = (6 downTo 1).map { n -> "$n-я линия" to shares.getOrElse(n - 1) { 0f } },
  color = color,
  max = max,
  modifier = modifier,
  width = width,
)

/**
 * Процентные строки. width == null → колонка подписей по intrinsic
 * (ширина = максимум по строкам). width задан → фиксированная ширина.
 * Насыщенность полосы передаётся через alpha относительно max.
 */
@Composable
fun ShareBars(
  title: String,
  rows: List<Pair<String, Float>>,
  color: Color,
  max: Float,
  modifier: Modifier = Modifier,
  width: Dp? = null,
) {
  Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
    Text(title, color = Palette.textMuted, fontSize = 12.sp)

    // The bar column, through weight(1f), takes whatever width remains after the label column, the
    // fixed 34dp percent column and both 6dp paddings.
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // 1. Подписи — ширина по самой длинной, левый край по старту.
      Column(
        Modifier
          .then(if (width != null) Modifier.width(width) else Modifier.width(IntrinsicSize.Max)),
        verticalArrangement = Arrangement.spacedBy(ROW_GAP),
      ) {
        rows.forEach { (label, _) ->
          Box(Modifier.height(ROW), contentAlignment = Alignment.CenterStart) {
            Text(label, color = Palette.textMuted,
              style = centered.copy(fontSize = 11.sp))
          }
        }
      }
      // 2. Проценты — правый край всегда в одном месте (конец 34-колонки).
      Column(
        Modifier.padding(start = 6.dp).width(34.dp),
        verticalArrangement = Arrangement.spacedBy(ROW_GAP),
      ) {
        rows.forEach { (_, v) ->
          Box(Modifier.height(ROW).fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // Unlike the bar, the percent is not clamped: 0.456 shows 46%, and 1.25 shows 125%
            // beside a full-width bar.
            Text("${(v * 100).roundToInt()}%", color = Palette.text,
              style = centered.copy(
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
              ))
          }
        }
      }
      // 3. Полоса — fillMaxWidth(share), alpha по доле от max.
      Column(
        Modifier.padding(start = 6.dp).weight(1f),
        verticalArrangement = Arrangement.spacedBy(ROW_GAP),
      ) {
        rows.forEach { (_, v) ->
          Box(Modifier.height(ROW).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            // Clamped so that fillMaxWidth gets a fraction in 0..1; a share of 1.3 draws a
            // full-width bar and a negative share draws none.
            val t = v.coerceIn(0f, 1f)
            // Saturation is relative to max: v = 0.3 and max = 0.6 give s = 0.5, so alpha = 0.5 ×
            // 0.8 + 0.2 = 0.6; when max ≤ 0, every bar gets the floor alpha of 0.2.
            val s = if (max > 0f) (v / max).coerceIn(0f, 1f) else 0f
            // A zero share skips the bar, but the enclosing Box still reserves ROW height, so the
            // row stays level with its label.
            if (t > 0f) Box(
              Modifier
                .fillMaxWidth(t)
                .height(8.dp)
                .background(color.copy(alpha = s * (1f - MIN_ALPHA) + MIN_ALPHA)),
            )
          }
        }
      }
    }
  }
}
