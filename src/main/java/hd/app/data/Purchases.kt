package hd.app.data

/** Подпись места для карт, восстановленных из покупки. */
const val RESTORED_PLACE = "Город не указан"
