package hd.app.chart

import java.util.concurrent.ConcurrentHashMap

/**
 * Регистрация обращений к ключам текстов: какие ключи запрашивались у каждого субъекта
 * и какие субъекты перебирались целиком.
 */
object KeyRecorder {
  const val STUB = "·\n\n## ·\n\n·"

  @Volatile var on = false

  /** Ключи, запрошенные по отдельности, по субъекту. */
  val used = ConcurrentHashMap<String, MutableSet<String>>()

  /** Субъекты, чей словарь перебирался целиком. */
  val whole: MutableSet<String> = ConcurrentHashMap.newKeySet()

  fun clear() {
    used.clear()
    whole.clear()
  }

  fun note(subject: String, key: String) {
    // The per-subject set is itself concurrent, so parallel notes for one subject lose no keys.
    used.getOrPut(subject) { ConcurrentHashMap.newKeySet() }.add(key)
  }

  class Recording(private val subject: String, private val base: Map<String, String>) : Map<String, String> by base {
    override fun get(key: String): String? {
      note(subject, key)
      // Отсутствующий ключ заменяется заглушкой.
      return base[key] ?: STUB
    }

    // Любой ключ считается существующим: недостающие отдаются как STUB.
    override fun containsKey(key: String): Boolean { note(subject, key); return true }

    /**
     * Always false, even for an empty base, matching containsKey always returning true.
     */
    override fun isEmpty(): Boolean = false

    /**
     * Enumerating marks the subject as read whole, yet yields only base entries, never stubs.
     */
    override val entries get() = whole.add(subject).let { base.entries }
    override val keys get() = whole.add(subject).let { base.keys }
    override val values get() = whole.add(subject).let { base.values }
  }
}
