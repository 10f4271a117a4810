package hd.engine

/**
 * Тип цикла: транзит [planet] под углом [angleDeg] к своему натальному месту; `0.0` коньюнкция,
 * `180.0` оппозиция
 *
 * @property approximateDays Примерный период цикла в сутках.
 */
enum class CycleKind(val planet: Planet, val angleDeg: Double, val approximateDays: Double) {

    /** Лунный возврат: коньюнкция Луны к своему натальному месту. */
    LUNAR_RETURN(Planet.MOON, 0.0, 27.32),

    /** Возврат Солнца в свою точку в солнечном году. */
    SOLAR_RETURN(Planet.SUN, 0.0, 365.24),

    /** Возврат Юпитера на натальное место. */
    JUPITER_RETURN(Planet.JUPITER, 0.0, 4332.6),

    /** Возврат Сатурна на натальное место. */
    SATURN_RETURN(Planet.SATURN, 0.0, 10759.0),

    /** Оппозиция Урана: 180 градусов от натального места. */
    URANUS_OPPOSITION(Planet.URANUS, 180.0, 15344.5),

    /** Chiron возвращается в свое положение  */
    CHIRON_RETURN(Planet.CHIRON, 0.0, 18413.0);

    /** Угол цикла ненулевой, то есть это не коньюнкция. */
    val isOpposition: Boolean get() = angleDeg != 0.0
}
