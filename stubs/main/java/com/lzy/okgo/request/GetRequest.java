// Stand-in for OkGo's GetRequest (com.lzy.okgo.request): runs the GET on OkHttp, answers on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;

public class GetRequest<T> {
    private final Request.Builder builder;

    public GetRequest(String url) {
        builder = new Request.Builder().url(url);
    }

    public GetRequest<T> tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    /**
     * The mode is ignored here, while OkGo reads and writes its own cache according to it.
     */
    public GetRequest<T> cacheMode(CacheMode cacheMode) {
        return this;
    }

    public void execute(Callback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request = builder.build();
        // A new thread runs each request here, where OkGo queues the call on OkHttp's dispatcher.
        new Thread(() -> {
            Response<T> result;
            for (int attempt = 0; ; attempt++) {
                Call call = OkGo.getInstance().getOkHttpClient().newCall(request);
                try (okhttp3.Response r = call.execute()) {
                    result = new Response<>(r.code(), r.isSuccessful() ? callback.convertResponse(r) : null, r.message());
                    break;
                } catch (IOException e) {
                    if (attempt < OkGo.getInstance().getRetryCount()) continue;
                    result = new Response<>(-1, null, e.getMessage());
                    break;
                } catch (Exception e) {
                    result = new Response<>(-1, null, e.getMessage());
                    break;
                }
            }
            Response<T> done = result;
            main.post(() -> {
                if (done.code() >= 200 && done.code() < 300) callback.onSuccess(done);
                else callback.onError(done);
            });
        }).start();
    }
}
