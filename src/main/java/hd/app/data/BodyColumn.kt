package hd.app.data

/** Столбцы коробки тела: устойчивый ключ и подпись. */
enum class BodyColumn(val key: String, val title: String) {
    /**
     * Declaration order sets the ordinals that BodyCell.presence uses.
     */
    OXYGEN("oxygen", "усвоение кислорода"),
    FIELD("field", "внешнее поле"),
    BALANCE("balance", "внутреннее равновесие");
}
