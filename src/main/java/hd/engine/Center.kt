package hd.engine

/** Девять энергетических центров. */
enum class Center {
    /**
     * Constant order fixes ordinal() and entries order; reordering changes both.
     */
    HEAD, AJNA, THROAT, G, HEART, SPLEEN, SOLAR_PLEXUS, SACRAL, ROOT
}
