// Stand-in for the obfuscated velocity tracker of the library. Hands on to Compose's
// VelocityTracker.
package aN

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.util.packFloats

/** Tracks the velocity of positions over time. */
class f {
    private val tracker = VelocityTracker()

    /** Adds the sample [position] at [timeMillis]. */
    fun a(timeMillis: Long, position: Offset) = tracker.addPosition(timeMillis, position)

    /** The velocity, x and y packed in a Long. */
    fun b(): Long = tracker.calculateVelocity().let { packFloats(it.x, it.y) }

    /** Drops all samples. */
    fun c() = tracker.resetTracking()
}
