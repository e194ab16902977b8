// Stand-in for ExoPlayer r2.2's OkHttp extension: its sources make a real OkHttp GET, or a POST
// with the DataSpec's body.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {

    private final Call.Factory callFactory;
    private final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
            TransferListener<? super DataSource> listener) {
        // The TransferListener is dropped, so no transfer events are reported, whereas ExoPlayer's
        // factory hands it to each source it creates.
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            private final Map<String, String> requestProperties = new HashMap<>();
            private DataSpec dataSpec;
            private Response response;

            @Override
            public void setRequestProperty(String name, String value) {
                requestProperties.put(name, value);
            }

            @Override
            public long open(DataSpec dataSpec) throws HttpDataSourceException {
                this.dataSpec = dataSpec;
                Request.Builder request = new Request.Builder().url(dataSpec.uri.toString())
                        .header("User-Agent", userAgent);
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    request.header(property.getKey(), property.getValue());
                }
                if (dataSpec.postBody != null) {
                    request.post(RequestBody.create(null, dataSpec.postBody));
                }
                try {
                    response = callFactory.newCall(request.build()).execute();
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec);
                }
                if (!response.isSuccessful()) {
                    response.close();
                    throw new InvalidResponseCodeException(response.code(), dataSpec);
                }
                return response.body().contentLength();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
                try {
                    int read = response.body().byteStream().read(buffer, offset, readLength);
                    return read == -1 ? C.RESULT_END_OF_INPUT : read;
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to read " + dataSpec.uri, e, dataSpec);
                }
            }

            @Override
            public Uri getUri() {
                return dataSpec == null ? null : dataSpec.uri;
            }

            @Override
            public void close() {
                if (response != null) {
                    response.close();
                }
            }
        };
    }
}
