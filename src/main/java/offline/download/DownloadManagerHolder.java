package offline.download;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;

import java.io.File;

/**
 * What the SDK's downloads share: the folder they are kept in, one folder per video, and the
 * renderers and data sources that read a video's tracks.
 */
public final class DownloadManagerHolder {
    private DownloadManagerHolder() {
    }

    public static File getDownloadDirectory(Context context) {
        return new File(context.getFilesDir(), "vdo_downloads");
    }

    public static RenderersFactory createRendererFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    public static DataSource.Factory createDataSourceFactory() {
        return new DefaultHttpDataSource.Factory();
    }
}
