/*
 * Toggles renewal for a purchase, returning null on success, otherwise the thrown error's message.
 */
package hd.app.screens

import hd.app.data.Purchase
import hd.app.data.Purchases

internal suspend fun renewError(p: Purchase, on: Boolean): String? =
    try { Purchases.renew(p, on); null } catch (e: Throwable) { e.message }
