package hd.app.chart

/** Наборы ключей, отмеченных на странице. */
class PageMarks {
    /**
     * LinkedHashSet keeps keys in the order they were first added. Adding a key again does not
     * move it.
     */
    val opened: MutableSet<String> = LinkedHashSet()
    val single: MutableSet<String> = LinkedHashSet()
}
