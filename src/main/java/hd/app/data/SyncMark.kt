package hd.app.data

import java.time.Instant

/**
 * Метка синхронизации блока: hash – хеш его состояния, changed – момент изменения.
 */
data class SyncMark(val hash: String, val changed: Instant)
