/*
 * Groups string keys and flattens them into one ordered list, skipping a null young.
 */
package hd.app.chart

class RoadKeys(
    val young: String?,
    val scene: List<String>,
    val view: List<String>,
    val strategy: String,
    val turn: List<String>,
    val about: String,
) {
    val all: List<String> get() = listOfNotNull(young) + scene + view + strategy + turn + about
}
