// Stand-in for the obfuscated position factory of the library. Hands on to Compose's Offset.
package ax

import androidx.compose.ui.geometry.Offset

/** Creates positions. */
object e_2 {
    /** The position for the packed float pair [packed]. */
    fun e(packed: Long): Offset = Offset(packed)
}
