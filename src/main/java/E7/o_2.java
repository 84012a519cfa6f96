package E7;

/**
 * Enum of three constants, with an EnumEntries list built once from values().
 */
public enum o_2 {
   SYNCHRONIZED,
   PUBLICATION,
   NONE;

   private static final kotlin.enums.EnumEntries<o_2> e = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
