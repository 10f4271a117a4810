package hd.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.theme.Platform
import java.io.File

/** Привязка сохранений (карт и папок) к номеру аккаунта: чистые функции,
 *  которые разносят, отвязывают и сливают Записи по владельцам. */
object Binding {
    /** Чья проводка ждёт ответа. */
    enum class Ask { AFTER_LOGIN, LOGOUT }

    var ask      by mutableStateOf<Ask?>(null)
    var erased   by mutableStateOf<Long?>(null)
    var bindPhone by mutableStateOf<Long?>(null)

    // ---- номер в учёте без входа -------------------------------------
    /** К кому приписывать карту, рождённую сейчас: к номеру аккаунта, если
     *  есть вход и включена синхронизация, иначе ни к кому. */
    fun ownerForNew(): Long? = if (Account.session != null && Sync.enabled) Account.number() else null

    /** Как учёт смотрится с аккаунта [n]: своё, безымянное, и каждый чужой. */
    fun look(charts: List<SavedChart>, n: Long): Look {
        // Famous charts are left out of all three counts. A chart with no owner counts as unnamed,
        // never as this account's.
        val mine   = charts.filterNot { Storage.isFamous(it) }.filter { it.owner != null && it.owner == n }
        val phone  = charts.filterNot { Storage.isFamous(it) }.filter { it.owner == null }
        val others = charts.filterNot { Storage.isFamous(it) }.filter { it.owner != null && it.owner != n }
        return Look(mine.size, phone.size, others.size)
    }
    class Look(val own: Int, val phone: Int, val foreign: Int) {
        /**
         * Everything not owned by n: unnamed plus other owners' entries.
         */
        val others: Int get() = phone + foreign
    }

    /** Приписывает учёт номеру [n]: безымянное получает владельца [n], а чужое
     *  при [foreign] копируется под [n] с новыми id; карты переезжают в
     *  скопированные папки. */
    fun bind(
        charts: List<SavedChart>, folders: List<Folder>, n: Long, foreign: Boolean,
    ): Pair<List<SavedChart>, List<Folder>> {
        // Maps old ids of other owners' folders to their new copies. It stays empty when foreign
        // is false, so no chart is moved then.
        val foldMap  = HashMap<String, String>()
        val outFolds = folders.map { f ->
            when (f.owner) {
                n    -> f
                null -> f.copy(owner = n)              // безымянная — в пределы номера
                else -> if (foreign) {                 // чужую — копией в свою
                            // In the result the other owner's folder is replaced by the copy, not
                            // kept alongside it.
                            val nf = Folder(Folder.newId(), f.name, n); foldMap[f.id] = nf.id; nf
                        } else f
            }
        }
        val outCharts = charts.map { s ->
            val folder = s.folder?.let { foldMap[it] ?: it }
            when (s.owner) {
                n    -> s.copy(folder = folder)
                null -> s.copy(folder = folder, owner = n)
                else -> if (foreign) s.copy(id = SavedChart.newId(), folder = folder, owner = n)
                        else s
            }
        }
        return Pair(outCharts, outFolds)
    }

    /** Убирает карты и папки, чей владелец подходит под [owner]; оставшиеся
     *  карты из убранных папок остаются без папки. */
    fun drop(
        charts: List<SavedChart>, folders: List<Folder>, owner: (Long?) -> Boolean,
    ): Pair<List<SavedChart>, List<Folder>> {
        // Ids are collected before filtering, since the surviving charts must be checked against
        // folders that are about to disappear.
        val gone = folders.filter { owner(it.owner) }.map { it.id }.toSet()
        val outCharts = charts.filterNot { owner(it.owner) }
            .map { s -> if (s.folder in gone) s.copy(folder = null) else s }
        return Pair(outCharts, folders.filterNot { owner(it.owner) })
    }

    /** Убирает карты и папки других номеров, кроме [n]. */
    fun dropForeign(charts: List<SavedChart>, folders: List<Folder>, n: Long) = drop(charts, folders, foreignTo(n))

    /** Убирает с телефона карты и папки номера [n]. */
    fun strip(charts: List<SavedChart>, folders: List<Folder>, n: Long) = drop(charts, folders) { it == n }

    /** Отвязывает от номера [n] его карты и папки: они становятся безымянными. */
    fun unbind(
        charts: List<SavedChart>, folders: List<Folder>, n: Long,
    ): Pair<List<SavedChart>, List<Folder>> = Pair(
        charts.map { s -> if (s.owner == n) s.copy(owner = null) else s },
        folders.map { f ->
            if (f.owner == n) f.copy(owner = null) else f
        },
    )

    /** Предикат «владелец есть и это не [n]». */
    fun foreignTo(n: Long): (Long?) -> Boolean = { it != null && it != n }

    // ---- синтез ------------------------------------------------------
    /** Записи [local], поверх них Облако [built]. Свои карты и папки номера [n],
     *  которых нет в [built], отбрасываются; карты, чья папка пропала,
     *  остаются без папки. */
    fun merge(local: Snapshot, built: Snapshot, n: Long): Snapshot {
        val byId = built.charts.associateBy { it.id }
        val used = HashSet<String>()
        val outCharts = mutableListOf<SavedChart>()

        for (s in local.charts) {
            val upd = byId[s.id]
            // A cloud entry with the same id wins over the local one, whatever the local owner.
            if (upd != null) { outCharts += upd; used += s.id }
            else if (s.owner == null || s.owner != n) outCharts += s
        }
        // Cloud-only charts go after the local ones, so local order is kept.
        outCharts += built.charts.filter { it.id !in used }

        val seenF = built.folders.map { it.id }.toSet()
        // Folders follow the same rule as charts: the cloud copy wins by id, and local folders of
        // n absent from the cloud are dropped.
        val folders = built.folders + local.folders.filter { (it.owner == null || it.owner != n) && it.id !in seenF }
        val fSet = folders.map { it.id }.toSet()
        // Runs after both lists are final, so it also catches local folders of n that were just
        // discarded.
        val patched = outCharts.map { s -> if (s.folder != null && s.folder !in fSet) s.copy(folder = null) else s }
        return Snapshot(patched, folders)
    }

    // ---- первый запуск после версии без номеров ----------------------
    private val marker: File get() = File(Platform.current.dataDir, "owners.txt")
    fun migrated(): Boolean = marker.isFile

    /** Однократно приписывает всё безымянное номеру вошедшего аккаунта и
     *  сохраняет результат. Без входа или синхронизации только ставит метку;
     *  если номер пока неизвестен, метку не ставит. */
    fun migrate(charts: List<SavedChart>, folders: List<Folder>): Pair<List<SavedChart>, List<Folder>>? {
        if (migrated()) return null
        Sync.load()
        // The marker is written without binding, so unnamed entries stay unnamed even after a
        // later login.
        if (!Sync.enabled || Account.session == null) { marker.writeText("0.9"); return null }
        // No marker here, so the next launch tries again.
        val n = Account.number() ?: return null
        val charts2  = charts.map  { s -> if (s.owner == null) s.copy(owner = n) else s }
        val folders2 = folders.map { f -> if (f.owner == null) f.copy(owner = n) else f }
        val result = Pair(charts2, folders2)
        // Saved before the marker, so a save that throws leaves migration to be retried.
        Storage.save(result.first); Storage.saveFolders(result.second)
        marker.writeText("0.9")
        return result
    }
}
