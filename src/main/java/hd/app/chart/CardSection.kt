/*
 * Four fixed section values; declaration order sets their ordinals and comparison order.
 */
package hd.app.chart

enum class CardSection { LOUD, FIX, CHEM, WHO }
