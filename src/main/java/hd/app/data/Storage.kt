package hd.app.data

import hd.app.theme.Platform
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.time.LocalTime

// Сохранённые карты и папки на диске: TSV-файлы в папке данных текущей платформы.
object Storage {

    private val dir: File
        get() = Platform.current.dataDir
    private val chartsFile: File get() = File(dir, "charts.tsv")
    private val foldersFile: File get() = File(dir, "folders.tsv")

    /** Читает сохранённые карты; короткие, битые и отозванные строки пропускаются.
     *  Перед чтением удаляет файлы старого выбора. */
    fun load(): List<SavedChart> {
        dropOldChoice()
        if (!chartsFile.isFile) return emptyList()
        return chartsFile.readLines(Charsets.UTF_8).mapNotNull { line ->
            val p = line.split('\t')
            if (p.size < 7 || p[0] in RETIRED) return@mapNotNull null
            runCatching {
                SavedChart(
                    id = p[0],
                    name = p[1],
                    date = LocalDate.parse(p[2]),
                    time = LocalTime.parse(p[3]),
                    city = City(p[4], p[5], p[6]),
                    folder = p.getOrNull(7)?.takeIf { it.isNotBlank() },
                    summary = p.getOrNull(8)?.takeIf { it.isNotBlank() }?.let(ChartSummary::decode),
                    owner = p.getOrNull(9)?.toLongOrNull(),
                )
            }.getOrNull()
        }
    }

    /** Перезаписывает список карт целиком (tmp + atomic rename). */
    fun save(charts: List<SavedChart>) = write(chartsFile, charts.joinToString("\n") { c ->
        listOf(c.id, clean(c.name), c.date, c.time,
            clean(c.city.name), clean(c.city.region), c.city.zone, c.folder ?: "",
            c.summary?.encode() ?: "", c.owner ?: "",
        ).joinToString("\t")
    })

    /** Папки на диске. Если файла папок ещё нет, заводит папку известных людей
     *  и переносит в неё посевные карты без папки; затем дозасевает известных людей. */
    fun loadFolders(): List<Folder> {
        if (!foldersFile.isFile) {
            saveFolders(listOf(Folder(FAMOUS_ID, FAMOUS_NAME)))
            val moved = load()
            if (moved.any { it.id in FAMOUS_SEED }) save(
                moved.map { if (it.id in FAMOUS_SEED && it.folder == null) it.copy(folder = FAMOUS_ID) else it },
            )
        }
        return seedFamous(foldersFile.readLines(Charsets.UTF_8).mapNotNull { line ->
            val f = line.split('\t')
            if (f.size < 2 || f[0].isBlank()) null else Folder(f[0], f[1], f.getOrNull(2)?.toLongOrNull())
        })
    }

    private val RETIRED = setOf("seed-29", "seed-30") // отозванные посевные id: при чтении пропускаются

    private const val FAMOUS_NAME = "Известные люди"

    /** Дозасев известных людей из ресурса famous/famous.tsv: добавляет карты, id которых
     *  ещё нет в famous.txt, при нужде заводит папку и дописывает эти id в famous.txt. */
    private fun seedFamous(folders: List<Folder>): List<Folder> {
        val seededFile = File(dir, "famous.txt")
        val seeded = if (seededFile.isFile) seededFile.readLines().map { it.trim() }.toSet() else emptySet()
        val text = Resources.text("famous/famous.tsv") ?: return folders
        val fresh = text.lines().mapNotNull { line ->
            val p = line.split('\t')
            if (p.size < 7) return@mapNotNull null
            runCatching {
                SavedChart(
                    id = p[0], name = p[1],
                    date = LocalDate.parse(p[2]), time = LocalTime.parse(p[3]),
                    city = City(p[4], p[5], p[6]), folder = FAMOUS_ID,
                )
            }.getOrNull()
        }.filter { it.id !in seeded }
        if (fresh.isEmpty()) return folders

        // Папку заводим, только если папок меньше 20; иначе дозасев откладывается.
        val grown = when {
            folders.any { it.id == FAMOUS_ID } -> folders
            folders.size >= Folder.MAX -> return folders
            else -> (folders + Folder(FAMOUS_ID, FAMOUS_NAME)).also(::saveFolders)
        }
        val charts = load()
        val known = charts.map { it.id }.toSet()
        save(charts + fresh.filter { it.id !in known })
        write(seededFile, (seeded + fresh.map { it.id }).joinToString("\n"))
        return grown
    }

    /** id посевных карт известных людей: seed-01 … seed-28. */
    private val FAMOUS_SEED = (1..28).map { "seed-%02d".format(it) }.toSet()

    const val FAMOUS_ID = "famous"

    private val famousIds: Set<String> by lazy { FAMOUS_SEED + (Resources.text("famous/famous.tsv")?.lines()?.map { it.substringBefore('\t').trim() }?.filter { it.isNotEmpty() }.orEmpty()) }

    /** Карта из набора известных людей: посевная или из ресурса famous/famous.tsv. */
    fun isFamous(c: SavedChart) = c.id in famousIds

    fun saveFolders(folders: List<Folder>) =
        write(foldersFile, folders.joinToString("\n") {
            listOf(it.id, clean(it.name), it.owner ?: "").joinToString("\t")
        })

    /** Пишет через tmp + atomic rename, чтобы прерванная запись не оставила полузаписанный файл. */
    private fun write(target: File, text: String) {
        dir.mkdirs()
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        try {
            Files.move(tmp.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Удаляет устаревшие файлы выбора «я» и «партнёр». */
    fun dropOldChoice() { File(dir, "me.txt").delete(); File(dir, "partner.txt").delete() }

    // Табуляция и перевод строки — разделители TSV, в полях их быть не должно.
    private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ')
}
