/*
 * Names three kinds, COLOR, TONE and LINE, with no attached data.
 */
package hd.app.data

enum class LitKind {
    COLOR,
    TONE,
    LINE,
}
