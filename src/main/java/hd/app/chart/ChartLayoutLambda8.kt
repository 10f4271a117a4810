/*
 * Stores the arguments a restart needs and forwards them, with the composer and change flags
 * Compose supplies, to chartLayoutLambda8Body.
 */
package hd.app.chart

import androidx.compose.runtime.Composer

/** Перезапуск компонуемой функции из ChartLayout с захваченными аргументами. */
class ChartLayoutLambda8(
    val first: Long, val firstFlag: Boolean, val second: Long, val secondFlag: Boolean, val onClick: () -> Unit, val key: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(c: Composer, s: Int) {
        chartLayoutLambda8Body(first, firstFlag, second, secondFlag, onClick, key, c, s)
    }
}
