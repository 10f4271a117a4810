package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette

// Минимальный рендер разметки: абзацы, ## как заголовок блока, списки "- ",
// цитаты "> ", **жирный**, _курсив_ и `моноширинный`.

/**
 * Слот, которому блок сообщает, где на экране стоят его цитаты. Без слота
 * цитаты просто печатаются как есть.
 */
val LocalQuestionSlot = compositionLocalOf<QuestionSlot?>{ null }

/**
 * Владелец живёт, пока блок на экране, и при уходе убирает свои пункты из слота.
 */
@Composable fun Markup(text: String, color: Color = Palette.text, fontSize: Int = 13) {
  // Only a block with at least one "> " line claims the slot; other blocks never register or
  // report their place.
  val slot = LocalQuestionSlot.current.takeIf { text.lines().any { it.startsWith("> ") } }
  val owner = remember{ Any() }
  // Keyed on the slot, so switching to another slot first removes this owner's entries from the
  // old one.
  if (slot != null) DisposableEffect(slot, owner) { onDispose { slot.remove(owner) } }
  // Слот уже занят другим владельцем — цитаты этого блока не показываем.
  val foreign = slot != null && slot.first != owner
  Column(
    // Сообщаем слоту своё место на экране.
    modifier = if (slot != null) Modifier.onGloballyPositioned{ slot.place(owner, it) } else Modifier,
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    // При слоте из всех цитат показываем только первую.
    var shownQuote = false
    for (block in blocks(text)) {
      if (block.startsWith("> ") && slot != null) {
        // Without a slot every quote is printed; with one, a block that is not the slot's first
        // owner prints none.
        if (foreign || shownQuote) continue
        shownQuote = true
      }
      when {
        block.startsWith("## ") -> Text(block.removePrefix("## "), color = Palette.text,
          fontSize = (fontSize + 2).sp, fontWeight = FontWeight.SemiBold, lineHeight = (fontSize + 7).sp,
          modifier = Modifier.padding(top = 4.dp))
        block.startsWith("- ") -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
          for (line in block.lines()) Row { Text("•  ", color = color, fontSize = fontSize.sp, lineHeight = (fontSize + 5).sp); Text(inline(line.removePrefix("- ")), color = color, fontSize = fontSize.sp, lineHeight = (fontSize + 5).sp) }
        }
        block.startsWith("> ") -> Text(inline(block.lines().joinToString("\n"){ it.removePrefix("> ") }), color = Palette.textMuted, fontSize = fontSize.sp, lineHeight = (fontSize + 5).sp, modifier = Modifier.padding(start = 10.dp))
        else -> Text(inline(block), color = color, fontSize = fontSize.sp, lineHeight = (fontSize + 5).sp)
      }
    }
  }
}

/** Тело секции "## [title]" до следующего заголовка; null, если секции нет или она пуста. */
fun sectionOf(text: String, title: String): String? {
  val lines = text.replace("\r\n","\n").lines()
  val start = lines.indexOfFirst{ it.trim() == "## $title" }
  if (start < 0) return null
  // A section ends only at a line that starts exactly with "## ", while the title line is matched
  // after trimming. With duplicate titles the first section wins.
  val end = (start + 1 until lines.size).firstOrNull{ lines[it].startsWith("## ") } ?: lines.size
  // A body of only blank lines gives null, just like a missing section.
  return lines.subList(start + 1, end).joinToString("\n").trim().ifEmpty { null }
}

/** Текст без секций, чьи заголовки входят в [titles]. */
fun withoutSections(text: String, titles: Set<String>): String {
  val out = mutableListOf<String>()
  var skip = false
  for (line in text.replace("\r\n","\n").lines()) {
    // The skip state changes only at headings, so text before the first heading is always kept.
    if (line.startsWith("## ")) skip = line.removePrefix("## ").trim() in titles
    if (!skip) out.add(line)
  }
  return out.joinToString("\n").trim()
}

private fun blocks(text: String): List<String> {
  val out = mutableListOf<String>(); val buf = mutableListOf<String>(); var kind = ""
  fun flush() { if (buf.isNotEmpty()) out.add(buf.joinToString("\n")); buf.clear() }
  for (line in text.replace("\r\n", "\n").lines()) {
    // Заголовок всегда начинает свой блок, соседние строки одного типа сливаются.
    val k = when {
      line.startsWith("## ") -> "заголовок"
      line.startsWith("- ")  -> "список"
      line.startsWith("> ")  -> "цитата"
      line.isBlank()         -> "пусто"
      else                   -> "абзац"              // "# " тоже обычный абзац
    }
    // Пустая строка разделяет абзацы и сама в блок не входит.
    if (k != kind || k == "заголовок") flush()
    if (k != "пусто") buf.add(line)
    kind = k
  }
  flush(); return out
}

// **жирный**, _курсив_, `моноширинный`; незакрытая метка остаётся текстом.
private fun inline(s: String): androidx.compose.ui.text.AnnotatedString = buildAnnotatedString {
  var i = 0
  while (i < s.length) {
    val a = s.indexOf("**", i); val b = s.indexOf('_', i); val c = s.indexOf('`', i)
    val next = listOf(a, b, c).filter { it >= 0 }.minOrNull() ?: run { append(s.substring(i)); break }
    append(s.substring(i, next))
    val (mark, style) = when (next) { a -> "**" to SpanStyle(fontWeight = FontWeight.SemiBold); b -> "_" to SpanStyle(fontStyle = FontStyle.Italic); else -> "`" to SpanStyle(fontFamily = FontFamily.Monospace) }
    // Marks do not nest: "**a _b_**" is bold "a _b_" with the underscores left in.
    val end = s.indexOf(mark, next + mark.length)
    // An unclosed mark prints the rest literally, so "x_y" stays "x_y".
    if (end < 0) { append(s.substring(next)); break }
    pushStyle(style); append(s.substring(next + mark.length, end)); pop(); i = end + mark.length
  }
}
