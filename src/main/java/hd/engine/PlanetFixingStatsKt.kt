@file:JvmName("PlanetFixingStatsKt")

package hd.engine

import java.io.File

/** Пишет JSON-статистику в файл, путь к которому — первый аргумент. */
fun main(args: Array<String>) {
    // Throws when no path argument is given.
    val path = args.firstOrNull() ?: error("Нужен путь к файлу")
    val out = File(path)
    // A bare file name has no parent; otherwise missing directories are created.
    out.parentFile?.mkdirs()
    out.writeText(PlanetFixingStats.json())
    println("записано: ${out.absolutePath}")
}
