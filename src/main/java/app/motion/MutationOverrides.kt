/*
 * Holds the values the controller uses in place of the modifier's own while mutating, one per
 * property. Each setter stores the value and raises its flag, even when the value equals the
 * default. The flags, not the values, mark which overrides are in force.
 */
package app.motion

import ay.aX

/** The values that replace the modifier's own while mutating; each `hasX` turns true once set. */
class MutationOverrides {
    var hasScaleX = false
        private set
    var hasScaleY = false
        private set
    var hasSize = false
        private set
    var hasOffset = false
        private set
    var hasAngle = false
        private set

    var scaleX: Float = 1f
        set(value) {
            field = value
            hasScaleX = true
        }
    var scaleY: Float = 1f
        set(value) {
            field = value
            hasScaleY = true
        }
    /**
     * Any write counts, so writing the default value still raises hasSize.
     */
    var size: Long = bl.m.a.a()
        set(value) {
            field = value
            hasSize = true
        }
    var offset: Long = ay.o.a.l()
        set(value) {
            field = value
            hasOffset = true
        }
    var angle: Long = aX.a.a()
        set(value) {
            field = value
            hasAngle = true
        }

    /** Turns every override off. */
    fun clear() {
        // Only the flags drop; the last values stay in their fields until they are set again.
        hasScaleX = false
        hasScaleY = false
        hasSize = false
        hasOffset = false
        hasAngle = false
    }
}
