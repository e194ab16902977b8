// The Android host's part shared by the tests and the example: binding the media service, running the main looper.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.service.media.MediaBrowserService;
import io.privobex.android.sdk.media.PrivobexMediaService;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class AndroidHost {

    private AndroidHost() {
    }

    /** Creates the media service and registers its binder as what binding to it returns. */
    public static ServiceController<PrivobexMediaService> bindMediaService() {
        ServiceController<PrivobexMediaService> service = Robolectric.buildService(PrivobexMediaService.class).create();
        IBinder binder = service.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PrivobexMediaService.class), binder);
        return service;
    }

    /**
     * Runs the main looper (on the main thread) until the condition holds; background threads post
     * to it. Each round also moves the looper's clock on by the 10 ms it sleeps.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
