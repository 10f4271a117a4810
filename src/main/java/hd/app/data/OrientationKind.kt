/*
 * Four orientation kinds, each with a lowercase Russian display title.
 */
package hd.app.data

enum class OrientationKind(val title: String) {
    SINGLE("единая"),
    BINARY("двоичная"),
    SEPARATED("разделённая"),
    FOCUSED("сфокусированная");
}
