package hd.app.chart

/** Урок: код и заголовок для показа. */
enum class Lesson(val code: String, val title: String) {
  /**
   * Declaration order fixes ordinal and compareTo, so reordering changes any sorting.
   */
  CLOSING("closing", "Тема завершения"),
  LESSON("lesson", "Давний урок"),
  DEFINED("defined", "Освоено"),
  FREE("free", "За пределами урока"),
}
