// Stand-in for the SDK base module's configuration: the logging flag, off unless an app turns it on.
package io.privobex.android.sdk.base.internal;

public class Configuration {
    public static boolean ENABLE_LOG = false;
}
