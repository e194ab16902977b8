// Stand-in for ExoPlayer r2.2's DefaultDataSourceFactory: its sources read files and assets
// themselves and other URIs (http/https) through the base factory's source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private static final String ASSET_PREFIX = "/android_asset/";

    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    /**
     * The listener is ignored here, whereas ExoPlayer passes it on to each source it creates.
     */
    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
            DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        final DataSource base = baseDataSourceFactory.createDataSource();
        return new DataSource() {
            private Uri uri;
            private InputStream stream;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                String path = uri.getPath();
                boolean file = uri.getScheme() == null || "file".equals(uri.getScheme());
                if ("asset".equals(uri.getScheme())) {
                    stream = context.getAssets().open(path.substring(1));
                } else if (file && path.startsWith(ASSET_PREFIX)) {
                    stream = context.getAssets().open(path.substring(ASSET_PREFIX.length()));
                } else if (file) {
                    stream = new FileInputStream(path);
                } else {
                    return base.open(dataSpec);
                }
                return C.LENGTH_UNSET;
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                if (stream == null) {
                    return base.read(buffer, offset, readLength);
                }
                int read = stream.read(buffer, offset, readLength);
                return read == -1 ? C.RESULT_END_OF_INPUT : read;
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() throws IOException {
                if (stream != null) {
                    stream.close();
                } else {
                    base.close();
                }
            }
        };
    }
}
