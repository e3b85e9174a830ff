/*
 * Drives a MotionController for 40 hand-sent frames and prints what it hands back. A
 * BroadcastFrameClock is the frame clock of runBlocking's context, and `frameMillis` feeds both
 * the controller's clockOverride and the frame times. On each frame the loop makes the modifier's
 * apply calls, starts runAnimations once, and then suspends for 16 ms. After the loop it
 * deactivates mutation, prints the handoff values and the change flags, and resets the controller.
 */
package app.motion.example

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import app.motion.MotionController
import app.motion.MutationTarget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The two floats packed in [packed]. */
private fun pair(packed: Long?) = packed?.let { "(${unpackFloat1(it)}, ${unpackFloat2(it)})" }

/** Drives a [MotionController] for a few dozen frames, as a Compose window and modifier would. */
fun main() {
    // Frames reach the runBlocking context only when sendFrame is called, so the loop sets the
    // pace.
    val clock = BroadcastFrameClock()
    var frameMillis = 0L
    val controller = MotionController()
    // The controller reads the loop's `frameMillis`, so its timing follows the loop and not the
    // wall clock.
    controller.clockOverride = { frameMillis }
    val size = packFloats(100f, 50f)
    // The sizeProvider reports the same 100x50 size that the modifier passes to applySize.
    controller.setTarget(MutationTarget({ bl.m.g(size) }) { overrides, _ ->
        // The drag: scale grows and the offset moves each frame, size and angle stay put.
        overrides.scaleX = 1.2f + frameMillis / 1000f
        overrides.scaleY = 1.5f + frameMillis / 1000f
        overrides.size = packFloats(120f, 60f)
        overrides.offset = packFloats(frameMillis / 10f, 0f)
        overrides.angle = packFloats(15f, 0f)
    })
    // With skipCatchUp false, the tests expect the state MutatingPendingCatchUp and not Mutating.
    controller.setMutationActive(true, skipCatchUp = false)
    runBlocking(clock) {
        for (frame in 0 until 40) {
            // Frame 39 lands at 624 ms; sendFrame takes nanoseconds, hence the factor of
            // 1_000_000.
            frameMillis = frame * 16L
            clock.sendFrame(frameMillis * 1_000_000)
            // The modifier's pass, with its own current values.
            val s = controller.applySize(size, size)
            val x = controller.applyScaleX(1f)
            val y = controller.applyScaleY(1f)
            val o = controller.applyOffset(ay.o.a.l())
            val a = controller.applyAngle(ay.aX.a.a())
            // This starts only after frame 0's pass has set the overrides. runAnimations keeps
            // suspending across the later frames.
            if (frame == 0) launch { controller.runAnimations() }
            // This prints frames 0, 4, …, 36, which gives ten lines.
            if (frame % 4 == 0) {
                println(
                    "frame $frame ${controller.state}: scaleX=$x scaleY=$y " +
                        "size=${pair(s)} offset=${pair(o)} angle=${pair(a)}",
                )
            }
            // The delay suspends the loop so that the launched runAnimations coroutine gets to
            // run.
            delay(16)
        }
    }
    // The tests expect Handoff here, with the handoff values and velocities captured.
    controller.setMutationActive(false, skipCatchUp = false)
    println("${controller.state}: handoffScaleX=${controller.handoffScaleX} handoffScaleY=${controller.handoffScaleY}")
    println(
        "handoffSize=${pair(controller.handoffSize?.a())} handoffOffset=${pair(controller.handoffOffset?.a())} " +
            "handoffAngle=${pair(controller.handoffAngle?.a())}",
    )
    println("scaleValue=${controller.scaleValue} frameSize=${controller.frameSize}")
    println(
        "changes: offset=${controller.hasOffsetChange()} scaleX=${controller.hasScaleXChange()} " +
            "scaleY=${controller.hasScaleYChange()} size=${controller.hasSizeChange()}",
    )
    // The tests expect Idle afterwards, with no target, no captured values and no changes.
    controller.reset()
    println("after reset: ${controller.state}")
}
