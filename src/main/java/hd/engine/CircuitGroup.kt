package hd.engine

//region Моторы и контуры
enum class CircuitGroup { INDIVIDUAL, COLLECTIVE, TRIBAL }
//endregion
