/*
 * Checks both connection outcomes and their order. With authorization left off by MediaTestBase,
 * the container's failure hook fires before the browser callback's and no controller exists. After
 * connectAuthorized, the connected hooks fire in the same order and a controller is available.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ConnectionTest extends MediaTestBase {

    @Test
    public void refusedLicenceFailsTheConnection() {
        connect();

        // The root is refused, validate() is asked again and refuses: both listeners hear it.
        assertEquals(Arrays.asList("ui failed", "failed"), calls);
        assertNull(core.getMediaController());
    }

    @Test
    public void authorizedCredentialConnects() throws Exception {
        connectAuthorized();

        assertEquals(Arrays.asList("ui connected", "connected"), calls);
        assertNotNull(core.getMediaController());
    }
}
