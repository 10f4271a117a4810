/*
 * Lists fear-center states, one defined and three open, each with a string key.
 */
package hd.app.data

/** Состояние центра страха. */
enum class FearState(val key: String) {
    DEFINED("defined"),
    OPEN_NONE("open-none"),
    OPEN_ONE("open-one"),
    OPEN_MANY("open-many"),
}
