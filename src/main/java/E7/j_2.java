/*
 * Package-private singleton whose static method returns a new KotlinVersion 2.0.20.
 */
package E7;

final class j_2 {
   public static final j_2 a = new j_2();

   public static final kotlin.KotlinVersion a() {
      return new kotlin.KotlinVersion(2, 0, 20);
   }

   private j_2() {
   }
}
