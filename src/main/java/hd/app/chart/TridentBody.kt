/*
 * Composes the trident text built from the profile through the shared Body composable.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts

@Composable
fun TridentBody(profile: PentaProfile) = Body(PentaWorkTexts.trident(profile), emptySet(), true)
