/*
 * Public abstract class extending f_2 that declares no members of its own.
 */
package E7;

public abstract class e_2 extends f_2 {
}
