/*
 * Names four steps, declared in the order email, code, browser, devices.
 */
package hd.app.screens

internal enum class Step { EMAIL, CODE, BROWSER, DEVICES }
