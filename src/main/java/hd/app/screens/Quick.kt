/*
 * Defines the quick actions, each pairing a display title with an icon name.
 */
package hd.app.screens

/** Быстрые действия. */
enum class Quick(val title: String, val icon: String) {
    HOME("Вглубь себя", "bar_home"), CHART("Моя карта", "bar_chart"), CYCLES("Циклы", "bar_cycles"),
    PAIR("Отношения", "bar_pair"), DREAM("Карта сна", "bar_dream"),
}
