package hd.app.screens

// Вид навигационной кнопки: меню, назад или закрыть
enum class NavIcon {
    /**
     * Separate from HomeOffer.CLOSE in this package.
     */
    MENU, BACK, CLOSE
}
