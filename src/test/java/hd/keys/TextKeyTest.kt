/*
 * Checks TextKey parsing of a subject, name=value facets and a view, the canonical text that sorts
 * facets and puts the view last, and Fallback's chain, which drops facets from most to least
 * specific and then generalizes a gate line to its gate.
 */
package hd.keys

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TextKeyTest {

    @Test
    fun parseReadsFacetsAndViewInAnyOrder() {
        // Surrounding spaces and any facet order are accepted, and view is taken out of the facet
        // map into its own field.
        val k = TextKey.parse("  gate.7.5  side=d view=short planet=sun ")
        assertEquals(TextKey("gate.7.5", mapOf("planet" to "sun", "side" to "d"), View.SHORT), k)
        assertEquals("gate.7.5 planet=sun side=d view=short", k.canonical())
        // Parsing the canonical form gives back an equal key.
        assertEquals(k, TextKey.parse(k.canonical()))
    }

    @Test
    fun parseRefusesMalformedKeys() {
        // The bad keys cover a blank key, a facet before the subject, a facet without "=", an
        // empty value, an empty name and a view value in the wrong case.
        for (bad in listOf("   ", "planet=sun gate.7", "gate.7 planet", "gate.7 planet=", "gate.7 =sun", "gate.7 view=Short"))
            assertThrows(bad, IllegalArgumentException::class.java) { TextKey.parse(bad) }
    }

    @Test
    fun fallbackChainDropsFacetsFromMostToLeastSpecific() {
        val key = TextKey.parse("gate.7.5 context=c link=l planet=p zeta=z alpha=a view=hint")
        assertEquals(
            listOf(
                "gate.7.5 alpha=a context=c link=l planet=p zeta=z view=hint",
                "gate.7.5 alpha=a context=c planet=p zeta=z view=hint",   // link first
                "gate.7.5 alpha=a context=c zeta=z view=hint",            // then planet
                "gate.7.5 alpha=a zeta=z view=hint",                      // context last of DROP_ORDER
                "gate.7.5 zeta=z view=hint",                              // the rest alphabetically
                "gate.7.5 view=hint",
                "gate.7 view=hint",                                       // the line's gate
            ),
            Fallback.chain(key).map { it.canonical() },
        )
        // only a gate line generalizes
        assertEquals(listOf("center.3.1 side=d view=full", "center.3.1 view=full"),
            Fallback.chain(TextKey.parse("center.3.1 side=d")).map { it.canonical() })
    }
}
