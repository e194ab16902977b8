// Stand-in for ExoPlayer r2.2's FrameworkMediaDrm: stands in for the device's DRM (no MediaDrm).
package com.google.android.exoplayer2.drm;

import android.media.DeniedByServerException;

import com.google.android.exoplayer2.C;

import java.util.Random;
import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm {

    private final Random random = new Random();

    private FrameworkMediaDrm() {
    }

    /** Takes the Widevine, PlayReady and ClearKey schemes. */
    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!C.WIDEVINE_UUID.equals(uuid) && !C.PLAYREADY_UUID.equals(uuid) && !C.CLEARKEY_UUID.equals(uuid)) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        return new FrameworkMediaDrm();
    }

    /** The request's data is the device's opaque challenge: fresh random bytes. */
    @Override
    public KeyRequest getKeyRequest() {
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        return new KeyRequest(challenge, "");
    }

    /** Any licence that holds something is taken. */
    @Override
    public void provideKeyResponse(byte[] response) throws DeniedByServerException {
        if (response.length == 0) {
            throw new DeniedByServerException("Empty licence response");
        }
    }
}
