/*
 * Static helper that puts two objects into a new kotlin.Pair.
 */
package E7;

public abstract class x_2 {
   public static final kotlin.Pair a(Object first, Object second) {
      return new kotlin.Pair(first, second);
   }
}
