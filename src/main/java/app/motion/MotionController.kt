package app.motion

import X.bD

import ay.aX

import e.aB_2

import androidx.compose.animation.core.TwoWayConverter

import kotlin.time.TimeSource

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class MotionController {
    private val stateFlow = bD.a(MutationState.Idle)
    var state: MutationState
        get() = stateFlow.d()
        set(value) {
            stateFlow.a(value)
        }

    var target: MutationTarget? = null
        private set

    var currentTarget: MutationTarget? = null
        private set

    val overrides = MutationOverrides()
    private var listener: aQ.A? = null

    var offsetValue: Long = ay.o.a.l()
        private set
    var scaleX: Float = 1f
        private set
    var scaleY: Float = 1f
        private set
    private var angle: Long = aX.a.a()
    private var size: Long = bl.m.a.a()

    private var animatedScaleY: Float = 1f
    private var animatedSize: Long = bl.m.a.a()

    private var pendingScaleX = 1f
    private var pendingScaleY = 1f
    private var pendingSize: Long = bl.m.a.a()
    private var pendingOffset: Long = ay.o.a.l()
    private var pendingAngle: Long = aX.a.a()

    var overrideScaleX: Float = 1f
        private set
    var overrideScaleY: Float = 1f
        private set
    var overrideSize: Long = bl.m.a.a()
        private set
    var overrideOffset: Long = ay.o.a.l()
        private set
    var overrideAngle: Long = aX.a.a()
        private set

    private var floatAnimation: aN.f? = null
    private var sizeAnimation: aN.f? = null

    var scaleValue: e.p? = null
        private set
    var frameSize: e.q? = null
        private set

    /**
     * With LazyThreadSafetyMode.NONE, the first access to each animator must come from a single
     * thread.
     */
    val scaleAnimator: e.b_2<Float, e.p> by lazy(LazyThreadSafetyMode.NONE) { createScaleAnimator() }
    val scaleYAnimator: e.b_2<Float, e.p> by lazy(LazyThreadSafetyMode.NONE) { createScaleYAnimator() }
    val sizeAnimator: e.b_2<bl.m, e.q> by lazy(LazyThreadSafetyMode.NONE) { createSizeAnimator() }
    val offsetAnimator: e.b_2<ay.o, e.s> by lazy(LazyThreadSafetyMode.NONE) { createOffsetAnimator() }
    val angleAnimator: e.b_2<aX, e.q> by lazy(LazyThreadSafetyMode.NONE) { createAngleAnimator() }

    /**
     * Whether the controller is in the synchronous mutation pipeline.
     *
     * True in [MutationState.MutatingPendingCatchUp], [MutationState.MutatingCatchingUp],
     * and [MutationState.Mutating].
     */
    val isMutating: Boolean
        get() = state == MutationState.MutatingPendingCatchUp ||
            state == MutationState.MutatingCatchingUp ||
            state == MutationState.Mutating

    /**
     * Whether the controller is in post-mutation handoff.
     */
    val isHandoff: Boolean
        get() = state == MutationState.Handoff

    /**
     * Returns the current handoff angle during handoff, or `null` when not in handoff.
     */
    val handoffAngle: aX? get() = if (isHandoff) aX.f(angle) else null

    /**
     * Returns the current handoff size during handoff, or `null` when not in handoff.
     */
    val handoffSize: bl.m? get() = if (isHandoff) bl.m.g(size) else null

    /**
     * Returns the current handoff offset during handoff, or `null` when not in handoff.
     */
    val handoffOffset: ay.o? get() = if (isHandoff) ay.o.i(offsetValue) else null

    /**
     * Returns the current handoff scaleX during handoff, or `null` when not in handoff.
     */
    val handoffScaleX: Float? get() = if (isHandoff) scaleX else null

    /**
     * Returns the current handoff scaleY during handoff, or `null` when not in handoff.
     */
    val handoffScaleY: Float? get() = if (isHandoff) scaleY else null

    /**
     * Activates or deactivates the synchronous mutation pipeline.
     *
     * @param active `true` to enter mutation mode, `false` to enter handoff.
     * @param skipCatchUp When `true` and [active] is `true`, transitions directly
     *   to [MutationState.Mutating] (no overrides to catch up to).
     *   When `false`, transitions to [MutationState.MutatingPendingCatchUp] (catch-up needed).
     */
    fun setMutationActive(active: Boolean, skipCatchUp: Boolean) {
        if (active) {
            // Activating while already mutating does nothing, so overrides set during mutation are
            // kept.
            if (state == MutationState.Idle || state == MutationState.Handoff) {
                overrides.clear()
                state = if (skipCatchUp) MutationState.Mutating else MutationState.MutatingPendingCatchUp
                // Clear the values captured for the previous handoff
                scaleValue = null
                frameSize = null
            }
        } else {
            // Deactivating from Idle or Handoff does nothing and keeps the handoff values.
            if (state == MutationState.MutatingPendingCatchUp ||
                state == MutationState.MutatingCatchingUp ||
                state == MutationState.Mutating
            ) {
                state = MutationState.Handoff
                // Captures scaleValue and frameSize once, at the switch to Handoff.
                updateFloatValues()
            }
        }
    }

    /**
     * Sets the [MutationTarget] for this element.
     *
     * When [t] is non-null it becomes the editing target.
     * [currentTarget] is always updated to match [t], including when `null`.
     */
    fun setTarget(t: MutationTarget?) {
        // target keeps the last non-null value. currentTarget follows t exactly, so onMutate stops
        // when t is null.
        if (t != null) {
            target = t
        }
        currentTarget = t
    }

    /**
     * Sets the [aQ.A] listener.
     */
    fun setListener(l: aQ.A) {
        listener = l
    }

    private val startMark = TimeSource.Monotonic.markNow()

    /** Gives the current time in milliseconds in place of the monotonic clock; `null` keeps it. */
    var clockOverride: (() -> Long)? = null

    /** Current time in milliseconds, from [clockOverride] when set, else from a monotonic clock. */
    private fun elapsedTimeMillis(): Long {
        return clockOverride?.invoke() ?: startMark.elapsedNow().inWholeMilliseconds
    }

    private fun updateFloatValues() {
        // Only applyScaleY pushes float samples, so this reflects scaleY samples; a missing or NaN
        // reading becomes 0f.
        scaleValue = e.p(floatAnimation?.b()?.let { bl.w.a(it) }?.takeIf { !it.isNaN() } ?: 0f)

        // Prefer the exact value from the target's size provider when it is specified
        // (an unspecified value has NaN in both halves).
        val sizing = target?.sizeProvider?.invoke()
        // The mask drops the sign bit of each half, so a NaN pair matches whichever sign it
        // carries.
        if (sizing != null && (sizing.a() and 0x7FFFFFFF7FFFFFFFL) != 0x7FC000007FC00000L) {
            frameSize = e.q(
                Float.fromBits((sizing.a() shr 32).toInt()),
                Float.fromBits((sizing.a() and 0xFFFFFFFFL).toInt()),
            )
        } else {
            // Fall back to the values derived from the recorded size samples.
            val rawBits = sizeAnimation?.b() ?: bl.w.a.a()
            frameSize = e.q(
                bl.w.a(rawBits).takeIf { !it.isNaN() } ?: 0f,
                bl.w.b(rawBits).takeIf { !it.isNaN() } ?: 0f,
            )
        }
    }

    /**
     * Ignores the bounds passed in and always returns the last recorded size.
     */
    val sizeConverter: (bl.q) -> bl.m = { this.readSize(it) }

    private fun readSize(boundsSize: bl.q): bl.m = bl.m.g(size)

    private fun pushFloatSample(f: Float) {
        // Created on first sample. reset only calls c() on it and keeps the instance.
        if (floatAnimation == null) floatAnimation = aN.f()
        // Pack (f, 0f) into a Long: f in high 32 bits, 0f in low.
        floatAnimation?.a(
            elapsedTimeMillis(),
            ax.e_2.e(
                (f.toRawBits().toLong() shl 32) or
                    (0f.toRawBits().toLong() and 0xFFFFFFFFL),
            ),
        )
    }

    private fun pushSizeSample(size: Long) {
        if (sizeAnimation == null) sizeAnimation = aN.f()
        // Pack the width/height float bits into a Long: width high, height low.
        val wBits = bl.m.a(size).toRawBits()
        val hBits = bl.m.b(size).toRawBits()
        sizeAnimation?.a(
            elapsedTimeMillis(),
            ax.e_2.e((wBits.toLong() shl 32) or (hBits.toLong() and 0xFFFFFFFFL)),
        )
    }

    fun dispatchFrame(currentSize: Long) {
        if (isMutating) {
            // Invoked only while mutating, with the current size, so the callback can update
            // overrides each frame.
            currentTarget?.onMutate?.invoke(overrides, bl.q.d(currentSize))
        }
    }

    fun applyScaleX(currentVal: Float): Float {
        // Recorded even when not mutating, so runAnimations can snap the animators to the latest
        // value from the modifier.
        pendingScaleX = currentVal
        val result = if (isMutating && overrides.hasScaleX) {
            when (state) {
                MutationState.MutatingCatchingUp -> {
                    if (scaleAnimator.g()) {
                        scaleAnimator.d() + (overrides.scaleX - overrideScaleX)
                    } else {
                        overrides.scaleX
                    }
                }

                MutationState.Mutating -> overrides.scaleX
                else -> currentVal
            }
        } else {
            currentVal
        }
        // Written only while mutating, so handoff keeps reporting the last mutated value after the
        // pipeline stops.
        if (isMutating) {
            scaleX = result
        }
        return result
    }

    fun applyScaleY(currentVal: Float): Float {
        pendingScaleY = currentVal
        val mutScaleY = isMutating && overrides.hasScaleY
        val result = if (mutScaleY) {
            when (state) {
                MutationState.MutatingCatchingUp -> {
                    if (scaleYAnimator.g()) {
                        scaleYAnimator.d() + (overrides.scaleY - overrideScaleY)
                    } else {
                        overrides.scaleY
                    }
                }

                MutationState.Mutating -> overrides.scaleY
                else -> currentVal
            }
        } else {
            currentVal
        }
        if (isMutating) {
            scaleY = result
            animatedScaleY = if (mutScaleY) overrides.scaleY else 1f
            // Samples are pushed only for overridden frames; updateFloatValues reads them at
            // handoff.
            if (mutScaleY) pushFloatSample(result)
        }
        return result
    }

    fun applyAngle(currentVal: Long): Long {
        pendingAngle = currentVal
        val mutAngle = isMutating && overrides.hasAngle
        val result = if (mutAngle) {
            when (state) {
                MutationState.MutatingCatchingUp -> {
                    if (angleAnimator.g()) {
                        // Unlike scale and size, changes to the override during catch-up are not
                        // added here; they show only once the animator stops.
                        angleAnimator.d().a()
                    } else {
                        overrides.angle
                    }
                }

                MutationState.Mutating -> overrides.angle
                else -> currentVal
            }
        } else {
            currentVal
        }
        if (isMutating) angle = result
        return result
    }

    fun applySize(currentVal: Long, currentSize: Long): Long {
        // Runs before the overrides are read, so onMutate can change them and the change takes
        // effect in this same frame.
        dispatchFrame(currentSize)
        pendingSize = currentVal
        val mutSize = isMutating && overrides.hasSize
        val result = if (mutSize) {
            when (state) {
                MutationState.MutatingCatchingUp -> {
                    if (sizeAnimator.g()) {
                        // Animated value plus the change of the override since the catch-up started
                        bl.m.b(sizeAnimator.d().a(), bl.m.a(overrides.size, overrideSize))
                    } else {
                        overrides.size
                    }
                }

                MutationState.Mutating -> overrides.size
                else -> currentVal
            }
        } else {
            currentVal
        }
        if (isMutating) {
            size = result
            animatedSize = if (mutSize) overrides.size else bl.m.a.a()
            // Feeds the fallback path of updateFloatValues when the target has no usable size
            // provider.
            if (mutSize) pushSizeSample(result)
        }
        return result
    }

    fun applyOffset(currentVal: Long): Long {
        pendingOffset = currentVal
        val mutOffset = isMutating && overrides.hasOffset
        val result = if (mutOffset) {
            when (state) {
                MutationState.MutatingCatchingUp -> {
                    if (offsetAnimator.g()) {
                        // As with angle, override changes during catch-up are ignored until the
                        // animator stops.
                        offsetAnimator.d().a()
                    } else {
                        overrides.offset
                    }
                }

                MutationState.Mutating -> overrides.offset
                else -> currentVal
            }
        } else {
            currentVal
        }
        if (isMutating) offsetValue = result
        return result
    }

    suspend fun runAnimations() {
        // Read before anything suspends, so the snap uses the values from the last modifier pass.
        val vScaleX = pendingScaleX
        val vScaleY = pendingScaleY
        val sz = pendingSize
        val off = pendingOffset
        val ang = pendingAngle

        // These become the baselines for the drift terms in applyScaleX, applyScaleY and
        // applySize; a property without an override falls back to its identity value.
        overrideScaleX = if (overrides.hasScaleX) overrides.scaleX else 1f
        overrideScaleY = if (overrides.hasScaleY) overrides.scaleY else 1f
        overrideSize = if (overrides.hasSize) overrides.size else bl.m.a.a()
        overrideOffset = if (overrides.hasOffset) overrides.offset else ay.o.a.l()
        overrideAngle = if (overrides.hasAngle) overrides.angle else aX.a.a()

        // Snap every animator to the values last seen by the modifiers.
        scaleAnimator.a(vScaleX)
        scaleYAnimator.a(vScaleY)
        sizeAnimator.a(bl.m.g(sz))
        offsetAnimator.a(ay.o.i(off))
        angleAnimator.a(aX.f(ang))

        // The catch-up runs only once per activation. Later calls just snap the animators.
        if (state != MutationState.MutatingPendingCatchUp) return

        state = MutationState.MutatingCatchingUp
        // Animate (not snap) each overridden property to its override value.
        coroutineScope {
            if (overrides.hasScaleX) {
                launch { scaleAnimator.a(overrideScaleX, block = null) }
            }
            if (overrides.hasScaleY) {
                launch { scaleYAnimator.a(overrideScaleY, block = null) }
            }
            if (overrides.hasSize) {
                launch { sizeAnimator.a(bl.m.g(overrideSize), block = null) }
            }
            if (overrides.hasOffset) {
                launch { offsetAnimator.a(ay.o.i(overrideOffset), block = null) }
            }
            if (overrides.hasAngle) {
                launch { angleAnimator.a(aX.f(overrideAngle), block = null) }
            }
        }

        // The state may have changed while the animations ran, for example to Handoff or Idle. It
        // is promoted only if it is still catching up.
        if (state == MutationState.MutatingCatchingUp) {
            state = MutationState.Mutating
        }
    }

    /**
     * && binds tighter than ||. True when the target has onMutate and an offset override, or when
     * the recorded offset differs from its default.
     */
    fun hasOffsetChange(): Boolean = currentTarget?.onMutate != null && overrides.hasOffset ||
            offsetValue != ay.o.a.l()

    fun hasScaleXChange(): Boolean = currentTarget?.onMutate != null && overrides.hasScaleX ||
            scaleX != 1f

    fun hasScaleYChange(): Boolean = currentTarget?.onMutate != null && overrides.hasScaleY ||
            scaleY != 1f

    fun hasSizeChange(): Boolean = currentTarget?.onMutate != null && overrides.hasSize ||
            !bl.m.c(size, bl.m.a.a())

    fun reset() {
        state = MutationState.Idle
        overrides.clear()
        offsetValue = ay.o.a.l()
        scaleX = 1f
        scaleY = 1f
        floatAnimation?.c()
        angle = aX.a.a()
        size = bl.m.a.a()
        animatedScaleY = 1f
        animatedSize = bl.m.a.a()
        sizeAnimation?.c()
        scaleValue = null
        frameSize = null
        // setTarget(null) alone would leave target unchanged, so it is cleared here first.
        target = null
        setTarget(null)
    }

    /** Wraps this packed-pair converter for a boxed type by [unbox] and [box]. */
    private fun <T> TwoWayConverter<Long, e.s>.boxed(unbox: (T) -> Long, box: (Long) -> T): TwoWayConverter<T, e.s> =
        TwoWayConverter({ convertToVector(unbox(it)) }, { box(convertFromVector(it)) })

    /** Converts an angle to [e.q] and back through its two packed floats. */
    private val angleConverter: TwoWayConverter<aX, e.q> = aB.e_2.a.c().boxed({ it.a() }, aX::f)

    /** Wraps the packed-pair [converter] for [ay.o] by unboxing and boxing. */
    private fun ay.o.a.offsetConverter(converter: TwoWayConverter<Long, e.s>): TwoWayConverter<ay.o, e.s> =
        converter.boxed({ it.a() }, ay.o::i)

    private fun createScaleAnimator(): e.b_2<Float, e.p> = e.c.a(1f)

    private fun createScaleYAnimator(): e.b_2<Float, e.p> = e.c.a(1f)

    private fun createSizeAnimator(): e.b_2<bl.m, e.q> = e.b_2(
        bl.m.g(bl.m.a.a()),
        aB_2.a(bl.m.a),
    )

    private fun createOffsetAnimator(): e.b_2<ay.o, e.s> = e.b_2(
        ay.o.i(ay.o.a.l()),
        ay.o.a.offsetConverter(aB.e_2.a.c()),
    )

    private fun createAngleAnimator(): e.b_2<aX, e.q> = e.b_2(
        aX.f(aX.a.a()),
        angleConverter,
    )
}
