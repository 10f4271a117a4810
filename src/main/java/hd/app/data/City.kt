package hd.app.data

/** One city: its name, region and time zone. */
data class City(val name: String, val region: String, val zone: String) {
    /** The suggestion as shown: "name, region", or just the name if there is no region. */
    val label: String get() = if (region.isEmpty()) name else "$name, $region"
}
