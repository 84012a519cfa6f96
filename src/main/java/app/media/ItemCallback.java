package app.media;

/**
 * Hears an option picked in a sheet: the item, its position, and the kind of list it was in.
 */
public interface ItemCallback {
    /**
     * actionType is an Integer, so a caller may pass null.
     */
    void onUpdate(Object item, int position, Integer actionType);
}
