/*
 * Three states a center can take: defined, undefined, completely open.
 */
package hd.engine

enum class CenterState {
    DEFINED,

    UNDEFINED,

    COMPLETELY_OPEN,
}
