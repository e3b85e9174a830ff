// Stand-in for the obfuscated state holder of the library: bD.a creates it, bL sets and reads
// it. Hands on to kotlinx.coroutines' MutableStateFlow.
package X

/** A state holder backed by a [kotlinx.coroutines.flow.MutableStateFlow]. */
class bL<T>(value: T) {
    private val flow = kotlinx.coroutines.flow.MutableStateFlow(value)

    /** Sets the value. */
    fun a(value: T) {
        flow.value = value
    }

    /** Reads the value. */
    fun d(): T = flow.value
}

/** Creates state holders. */
object bD {
    /** Creates a state holder that starts at [value]. */
    fun <T> a(value: T): bL<T> = bL(value)
}
