package hd.app.chart

/**
 * Узел схемы: номер, имя и короткие пометки под ним.
 */
class SchemeBase(
    val number: Int,
    val name: String,
    val notes: List<String>,
)
