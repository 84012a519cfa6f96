/*
 * Configures the Cast framework for this app. getCastOptions builds media notification actions,
 * routes both the notification and the expanded controller to CustomExpandedControlsActivity,
 * installs MediaImagePicker to pick artwork, and enables Android receiver compatibility in the
 * launch options. No additional session providers are offered.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

/**
 * To be used for configuring the Google Cast metadata for display of media and controls on cast
 * enabled devices
 */
public class VdoCastOptionsProvider implements OptionsProvider {

  @Override
  public CastOptions getCastOptions(Context context) {
    NotificationOptions notificationOptions = new NotificationOptions.Builder()
        .setActions(Arrays.asList(
            "com.google.android.gms.cast.framework.action.SKIP_NEXT",
            "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
            "com.google.android.gms.cast.framework.action.STOP_CASTING"
            ),
            new int[]{1, 2})
        .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName())
        .build();

    CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
        .setImagePicker(new MediaImagePicker())
        .setNotificationOptions(notificationOptions)
        .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
        .build();

    LaunchOptions castOptions = new LaunchOptions.Builder()
        .setAndroidReceiverCompatible(true)
        .build();

    return new CastOptions.Builder()
        .setLaunchOptions(castOptions)
        .setReceiverApplicationId("CAST_APPLICATION_ID")
        .setCastMediaOptions(mediaOptions)
        .build();
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    // Returning null adds no session providers beyond the default Cast one.
    return null;
  }

  private static class MediaImagePicker extends ImagePicker {

    /**
     * Override this method to decide which image to pick for the given context (type of image) and
     * image hints.
     */
    @Override
    public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints images) {
      // The type is read before any null check, so the hints object must be non-null.
      int imageType = images.getType();
      // No metadata or no images means no artwork is shown.
      if (mediaMetadata == null || !mediaMetadata.hasImages()) {
        return null;
      }

      List<WebImage> imageList = mediaMetadata.getImages();
      // With one image it is used for every type; with two or more, type 0 gets the first and any
      // other type the second, and images past the second are never chosen.
      if (imageList.size() == 1) {
        return imageList.get(0);
      } else {
        if (imageType == 0) {
          return imageList.get(0);
        } else {
          return imageList.get(1);
        }
      }
    }
  }

}
