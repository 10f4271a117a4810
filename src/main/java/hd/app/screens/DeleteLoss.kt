/*
 * Holds the items lost by a deletion, with two flags: purchases and paid.
 */
package hd.app.screens

internal class DeleteLoss(val items: List<String>, val purchases: Boolean, val paid: Boolean)
