/*
 * Lists the five type values as plain constants, with no logic.
 */
package hd.engine

enum class HdType {
    MANIFESTOR,
    GENERATOR,
    MANIFESTING_GENERATOR,
    PROJECTOR,
    REFLECTOR,
}
