@file:JvmName("ZoneTablesKt")

package hd.engine

import java.io.File
import java.io.IOException
import java.time.ZoneId

/**
 * Пишет таблицы всех поясов справочника в папку и удаляет из неё лишнее.
 */
@Throws(IOException::class)
fun main(args: Array<String>) {
    require(args.size == 2) { "нужно два пути: справочник cities.bin и папка таблиц" }
    val cities = File(args[0])
    val out = File(args[1])

    // UTC добавляется всегда
    val zones = (ZoneTables.zonesOf(cities) + "UTC").distinct().sorted()

    val written = HashSet<File>()
    for (name in zones) {
        val file = File(out, "$name.json")
        // A name containing "/" becomes a nested folder.
        file.parentFile.mkdirs()
        // ZoneId.of throws on an unknown name, which stops the run before any file is deleted.
        file.writeText(ZoneTables.json(ZoneTables.of(ZoneId.of(name))))
        // Canonical form lets the removal below match each walked file against this set.
        written += file.canonicalFile
    }

    // Удаляем файлы поясов, которых больше нет в списке
    out.walkBottomUp().filter { it.isFile && it.canonicalFile !in written }.forEach { it.delete() }
    // И опустевшие папки
    out.walkBottomUp().filter { it.isDirectory && it != out && it.list().isNullOrEmpty() }.forEach { it.delete() }

    println("поясов: ${zones.size}, база ${BirthTime.tzdataVersion} → $out")
}
