/*
 * One shared instance whose toString always returns the text kotlin.Unit.
 */
package E7;

public final class I {
   public static final I a = new I();

   @Override
   public String toString() {
      return "kotlin.Unit";
   }

   private I() {
   }
}
