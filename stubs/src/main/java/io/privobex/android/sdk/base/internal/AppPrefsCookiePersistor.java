// Stand-in for the SDK base module's cookie persistor: cookies kept in the app's SharedPreferences.
package io.privobex.android.sdk.base.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class AppPrefsCookiePersistor implements CookiePersistor {

    private final SharedPreferences preferences;

    public AppPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("AppPrefsCookiePersistor", Context.MODE_PRIVATE);
    }

    // The key holds the URL that the stored Set-Cookie text is parsed against again.
    private static String keyOf(Cookie cookie) {
        return (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String url = entry.getKey().substring(0, entry.getKey().lastIndexOf('|'));
            Cookie cookie = Cookie.parse(HttpUrl.parse(url), (String) entry.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(keyOf(cookie), cookie.toString());
        }
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(keyOf(cookie));
        }
        editor.apply();
    }
}
