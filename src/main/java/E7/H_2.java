/*
 * Unchecked exception that only passes its caller-supplied message up to RuntimeException.
 */
package E7;

public final class H_2 extends RuntimeException {
   public H_2(String message) {
      super(message);
   }
}
