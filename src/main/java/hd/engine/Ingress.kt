package hd.engine

/** Переход планеты через границу ворот. */
data class Ingress(val planet: Planet, val jd: Double, val fromGate: Int, val toGate: Int)
