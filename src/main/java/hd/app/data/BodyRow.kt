/*
 * Names the three rows that body cells fall into, and BodyForm.linkedIn counts linked cells for
 * each row.
 */
package hd.app.data

enum class BodyRow(val key: String, val title: String) {
    SOLID("solid", "твёрдое"),
    LIQUID("liquid", "жидкое"),
    GAS("gas", "газ"),
}
