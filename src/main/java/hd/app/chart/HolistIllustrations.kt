// Stand-in art for the work guide's pictures: one solid shape each, in distinct colours.
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette

/** The key person's mark: a solid circle [size] dp across. */
@Composable
fun HolistKeyIllustration(size: Int) = Box(Modifier.size(size.dp).background(Palette.personA, CircleShape))

/** The backup mark: a solid rounded square. */
@Composable
fun HolistBackupIllustration() = Box(Modifier.size(18.dp).background(Palette.personB, RoundedCornerShape(4.dp)))
