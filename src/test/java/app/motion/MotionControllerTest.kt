/*
 * Tests MotionController's state changes, its apply pass, the catch-up animation, handoff capture
 * and reset. Time has two sources: `now` drives the controller through clockOverride, while
 * frames() also sends `now` to the shared clock for the animations. `drift` shifts every value the
 * target's onMutate writes, so overridden() always gives the overrides of the latest frame. The
 * helpers build on each other: active sets up a controller, pass runs one modifier pass, and
 * mutate advances time and passes.
 */
package app.motion

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class MotionControllerTest {
    private val clock = BroadcastFrameClock()
    private var now = 0L
    private var drift = 0f
    private val small = packFloats(100f, 50f)
    /**
     * These are ordered like pass: scaleX, scaleY, size, offset, angle. The zeros for offset and
     * angle are what pass hands in.
     */
    private val identity = listOf<Any>(1f, 1f, small, 0L, 0L)

    /** What the target's onMutate writes, in the order of [pass]. */
    private fun overridden() = listOf<Any>(
        2f + drift,
        3f + drift,
        packFloats(120f + drift, 60f + drift),
        packFloats(10f + drift, 0f),
        packFloats(90f + drift, 0f),
    )

    /**
     * Writing all five values raises every hasX flag on each call.
     */
    private fun target(sizeProvider: (() -> bl.m)?) = MutationTarget(sizeProvider) { o, _ ->
        val v = overridden()
        o.scaleX = v[0] as Float
        o.scaleY = v[1] as Float
        o.size = v[2] as Long
        o.offset = v[3] as Long
        o.angle = v[4] as Long
    }

    /**
     * The default sizeProvider reports `small`, the 100x50 size that frameSize is checked against.
     */
    private fun active(skipCatchUp: Boolean, sizeProvider: (() -> bl.m)? = { bl.m.g(small) }) =
        MotionController().apply {
            clockOverride = { now }
            setTarget(target(sizeProvider))
            setMutationActive(true, skipCatchUp)
        }

    /** The modifier's pass over one frame, with its own identity values. */
    private fun MotionController.pass(): List<Any> {
        val size = applySize(small, small)
        return listOf(applyScaleX(1f), applyScaleY(1f), size, applyOffset(0L), applyAngle(0L))
    }

    /** Passes [n] frames while the overrides move at one unit a second. */
    private fun MotionController.mutate(n: Int) = repeat(n) {
        // No clock frame is sent here, so only clockOverride sees time move. After six calls now
        // is 96 and drift is 0.096.
        now += 16
        drift = now / 1000f
        pass()
    }

    private suspend fun frames(n: Int) = repeat(n) {
        now += 16
        clock.sendFrame(now * 1_000_000)
        // The yield lets runAnimations handle the frame before the next one is sent.
        yield()
    }

    private fun MotionController.handoff() =
        listOf(handoffScaleX, handoffScaleY, handoffSize?.a(), handoffOffset?.a(), handoffAngle?.a())

    @Test
    fun setMutationActiveMovesBetweenStates() {
        val c = MotionController()
        // Without skipping, activation waits for catch-up. Deactivation hands off, and activating
        // with skip goes straight to Mutating.
        c.setMutationActive(true, skipCatchUp = false)
        assertEquals(MutationState.MutatingPendingCatchUp, c.state)
        c.setMutationActive(false, skipCatchUp = false)
        assertEquals(MutationState.Handoff, c.state)
        c.setMutationActive(true, skipCatchUp = true)
        assertEquals(MutationState.Mutating, c.state)
    }

    @Test
    fun setTargetKeepsLastNonNullTarget() {
        val c = MotionController()
        val t = target(null)
        c.setTarget(t)
        // A null target is not stored as the target, but it does clear currentTarget.
        c.setTarget(null)
        assertSame(t, c.target)
        assertNull(c.currentTarget)
    }

    @Test
    fun applySizeDispatchesOnMutateOnlyWhileMutatingWithACurrentTarget() {
        var calls = 0
        val c = MotionController()
        c.setTarget(MutationTarget(null) { o, _ -> calls++; o.size = packFloats(7f, 7f) })
        assertEquals(small, c.applySize(small, small))
        c.setMutationActive(true, skipCatchUp = true)
        assertEquals(packFloats(7f, 7f), c.applySize(small, small))
        c.setTarget(null)
        c.applySize(small, small)
        // Only the middle call counts: the first happens before mutating, and the last has no
        // current target.
        assertEquals(1, calls)
    }

    @Test
    fun applyReturnsOverridesOnlyWhenMutating() {
        assertEquals(overridden(), active(skipCatchUp = true).pass())
        // While catch-up is pending, the pass gives back the modifier's own values.
        assertEquals(identity, active(skipCatchUp = false).pass())
        assertEquals(identity, MotionController().pass())
    }

    @Test
    fun runAnimationsCatchesUpToOverrides() = runBlocking(clock) {
        val c = active(skipCatchUp = false)
        c.pass()
        val job = launch { c.runAnimations() }
        frames(1)
        assertEquals(MutationState.MutatingCatchingUp, c.state)
        // This allows up to 200 frames, or 3.2 s of clock time, for the animations to end.
        repeat(200) { if (job.isActive) frames(1) }
        assertEquals(MutationState.Mutating, c.state)
        val animated = listOf<Any>(
            c.scaleAnimator.d(),
            c.scaleYAnimator.d(),
            c.sizeAnimator.d().a(),
            c.offsetAnimator.d().a(),
            c.angleAnimator.d().a(),
        )
        assertEquals(overridden(), animated)
        // A second run while Mutating must leave the state unchanged.
        launch { c.runAnimations() }
        frames(1)
        assertEquals(MutationState.Mutating, c.state)
    }

    @Test
    fun catchUpAddsOverrideChangeToScaleAndSizeOnly() = runBlocking(clock) {
        val c = active(skipCatchUp = false)
        c.pass()
        val job = launch { c.runAnimations() }
        frames(3)
        // Every override now sits exactly one unit above what the first pass wrote with drift 0.
        drift = 1f
        val applied = c.pass()
        // All animators are still running, so this pass falls in the middle of catch-up.
        assertTrue(c.scaleAnimator.g() && c.sizeAnimator.g() && c.offsetAnimator.g() && c.angleAnimator.g())
        val size = c.sizeAnimator.d().a()
        val expected = listOf<Any>(
            c.scaleAnimator.d() + 1f,
            c.scaleYAnimator.d() + 1f,
            packFloats(unpackFloat1(size) + 1f, unpackFloat2(size) + 1f),
            c.offsetAnimator.d().a(),
            c.angleAnimator.d().a(),
        )
        // Scales and size get the override's change added on top of the animated value; offset and
        // angle show only the animated value.
        assertEquals(expected, applied)
        job.cancel()
    }

    @Test
    fun handoffKeepsLastMutatedValuesAndVelocity() {
        val c = active(skipCatchUp = true)
        c.mutate(6)
        // Nothing is captured while mutation is still active.
        assertEquals(listOf(null, null, null, null, null), c.handoff())
        val last = overridden()
        c.setMutationActive(false, skipCatchUp = false)
        c.mutate(1)
        // The handoff holds the sixth frame's values (drift 0.096), not those of the pass after
        // deactivation (drift 0.112).
        assertEquals(last, c.handoff())
        // scaleX rises by drift, which is one unit a second, so the captured velocity is about 1.
        assertEquals(1f, c.scaleValue!!.value, 0.01f)
        assertEquals(100f to 50f, c.frameSize!!.v1 to c.frameSize!!.v2)
    }

    @Test
    fun frameSizeFallsBackToSizeSamplesWhenProviderIsUnspecified() {
        // With an unspecified provided size, frameSize falls back to the size samples, which grow
        // one unit a second in each dimension.
        val c = active(skipCatchUp = true) { bl.m.g(Size.Unspecified.packedValue) }
        c.mutate(6)
        c.setMutationActive(false, skipCatchUp = false)
        assertEquals(1f, c.frameSize!!.v1, 0.01f)
        assertEquals(1f, c.frameSize!!.v2, 0.01f)
    }

    @Test
    fun activationRulesKeepOverridesAndHandoffValues() {
        val c = MotionController()
        c.setMutationActive(false, skipCatchUp = false)
        assertEquals(MutationState.Idle, c.state)
        c.setMutationActive(true, skipCatchUp = true)
        c.overrides.scaleX = 2f
        // Activating again while Mutating keeps both the state and the overrides.
        c.setMutationActive(true, skipCatchUp = false)
        assertEquals(MutationState.Mutating, c.state)
        assertTrue(c.overrides.hasScaleX)
        c.setMutationActive(false, skipCatchUp = false)
        val captured = c.scaleValue
        // A repeated deactivation keeps the same captured object.
        c.setMutationActive(false, skipCatchUp = false)
        assertSame(captured, c.scaleValue)
        c.setMutationActive(true, skipCatchUp = true)
        // Reactivating clears both the overrides and the captured values.
        assertFalse(c.overrides.hasScaleX)
        assertNull(c.scaleValue)
    }

    @Test
    fun hasChangeFollowsOnMutateOverridesOrRecordedValues() {
        val c = active(skipCatchUp = true)
        c.applySize(small, small)
        assertTrue(c.hasOffsetChange() && c.hasScaleXChange() && c.hasScaleYChange() && c.hasSizeChange())

        val plain = MotionController()
        plain.setTarget(MutationTarget(null, null))
        plain.setMutationActive(true, skipCatchUp = true)
        plain.overrides.scaleX = 2f
        // A written override alone does not count as a change until an apply call records it.
        assertFalse(plain.hasScaleXChange())
        plain.applyScaleX(1f)
        assertTrue(plain.hasScaleXChange())
    }

    @Test
    fun resetReturnsToIdleWithoutTargetOrChanges() {
        val c = active(skipCatchUp = true)
        c.mutate(2)
        c.setMutationActive(false, skipCatchUp = false)
        c.reset()
        assertEquals(MutationState.Idle, c.state)
        assertNull(c.target)
        assertNull(c.scaleValue)
        assertFalse(c.overrides.hasScaleX || c.hasOffsetChange() || c.hasScaleXChange() || c.hasSizeChange())
    }

    @Test
    fun sizeConverterIgnoresBoundsAndGivesLastSize() {
        val c = active(skipCatchUp = true)
        c.pass()
        // The bounds passed in are ignored; the result is the size from the last pass.
        assertEquals(overridden()[2], c.sizeConverter(bl.q.d(small)).a())
    }
}
