// Stand-in for the obfuscated converter of a packed float pair. Hands on to Compose's
// TwoWayConverter and ui-util packing.
package aB

import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2

/** Holds the converter of a packed float pair. */
class e_2 private constructor() {
    companion object a {
        /** The converter between a packed float pair and a 2D animation vector. */
        fun c(): TwoWayConverter<Long, e.s> = TwoWayConverter(
            { AnimationVector2D(unpackFloat1(it), unpackFloat2(it)) },
            { packFloats(it.v1, it.v2) },
        )
    }
}
