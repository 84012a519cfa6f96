/*
 * Final unchecked exception type with no members beyond RuntimeException's own.
 */
package E7;

public final class h_2 extends RuntimeException {
}
