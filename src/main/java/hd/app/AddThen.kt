/*
 * Declares a closed set of four enum constants.
 */
package hd.app

/**
 * Declaration order fixes the ordinals, from DREAM at 0 to GROUP at 3.
 */
enum class AddThen { DREAM, CYCLES, PAIR, GROUP }
