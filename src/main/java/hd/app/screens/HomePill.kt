package hd.app.screens

// Кнопка-пилюля раздела с подписью и целью перехода
class HomePill(val title: String, val target: HomeTarget, val free: Boolean = false)
