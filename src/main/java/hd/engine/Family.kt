/*
 * Builds a VariableFamily from the arrows of determination, environment, awareness and
 * perspective, in that order.
 */
package hd.engine

val Variables.family: VariableFamily
    get() = VariableFamily(determination.arrow, environment.arrow, awareness.arrow, perspective.arrow)
