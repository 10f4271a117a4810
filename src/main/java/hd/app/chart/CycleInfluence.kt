/*
 * Cycle influences with a string code and Russian title; STILL alone has a null code.
 */
package hd.app.chart

enum class CycleInfluence(val code: String?, val title: String) {
    PERSONAL("personal", "Личное"),
    EDUCATION("education", "Образование"),
    REPEAT("repeat", "Повтор"),
    AROUND("around", "Среда"),
    STILL(null, "На своём месте"),
}
