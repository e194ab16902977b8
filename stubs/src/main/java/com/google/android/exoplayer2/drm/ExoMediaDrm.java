// Stand-in for ExoPlayer r2.2's ExoMediaDrm: the key request and response of a DRM.
package com.google.android.exoplayer2.drm;

public interface ExoMediaDrm {

    final class KeyRequest {
        private final byte[] data;
        private final String defaultUrl;

        public KeyRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    KeyRequest getKeyRequest();

    void provideKeyResponse(byte[] response) throws Exception;
}
