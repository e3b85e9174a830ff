// Stand-in for the obfuscated animation classes of the library. Hands on to Compose's
// Animatable, its animation vectors and converters.
package e

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorConverter

/** The 1D animation vector. */
typealias p = androidx.compose.animation.core.AnimationVector1D

/** The 2D animation vector of sizes and angles. */
typealias q = androidx.compose.animation.core.AnimationVector2D

/** The 2D animation vector of offsets. */
typealias s = androidx.compose.animation.core.AnimationVector2D

/** An animatable value; needs a MonotonicFrameClock in the caller's context to animate. */
class b_2<T, V : AnimationVector>(initialValue: T, converter: TwoWayConverter<T, V>) {
    private val animatable = Animatable(initialValue, converter)

    /** Snaps to [value], stopping any running animation. */
    suspend fun a(value: T) = animatable.snapTo(value)

    /** Animates to [target] and returns when the animation ends; [block] runs each frame. */
    suspend fun a(target: T, block: (b_2<T, V>.() -> Unit)?) {
        animatable.animateTo(target, block = block?.let { f -> { f(this@b_2) } })
    }

    /** The current value. */
    fun d(): T = animatable.value

    /** Whether an animation is running. */
    fun g(): Boolean = animatable.isRunning
}

/** Creates Float animatables. */
object c {
    /** A Float animatable that starts at [value]. */
    fun a(value: Float): b_2<Float, p> = b_2(value, Float.VectorConverter)
}

/** Converters of the size. */
object aB_2 {
    /** The converter between a size and [q]. */
    fun a(companion: bl.m.a): TwoWayConverter<bl.m, q> = aB.e_2.a.c().let { pair ->
        TwoWayConverter({ pair.convertToVector(it.a()) }, { bl.m.g(pair.convertFromVector(it)) })
    }
}
