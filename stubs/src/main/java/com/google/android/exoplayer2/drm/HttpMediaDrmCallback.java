// Stand-in for ExoPlayer r2.2's HttpMediaDrmCallback: POSTs key requests to a licence server.
package com.google.android.exoplayer2.drm;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Makes key requests only, where ExoPlayer's callback also makes provisioning requests through
 * executeProvisionRequest.
 */
public final class HttpMediaDrmCallback implements MediaDrmCallback {

    private final String defaultUrl;
    private final HttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties;

    public HttpMediaDrmCallback(String defaultUrl, HttpDataSource.Factory dataSourceFactory,
            Map<String, String> keyRequestProperties) {
        this.defaultUrl = defaultUrl;
        this.dataSourceFactory = dataSourceFactory;
        this.keyRequestProperties = keyRequestProperties;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws IOException {
        String url = TextUtils.isEmpty(request.getDefaultUrl()) ? defaultUrl : request.getDefaultUrl();
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.setRequestProperty("Content-Type",
                C.PLAYREADY_UUID.equals(uuid) ? "text/xml" : "application/octet-stream");
        if (keyRequestProperties != null) {
            for (Map.Entry<String, String> property : keyRequestProperties.entrySet()) {
                dataSource.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        try {
            dataSource.open(new DataSpec(Uri.parse(url), request.getData()));
            return Util.readToEnd(dataSource);
        } finally {
            dataSource.close();
        }
    }
}
