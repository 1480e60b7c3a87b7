// Stand-in for OkGo's cache modes (com.lzy.okgo.cache.CacheMode).
package com.lzy.okgo.cache;

public enum CacheMode {
    DEFAULT, NO_CACHE
}
