package hd.app.chart

/**
 * Дата с ключом [key] и моментом [jd].
 */
class SolarBig(val key: String, val jd: Double)
