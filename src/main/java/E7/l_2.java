/*
 * Public abstract class extending n_2 that declares no members of its own.
 */
package E7;

public abstract class l_2 extends n_2 {
}
