package hd.app.screens

/** Formats a count with the Russian locale's digit grouping. */
private fun number(n: Long) = String.format(Formats.ru, "%,d", n)
