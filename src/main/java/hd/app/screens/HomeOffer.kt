package hd.app.screens

// Пункты предложений на главной с подписями кнопок
enum class HomeOffer(val text: String) {
    /**
     * Each entry holds its fixed Russian caption.
     */
    SUBSCRIBE("Оформить подписку"), CLOSE("Выбрать близкого"), PURCHASES("Мои покупки")
}
