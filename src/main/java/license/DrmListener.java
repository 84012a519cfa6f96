package license;

/**
 * Hears a player's DRM events. Players that handle their DRM sessions themselves take none.
 */
public interface DrmListener {
}
