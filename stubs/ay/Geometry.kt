// Stand-in for the obfuscated geometry of the library: an offset (o) and an angle (aX), each a
// Long that packs two floats, the first in the high 32 bits. Hands on to Compose's Offset and
// ui-util packing.
package ay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.util.packFloats

/** An offset, boxed around its packed value. */
@JvmInline
value class o(private val packed: Long) {
    /** Unboxes the packed value. */
    fun a(): Long = packed

    companion object a {
        /** The zero offset. */
        fun l(): Long = Offset.Zero.packedValue

        /** Boxes [packed]. */
        fun i(packed: Long): o = o(packed)
    }
}

/** An angle, boxed around its two packed floats. */
@JvmInline
value class aX(private val packed: Long) {
    /** Unboxes the packed value. */
    fun a(): Long = packed

    companion object a {
        /** The zero angle. */
        fun a(): Long = packFloats(0f, 0f)

        /** Boxes [packed]. */
        fun f(packed: Long): aX = aX(packed)
    }
}
