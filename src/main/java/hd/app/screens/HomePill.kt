package hd.app.screens

// Кнопка-пилюля раздела с подписью и целью перехода
internal class HomePill(val title: String, val target: HomeTarget, val free: Boolean = false)
