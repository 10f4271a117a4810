package hd.keys

/**
 * Запасные ключи: каждый следующий не точнее предыдущего,
 * так что можно идти по ним вниз, пока где-то не найдётся ответ.
 */
object Fallback {

	/** Порядок, в котором подсказки убираются первыми — по одной за раз. */
	val DROP_ORDER = listOf("link", "side", "planet", "state", "center", "context")

	/**
	 * Цепочка убывания от исходного ключа:
	 * исходный ключ → подсказки по одной в порядке [DROP_ORDER] → оставшиеся подсказки
	 * по одной в алфавитном порядке → обобщённый предмет без подсказок.
	 * Порядок от более точного к менее точному; то, что совпало с предыдущим, отбрасывается.
	 */
	fun chain(key: TextKey): List<TextKey> {
		val keys = mutableListOf<TextKey>()

		// The exact key comes first, so a full match is tried before any fallback.
		keys += key

		// подсказки из DROP_ORDER по одной (контекст — последним), каждый следующий короче
		var reduced = key.facets
		for (drop in DROP_ORDER) {
			if (drop in reduced) {
				// filterKeys returns a new map, so key.facets stays intact and each step has one
				// facet fewer than the one before.
				reduced = reduced.filterKeys { it != drop }
				keys += key.copy(facets = reduced)
			}
		}
		// остальные подсказки по одной, пока не останется только предмет
		for (drop in reduced.keys.sorted()) {
			// Loops over a sorted copy of the names, so shrinking reduced does not affect the loop
			// and the order does not depend on the map's order. The last step leaves no facets.
			reduced = reduced.filterKeys { it != drop }
			keys += key.copy(facets = reduced)
		}
		// предмет обобщённо, без подсказок
		generalize(key.subject)?.let { keys += TextKey(it, emptyMap(), key.view) }
		// The first of equal canonical strings is kept, so the more specific entry wins.
		return keys.distinctBy { it.canonical() }
	} // chain

	/** Линия: gate.7.5 → gate.7; остальное — без обобщения. */
	private fun generalize(subject: String): String? {
		val parts = subject.split('.')
		// "gate.7.5" gives "gate.7". "gate.7" or "center.3.1" give null, and the chain then has no
		// generalized key.
		if (parts.size != 3 || parts[0] != "gate") return null
		return parts[0] + "." + parts[1]
	} // generalize

}
