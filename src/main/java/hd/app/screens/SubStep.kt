/*
 * Defines five sub-step constants whose ordinals run from ME (0) to DONE (4).
 */
package hd.app.screens

enum class SubStep { ME, PICK_ME, CLOSE, PAY, DONE }
