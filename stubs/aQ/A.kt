// Stand-in for the obfuscated listener interface of the library; no member of it is called.
package aQ

/** A listener of the controller. */
interface A
