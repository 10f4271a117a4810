/*
 * Turns a purchase refresh attempt into a footer status message, reporting any failure as offline.
 */
package hd.app.screens

import hd.app.data.Purchases

internal suspend fun refreshStatus(): String = try { Purchases.refresh(); "Покупки обновлены" }
    catch (_: Throwable) { "Нет связи с сервером — показаны покупки, сохранённые на телефоне" }
