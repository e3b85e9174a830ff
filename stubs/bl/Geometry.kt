// Stand-in for the obfuscated size (m), bounds (q) and velocity (w) of the library, each a Long
// that packs two floats. Hands on to Compose's Size and ui-util packing.
package bl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2

/** A size, width and height packed in a Long. */
@JvmInline
value class m(private val packed: Long) {
    /** Unboxes the packed value. */
    fun a(): Long = packed

    companion object a {
        /** The zero size. */
        fun a(): Long = Size.Zero.packedValue

        /** The width of [size]. */
        fun a(size: Long): Float = Size(size).width

        /** The height of [size]. */
        fun b(size: Long): Float = Size(size).height

        /** [x] less [y]. */
        fun a(x: Long, y: Long): Long = Size(a(x) - a(y), b(x) - b(y)).packedValue

        /** [x] plus [y]. */
        fun b(x: Long, y: Long): Long = Size(a(x) + a(y), b(x) + b(y)).packedValue

        /** Whether [x] and [y] are the same size. */
        fun c(x: Long, y: Long): Boolean = Size(x) == Size(y)

        /** Boxes [size]. */
        fun g(size: Long): m = m(size)
    }
}

/** The bounds handed to onMutate, boxed around a packed size. */
@JvmInline
value class q(private val packed: Long) {
    companion object {
        /** Boxes [packed]. */
        fun d(packed: Long): q = q(packed)
    }
}

/** A velocity, x and y packed in a Long. */
class w private constructor() {
    companion object a {
        /** The zero velocity. */
        fun a(): Long = packFloats(0f, 0f)

        /** The x of [velocity]. */
        fun a(velocity: Long): Float = unpackFloat1(velocity)

        /** The y of [velocity]. */
        fun b(velocity: Long): Float = unpackFloat2(velocity)
    }
}
