// Stand-in for OkGo's DBCookieStore (com.lzy.okgo.cookie.store): cookies per host, kept in app preferences.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class DBCookieStore {
    private final SharedPreferences prefs;

    public DBCookieStore(Context context) {
        // This stub keeps cookies in SharedPreferences, one string set per host, where OkGo's
        // DBCookieStore keeps them in its database.
        prefs = context.getSharedPreferences("okgo_cookies", Context.MODE_PRIVATE);
    }

    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        Set<String> lines = new HashSet<>();
        for (Cookie old : stored(url)) {
            boolean replaced = false;
            for (Cookie c : cookies) replaced |= c.name().equals(old.name()) && c.path().equals(old.path());
            if (!replaced) lines.add(old.toString());
        }
        for (Cookie c : cookies) if (c.expiresAt() > System.currentTimeMillis()) lines.add(c.toString());
        prefs.edit().putStringSet(url.host(), lines).apply();
    }

    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        for (Cookie c : stored(url)) if (c.matches(url)) cookies.add(c);
        return cookies;
    }

    private List<Cookie> stored(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        for (String line : prefs.getStringSet(url.host(), new HashSet<>())) {
            Cookie c = Cookie.parse(url, line);
            if (c != null && c.expiresAt() > System.currentTimeMillis()) cookies.add(c);
        }
        return cookies;
    }
}
