package service.holder;

/**
 * The registry that ServiceHolder hands out; its provider yields the one instance.
 */
public final class Registry {
    public interface Provider {
        Registry get();
    }

    private static final Registry REGISTRY = new Registry();

    /**
     * Every call returns the same instance, made when the class loads.
     */
    public static final Provider instance = () -> REGISTRY;

    private Registry() {
    }
}
