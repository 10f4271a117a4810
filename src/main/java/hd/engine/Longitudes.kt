package hd.engine

/**
 * Долготы явно переданных планет; обязательны [Planet.SUN] и
 * [Planet.NORTH_NODE]. Земля и Южный узел выводятся автоматически —
 * их передавать нельзя.
 */
data class Longitudes(val byPlanet: Map<Planet, Double>) {
    init {
        require(Planet.SUN in byPlanet) { "нет долготы Солнца" }
        require(Planet.NORTH_NODE in byPlanet) { "нет долготы Северного узла" }
        byPlanet.keys.forEach { planet ->
            require(!planet.isDerived) { "$planet выводится автоматически, передавать не нужно" }
        }
    }

    /** Полный набор долгот: переданные + выведенные Земля (+180) и Южный узел (+180). */
    fun expanded(): Map<Planet, Double> {
        // getValue cannot throw here, because init requires both Sun and North Node keys.
        val sun = byPlanet.getValue(Planet.SUN)
        val node = byPlanet.getValue(Planet.NORTH_NODE)
        // On duplicate keys the right-hand map wins, so Earth and South Node are always recomputed
        // from Sun and node.
        return byPlanet + mapOf(
            Planet.EARTH to Wheel.normalize(sun + 180.0),
            Planet.SOUTH_NODE to Wheel.normalize(node + 180.0),
        )
    }
}
