/*
 * Holds a DefinitionKind together with a read-only list of GapReading values.
 */
package hd.app.chart

import hd.engine.DefinitionKind

  class Reading(val kind: DefinitionKind, val gaps: List<GapReading>)
