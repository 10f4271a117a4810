/*
 * Names the three dream fields that DreamDefinition sorts activations into.
 */
package hd.engine

enum class DreamArea { LIGHT_FIELD, EARTH_PLANE, DEMON_REALM }
