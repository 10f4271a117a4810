/*
 * Suspending extension on CoroutineScope that runs Cities.prepare.
 */
package hd.app.screens

import hd.app.data.Cities
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.prepareCities() {
    Cities.prepare()
}
