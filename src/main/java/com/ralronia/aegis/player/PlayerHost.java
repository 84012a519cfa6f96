package com.ralronia.aegis.player;

import v6.VdoErrorInfo;

/**
 * What hosts a player, such as VdoPlayerSupportFragment: it builds the player and hands it to
 * its caller once ready.
 */
public interface PlayerHost {
    /**
     * The listener may be called within this call, as the fragment does once its view exists.
     */
    void initialize(InitializationListener listener);

    interface InitializationListener {
        /** The player is ready; playWhenReady says a video may be loaded into it at once. */
        void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean playWhenReady);

        void onInitializationFailure(PlayerHost host, VdoErrorInfo error);

        /** The player was released with its host; a new one comes with the next initialization. */
        void onDeinitialized();
    }

    /** Hears that a loaded video's player is prepared. */
    interface Callback {
        void onReady();
    }
}
