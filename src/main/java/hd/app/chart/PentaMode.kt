package hd.app.chart

// The two views of a group: family and work, each with its own tab titles.
enum class PentaMode(val title: String, val mark: String, val tabs: List<String>) {
    /**
     * Both modes carry exactly two tab titles each.
     */
    FAMILY("Семья", "group", listOf("Ваша семья", "Каждый из вас")),
    WORK("Работа", "group_money", listOf("Ваше дело", "Люди в деле")),
}
