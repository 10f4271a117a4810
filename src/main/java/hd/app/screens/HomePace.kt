package hd.app.screens

// Шаги анимации главного экрана. После 3 с прогрева считается средний интервал кадра
// за каждые 90 кадров; если он больше 24 мс, шаги увеличиваются до 30 и 90 мс.
// Интервалы больше 250 мс не учитываются.
internal class HomePace {
    var sphereStep = 15L
        private set
    var lightStep = 45L
        private set
    private var warm = 0L
    private var sum = 0L
    private var count = 0

    fun onFrame(gap: Long) {
        // Once steps are raised, sampling stops for good and the slower pace is never undone.
        if (sphereStep != 15L || gap > 250L) {
            return
        }
        warm += gap
        if (warm < 3000L) {
            return
        }
        sum += gap
        count += 1
        if (count < 90) {
            return
        }
        // Integer division, so 2200 ms over 90 frames gives 24 and keeps the fast steps.
        if (sum / count > 24L) {
            sphereStep = 30L
            lightStep = 90L
        }
        sum = 0L
        count = 0
    }
}
