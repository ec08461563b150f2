package androidx.media3.datasource.rtmp;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

/**
 * Stand-in for media3's RTMP data source (media3-datasource-rtmp is not served by Maven Central, and RTMP
 * needs a native library): opening fails with an IOException, so the player reports an error and the app's
 * own fallback runs.
 */
public final class RtmpDataSource extends BaseDataSource {
    private Uri uri;

    public RtmpDataSource() {
        super(true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        throw new IOException("RTMP is not available: it needs a native library");
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return C.RESULT_END_OF_INPUT;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
    }

    public static final class Factory implements DataSource.Factory {
        @Override
        public RtmpDataSource createDataSource() {
            return new RtmpDataSource();
        }
    }
}
