package E7;

/**
 * Empty base of e_2; Kotlin's own facade part for it is package-private in kotlin, out of reach here.
 */
abstract class f_2 {
}
