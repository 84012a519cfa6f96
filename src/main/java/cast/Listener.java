/*
 * Callback interface declaring two parameterless, no-result hooks: start and stop.
 */
package cast;

public interface Listener {

    void start();

    void stop();

}
