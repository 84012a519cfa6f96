/*
 * Runs media3 downloads as a DownloadService, taking its DownloadManager and NotificationHelper
 * from DownloadManagerHolder. The constructor decides at instantiation whether the service uses
 * foreground notification id 1 or none, based on whether the process is in the foreground. While
 * running, getForegroundNotification turns the current downloads into DownloadEntry objects for a
 * progress notification. A listener added to the manager posts a separate notification, with an
 * increasing id, for each completed or failed download.
 */
package com.ralronia.aegis.offline.exoplayer;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;

import res.R;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import offline.download.DownloadManagerHolder;

import offline.DownloadEntry;

import notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class VdoDownloadService extends DownloadService {

  public VdoDownloadService() {
    // In media3, foreground id 0 means no foreground notification; progress updates are requested
    // every 1000 ms, and a description resource of 0 means the channel has no description.
    super(
        isInForeground() ? 1 : 0,
        1000,
        "download_channel",
        R.string.download_channel_name,
        0
    );
  }

  private static boolean isInForeground() {
    // getMyMemoryState fills in the importance of the calling process, which is compared with the
    // foreground level.
    final ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(myProcessInfo);
    return myProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  @Override
  protected PlatformScheduler getScheduler() {
    // The job id is 1; on SDK versions before 21 no scheduler is provided, so downloads are not
    // rescheduled by the platform.
    return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
  }

  @Override
  protected DownloadManager getDownloadManager() {
    DownloadManager downloadManager = DownloadManagerHolder.getDownloadManager(/* context= */ this);
    NotificationHelper downloadNotificationHelper =
        DownloadManagerHolder.getNotificationHelper(this);

    downloadManager.addListener(
        new DownloadNotificationListener(
            this, downloadNotificationHelper, /* firstNotificationId=*/ 2));
    return downloadManager;
  }

  @Override
  protected Notification getForegroundNotification(
      List<Download> downloads, int notMetReason) {
    final List<DownloadEntry> downloadInfos = new ArrayList<>();
    for (Download download : downloads) {
      downloadInfos.add(DownloadEntry.fromDownload(download));
    }
    NotificationHelper notificationHelper =
        DownloadManagerHolder.getNotificationHelper(this);
    return notificationHelper.buildProgressNotification(this, downloadInfos);
  }

  /**
   * Holds the application context rather than the service itself and counts notification ids
   * upward, so each new completed or failed notification gets its own id.
   */
  private static final class DownloadNotificationListener implements DownloadManager.Listener {

    private final Context appContext;
    private final NotificationHelper notificationHelper;
    private int notificationId;

    public DownloadNotificationListener(Context context, NotificationHelper notificationHelper, int firstNotificationId) {
      appContext = context.getApplicationContext();
      this.notificationHelper = notificationHelper;
      this.notificationId = firstNotificationId;
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
      final DownloadEntry downloadInfo = DownloadEntry.fromDownload(download);
      final int state = download.state;
      Notification notification;
      // States 3 and 4 are media3's Download.STATE_COMPLETED and STATE_FAILED; every other state
      // change returns without posting anything.
      if (state == 3) {
        notification =
            notificationHelper.buildCompletedNotification(appContext, downloadInfo);
      } else if (state == 4) {
        notification =
            notificationHelper.buildFailedNotification(appContext, downloadInfo);
      } else {
        return;
      }
      // The post-increment uses the current id and advances it, so the first notification gets 2,
      // the next 3, and so on.
      NotificationUtil.setNotification(appContext, notificationId++, notification);
    }
  }
}
