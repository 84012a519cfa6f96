package E7;

/**
 * Non-final unchecked exception with no members, so it can be subclassed.
 */
public class p_2 extends RuntimeException {
}
