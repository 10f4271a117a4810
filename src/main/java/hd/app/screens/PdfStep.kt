/*
 * Holds three steps in declaration order, with ordinals running from zero to two.
 */
package hd.app.screens

internal enum class PdfStep { CHECK, PAY, DONE }
