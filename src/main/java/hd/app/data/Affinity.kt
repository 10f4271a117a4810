/*
 * Declares three affinity values, with no data or behaviour attached to them.
 */
package hd.app.data

enum class Affinity {
  BEING,

  SEEING,

  BOTH,
}
