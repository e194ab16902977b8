// Stands in for Android's media session system service, which Robolectric lacks: each MediaSession gets an
// in-process ISession whose controller keeps the session's state and forwards controller calls to the session.
package host;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;
import android.view.KeyEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info) {
        return new Session(callback, tag, info).session;
    }

    /** One session: ISession for the session side, ISessionController for its controllers. */
    private static final class Session implements InvocationHandler {
        private final ISessionCallback callback;
        private final String tag;
        private final Bundle info;
        private final Map<String, Object> state = new HashMap<>();
        private final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        private final Binder sessionBinder = new Binder();
        private final Binder controllerBinder = new Binder();
        final ISession session = proxy(ISession.class, sessionBinder);
        private final ISessionController controller = proxy(ISessionController.class, controllerBinder);

        Session(ISessionCallback callback, String tag, Bundle info) {
            this.callback = callback;
            this.tag = tag;
            this.info = info;
        }

        private <T> T proxy(Class<T> type, Binder binder) {
            T t = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
            binder.attachInterface((IInterface) t, type.getName());
            return t;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) {
            String n = m.getName();
            Object r;
            if (m.getDeclaringClass() == Object.class) {
                return n.equals("equals") ? proxy == a[0] : n.equals("hashCode") ? System.identityHashCode(proxy) : tag;
            } else if (n.equals("asBinder")) {
                r = proxy == session ? sessionBinder : controllerBinder;
            } else if (m.getDeclaringClass() == ISession.class) {
                r = onSession(n, a);
            } else {
                r = onController(n, a);
            }
            Class<?> t = m.getReturnType();
            if (t == long.class || t == int.class) {
                long v = r == null ? 0 : ((Number) r).longValue();
                return t == long.class ? (Object) v : (Object) (int) v;
            }
            return copy(r);
        }

        private Object onSession(String n, Object[] a) {
            switch (n) {
                case "getController":
                    return controller;
                case "sendEvent":
                    call(ISessionControllerCallback.class, listeners, "onEvent", a);
                    return null;
                case "destroySession":
                    call(ISessionControllerCallback.class, listeners, "onSessionDestroyed");
                    listeners.clear();
                    return null;
                case "resetQueue":
                    set("Queue", null);
                    return null;
                case "getBinderForSetQueue":
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class,
                            q -> set("Queue", new ParceledListSlice<>(q)));
                default:
                    if (n.startsWith("set")) {
                        set(n.substring(3), a[0]);
                    }
                    return null;
            }
        }

        private Object onController(String n, Object[] a) {
            switch (n) {
                case "registerCallback":
                    listeners.add((ISessionControllerCallback) a[1]);
                    return null;
                case "unregisterCallback":
                    listeners.remove(a[0]);
                    return null;
                case "getPackageName":
                    return RuntimeEnvironment.getApplication().getPackageName();
                case "getTag":
                    return tag;
                case "getSessionInfo":
                    return info;
                case "sendMediaButton":
                    a[1] = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a[1]);
                    forward("onMediaButtonFromController", a);
                    return true;
                case "skipToQueueItem":
                    forward("onSkipToTrack", a);
                    return null;
                default:
                    if (n.startsWith("get")) {
                        synchronized (state) {
                            return state.get(n.substring(3));
                        }
                    }
                    n = n.startsWith("send") ? n.substring(4) : n;
                    forward("on" + Character.toUpperCase(n.charAt(0)) + n.substring(1), a);
                    return null;
            }
        }

        /** Stores a value the session set and tells the controllers through on<Key>Changed, if there is one. */
        private void set(String key, Object value) {
            synchronized (state) {
                state.put(key, copy(value));
            }
            call(ISessionControllerCallback.class, listeners, "on" + key + "Changed", value);
        }

        /** Calls the session's callback as the system does: package, pid, uid, then the controller's arguments. */
        private void forward(String name, Object[] a) {
            Object[] args = new Object[a.length + 2];
            args[0] = a[0];
            args[1] = Process.myPid();
            args[2] = Process.myUid();
            System.arraycopy(a, 1, args, 3, a.length - 1);
            call(ISessionCallback.class, Collections.singletonList(callback), name, args);
        }

        /**
         * Each target is called in turn on the calling thread, before the session or controller
         * call returns, and a target that throws stops the loop. Android's media session service
         * instead delivers these callbacks asynchronously through binder.
         */
        private static void call(Class<?> type, List<?> targets, String name, Object... args) {
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    for (Object target : targets) {
                        Object[] copies = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            copies[i] = copy(args[i]);
                        }
                        try {
                            m.invoke(target, copies);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }

        /** Bundles cross the binder as copies. */
        private static Object copy(Object o) {
            // Only Bundles are copied. Metadata, playback state and other objects reach the
            // controllers as the same instances the session set, whereas through the system
            // service each side gets its own parcelled copy.
            return o instanceof Bundle ? new Bundle((Bundle) o) : o;
        }
    }
}
