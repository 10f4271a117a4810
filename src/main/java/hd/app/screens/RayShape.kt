package hd.app.screens

import androidx.compose.ui.geometry.Offset

/** geometry the ray light travels along. [rayAt] maps the parameter u to a point and a
 * ray runs from [rayFrom] to [rayTo]. the two origin points are exposed as [rayStart]
 * and [rayOut]. **/
interface RayShape {
    /** rays are only drawn once the geometry is ready **/
    val rayReady: Boolean

    /** travel window in u **/
    val rayFrom: Float
    /**
     * a ray whose u reaches this value is dropped; if it is not above rayFrom, rays expire on
     * their first draw.
     */
    val rayTo: Float

    /** point on the path at parameter [u] **/
    fun rayAt(u: Float): Offset
    val rayStart: Offset
    val rayOut: Offset

    /** px length of the path, used to turn distances into u **/
    val rayLength: Float
}
