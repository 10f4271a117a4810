package hd.app.data

/**
 * Результат слияния при синхронизации. [changed] говорит, отличается ли
 * слитый снимок от снимка до слияния.
 */
class SyncResult internal constructor(
    val merged: Snapshot,
    internal val index: Map<String, SyncMark>,
    internal val rev: Long,
) {
    /**
     * Must be assigned before changed is read, or lateinit throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var before: Snapshot

    /** Да, когда слияние что-то поменяло. */
    val changed: Boolean get() = merged != before
}
