/*
 * Holds one shared instance; the private constructor blocks creating any other.
 */
package E7;

public final class E_2 {
   public static final E_2 a = new E_2();

   private E_2() {
   }
}
