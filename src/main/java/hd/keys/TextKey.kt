package hd.keys

/**
 * Ключ предметного текста: предмет, подсказки и вид текста.
 *
 * Канон: [subject], затем подсказки в отсортированном порядке, затем
 * `view=…` — всегда, даже для [View.FULL].
 */
data class TextKey(val subject: String, val facets: Map<String, String>, val view: View) {

	/** Каноническая строка ключа. */
	fun canonical(): String = buildString {
		append(subject)
		// Sorted by facet name, so maps that are equal give the same string whatever their
		// insertion order.
		for ((key, value) in facets.toSortedMap()) append(' ').append(key).append('=').append(value)
		// Always appended, so "gate.7" and "gate.7 view=full" give the same canonical string.
		append(" view=").append(view.code)
	} // canonical

	override fun toString() = canonical()

	companion object {

		/** Разбор: `<предмет> [k=v …] [view=…]`. Некорректный ввод — IllegalArgumentException. */
		fun parse(input: String): TextKey {
			// Runs of spaces are collapsed, but tabs are not separators.
			val parts = input.trim().split(" ").filter { it.isNotEmpty() }
			require(parts.isNotEmpty()) { "Пустой ключ" }
			val subject = parts.first()
			require('=' !in subject) { "Ключ начинается с предмета, например gate.7" }
			var view = View.FULL
			val facets = mutableMapOf<String, String>()
			for (part in parts.drop(1)) {
				// A part without '=' gets an empty key and fails below. "a=b=c" gives key "a" and
				// value "b=c".
				val key = part.substringBefore('=', "")
				val value = part.substringAfter('=', "")
				require(key.isNotEmpty() && value.isNotEmpty()) { "Непонятная часть ключа: $part" }
				// A repeated facet or view keeps its last value.
				if (key == "view") view = View.of(value) else facets[key] = value
			}
			return TextKey(subject, facets, view)
		} // parse

	}

}
