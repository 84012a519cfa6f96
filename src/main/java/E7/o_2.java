package E7;

public enum o_2 {
   SYNCHRONIZED,
   PUBLICATION,
   NONE;

   /**
    * Built once from values(), so it follows the constant order above.
    */
   private static final K7.a_2 e = K7.b_2.a(values());
}
