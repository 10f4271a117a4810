/*
 * Enumerates the cycle screen's sections. Each pairs an engine cycle kind with a Russian title
 * and, for the five return or opposition cycles, an analysis heading.
 */
package hd.app.screens

import hd.engine.CycleKind

internal enum class CycleSection(
    val kind: CycleKind?,
    val title: String,
    val analysis: String? = null,
) {
    /**
     * TRANSIT and AWAKENING alone have a null kind and no analysis heading.
     */
    TRANSIT(null, "Транзит"),
    SOLAR(CycleKind.SOLAR_RETURN, "Солар", "Анализ Солара"),
    LUNAR(CycleKind.LUNAR_RETURN, "Лунар", "Анализ Лунара"),
    JUPITER(CycleKind.JUPITER_RETURN, "Возврат Юпитера", "Анализ Юпитера"),
    SATURN(CycleKind.SATURN_RETURN, "Возврат Сатурна", "Анализ Сатурна"),
    URANUS(CycleKind.URANUS_OPPOSITION, "Оппозиция Урана", "Анализ оппозиции Урана"),
    CHIRON(CycleKind.CHIRON_RETURN, "Возврат Хирона", "Анализ возврата Хирона"),
    AWAKENING(null, "Программа пробуждения"),
}
