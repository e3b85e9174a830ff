package app.motion

/**
 * The element a [MotionController] mutates.
 *
 * @param sizeProvider Gives the element's exact size at handoff, or the unspecified size.
 * @param onMutate Called each frame while mutating, with the overrides to update and the bounds.
 */
class MutationTarget(
    val sizeProvider: (() -> bl.m)?,
    val onMutate: ((MutationOverrides, bl.q) -> Unit)?,
)
