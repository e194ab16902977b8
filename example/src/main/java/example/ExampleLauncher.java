/*
 * Starts the stub server and points the SDK's CMS and analytics endpoint properties at it. It then
 * runs the nested Run class through JUnitCore, prints each failure trace and exits with 0 on
 * success or 1 otherwise. Run binds the media service, builds ExampleActivity under Robolectric
 * and idles until the activity's finished flag turns true or 60 seconds pass.
 */
package example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AndroidHost;
import stubserver.StubServer;

/** Runs the example under Robolectric (the Android host here) against the stub server. */
public final class ExampleLauncher {

    public static void main(String[] args) throws Exception {
        Result result;
        try (StubServer server = StubServer.start()) {
            // Both properties are set before the run starts and while the server is open. The
            // try-with-resources closes the server once run returns, before the failures are
            // printed.
            System.setProperty("privobex.cms.endpoint", server.getCmsUrl());
            System.setProperty("privobex.analytics.endpoint", server.getAnalyticsUrl());
            result = new JUnitCore().run(Run.class);
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon main thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void runExample() {
            // Bound first because the activity's onCreate already calls connect.
            AndroidHost.bindMediaService();
            final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // This lambda reads the volatile flag that the activity's callbacks set.
            AndroidHost.idleUntil(() -> activity.finished, 60000);
        }
    }
}
