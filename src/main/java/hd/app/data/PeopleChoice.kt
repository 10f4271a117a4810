package hd.app.data

import androidx.compose.runtime.mutableStateMapOf

/**
 * Выбранный человек для каждого `selfId`; без `selfId` ключом служит пустая строка.
 */
object PeopleChoice {
  private val chosen = mutableStateMapOf<String, String>()

  /**
   * Null and empty selfId map to the same key and share one choice.
   */
  fun of(selfId: String?): String? = chosen[selfId.orEmpty()]

  fun set(selfId: String?, personId: String) {
    chosen[selfId.orEmpty()] = personId
  }
}
