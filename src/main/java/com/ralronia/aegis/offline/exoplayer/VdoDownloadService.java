package com.ralronia.aegis.offline.exoplayer;

import D0.c_2;
import D0.r_2;
import D0.t_2;
import D0.w_2;

import res.R;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import downloads.DownloadUtil;

import model.DownloadInfo;

import notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import k0.G_2;
import k0.d0_2;

/**
 * Download service whose foreground mode depends on whether the process is in the foreground when
 * it is constructed.
 */
public class VdoDownloadService extends w_2 {

  public VdoDownloadService() {
    super(
        isInForeground() ? 1 : 0,
        1000,
        "download_channel",
        R.string.download_channel_name,
        0
    );
  }

  /**
   * Reads the current process importance. Only IMPORTANCE_FOREGROUND counts as true.
   */
  private static boolean isInForeground() {
    final ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(myProcessInfo);
    return myProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
  }

  @Override
  protected PlatformScheduler p() {
    // Returns a PlatformScheduler only when d0_2.a is 21 or higher, and null otherwise.
    return d0_2.a >= 21 ? new PlatformScheduler(this, 1) : null;
  }

  @Override
  protected r_2 l() {
    r_2 downloadManager = DownloadUtil.getDownloadManager(/* context= */ this);
    NotificationHelper downloadNotificationHelper =
        DownloadUtil.getNotificationHelper(this);

    // Registers a new listener every time l() is called. Notification ids start at 2.
    downloadManager.d(
        new DownloadNotificationListener(
            this, downloadNotificationHelper, /* firstNotificationId=*/ 2));
    return downloadManager;
  }

  @Override
  protected Notification m(
      List<c_2> downloads, int notMetReason) {
    final List<DownloadInfo> downloadInfos = new ArrayList<>();
    for (c_2 download : downloads) {
      downloadInfos.add(DownloadInfo.fromDownload(download));
    }
    NotificationHelper notificationHelper =
        DownloadUtil.getNotificationHelper(this);
    return notificationHelper.buildProgressNotification(this, downloadInfos);
  }

  private static final class DownloadNotificationListener implements r_2.d_2 {

    private final Context appContext;
    private final NotificationHelper notificationHelper;
    /**
     * Incremented after every posted notification, so completed and failed notices do not replace
     * one another.
     */
    private int notificationId;

    public DownloadNotificationListener(Context context, NotificationHelper notificationHelper, int firstNotificationId) {
      appContext = context.getApplicationContext();
      this.notificationHelper = notificationHelper;
      this.notificationId = firstNotificationId;
    }

    @Override
    public void a(r_2 downloadManager, c_2 download, Exception finalException) {
      final DownloadInfo downloadInfo = DownloadInfo.fromDownload(download);
      final int state = download.b;
      Notification notification;
      // Only states 3 and 4 post a notification. All other states are ignored.
      if (state == 3) {
        notification =
            notificationHelper.buildCompletedNotification(appContext, downloadInfo);
      } else if (state == 4) {
        notification =
            notificationHelper.buildFailedNotification(appContext, downloadInfo);
      } else {
        return;
      }
      G_2.b(appContext, notificationId++, notification);
    }

    @Override
    public void b(r_2 downloadManager, boolean initialized) {
      // The remaining callbacks only pass the call on to t_2 with the same arguments.
      t_2.f(this, downloadManager, initialized);
    }

    @Override
    public void c(r_2 downloadManager, E0.b_2 requirement, int notMetReason) {
      t_2.e(this, downloadManager, requirement, notMetReason);
    }

    @Override
    public void d(r_2 downloadManager,
        c_2 download) {
      t_2.a(this, downloadManager, download);
    }

    @Override
    public void e(r_2 downloadManager) {
      t_2.d(this, downloadManager);
    }

    @Override
    public void f(r_2 downloadManager, boolean waitingForRequirements) {
      t_2.b(this, downloadManager, waitingForRequirements);
    }

    @Override
    public void g(r_2 downloadManager) {
      t_2.c(this, downloadManager);
    }
  }
}
