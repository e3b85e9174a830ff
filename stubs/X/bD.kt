// Stand-in for the obfuscated state holder of the library: bD.a creates it, bL sets and reads
// it. Hands on to kotlinx.coroutines' MutableStateFlow.
package X

/** A state holder backed by a [kotlinx.coroutines.flow.MutableStateFlow]. */
class bL(value: Any?) {
    private val flow = kotlinx.coroutines.flow.MutableStateFlow(value)

    /** Sets the value. */
    fun a(value: Any?) {
        flow.value = value
    }

    /** Reads the value. */
    fun d(): Any? = flow.value
}

/** Creates state holders. */
object bD {
    /** Creates a state holder that starts at [value]. */
    fun a(value: Any?): bL = bL(value)
}
