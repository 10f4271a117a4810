package hd.keys

/**
 * Вид текста — часть ключа: короткий, полный или подсказка.
 */
enum class View(val code: String) {
	SHORT("short"),
	FULL("full"),
	HINT("hint");

	companion object {

		/**
		 * Codes must match exactly, so "Short" throws.
		 */
		fun of(code: String): View = entries.firstOrNull { it.code == code }
			?: throw IllegalArgumentException("Неизвестный вид текста: $code")
	}

}
