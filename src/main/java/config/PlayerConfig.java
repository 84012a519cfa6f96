package config;

/**
 * Settings that an app hands to a player through VdoPlayer.setConfig; the players take none yet.
 */
public class PlayerConfig {
}
