package config;

/**
 * The options part of a SessionState; it holds no settings of its own yet.
 */
public class Options {
}
