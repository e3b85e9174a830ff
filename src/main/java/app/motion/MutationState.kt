package app.motion

/** The states of the mutation pipeline of a [MotionController]. */
enum class MutationState {
    Idle,
    MutatingPendingCatchUp,
    MutatingCatchingUp,
    Mutating,
    Handoff,
}
