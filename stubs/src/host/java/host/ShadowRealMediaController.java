// Stands in for nothing: replaces Robolectric's ShadowMediaController so the framework MediaController's real
// code runs and talks to the session through ShadowMediaSessionService.
package host;

import android.media.session.MediaController;
import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class ShadowRealMediaController {
}
