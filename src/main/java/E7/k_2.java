/*
 * Interface requiring a getValue accessor and a no-argument boolean method d.
 */
package E7;

public interface k_2 {
   Object getValue();

   boolean d();
}
