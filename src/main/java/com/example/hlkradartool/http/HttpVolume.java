/*
 * Fetches app and firmware update metadata from a firmware server and downloads firmware files
 * into the app cache directory. Four query methods each build a GET URL and send it through OkGo,
 * with the shared singleton as the request tag. Each passes the parsed result or an error to an
 * HttpHelperCallBack: three turn the response's result field into one NewAppInfoCache, and one
 * turns a result array into a reversed list of VersionListInfoCache. onDownloadFirmware first
 * reuses a cached file whose length matches the expected size. Otherwise it streams the URL on a
 * new thread with HttpURLConnection and reports progress, success or failure through
 * HttpDownloadCallBack.
 */
package com.example.hlkradartool.http;

import android.util.Log;

import com.example.hlkradartool.activity.DemoApplication;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpVolume {

    /**
     * Log tag used by every message this class writes.
     */
    private static String TAG = "HttpUtl";

    /**
     * Lazily created shared instance; it is also the OkGo tag of every request sent from here, so
     * cancelling by that tag affects all of them at once.
     */
    private static HttpVolume httpVolumeH;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HttpVolume getInstance() {
        if (httpVolumeH == null) {
            httpVolumeH = new HttpVolume();
        }
        return httpVolumeH;
    }


    /**
     * 根据服务器获取当前APP的最新版本信息
     */
    public void getNewAPPInfoByServer(HttpHelperCallBack httpCallBack) {
        // Fixed query with no parameters; on success the callback gets result code 0 and a
        // NewAppInfoCache built from the response's result field.
        String strUrl = "http://firmware.example:9191/photoServer/apiv2/getFirmware?typeId=45";
        Log.e(TAG, "getNewAPPInfoByServer，url===" + strUrl);
        OkGo.<String>get(strUrl) // 请求方式和请求url
                .tag(this)              // 请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.e(TAG, "getNewAPPInfoByServer，body===" + response.body());
                        // Only status 200 is parsed; any other status goes to onError with its
                        // code and HTTP message.
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                // The result value is taken as JSON text, and Gson maps its keys
                                // onto NewAppInfoCache fields by name.
                                String strJSON = object.optString("result");
                                Gson gson = new Gson();
                                NewAppInfoCache jsonBean = gson.fromJson(strJSON, NewAppInfoCache.class);
                                httpCallBack.onSuccess(0, jsonBean);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                httpCallBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Code -1 is reported with a fixed network-error message instead of the
                        // response message.
                        if (response.code() == -1) {
                            httpCallBack.onError(response.code(), "网路异常");
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }
                });
    }

    /**
     * 从服务器获取最新的固件信息
     */
    public void getFreshNewFirmwareInfoByServer(HttpHelperCallBack httpCallBack, final String model) {
        // Same request and parsing as getNewAPPInfoByServer but for a different typeId; model
        // plays no part in the URL.
        String strUrl = "http://firmware.example:9191/photoServer/apiv2/getFirmware?typeId=55";
        Log.e(TAG, "getFreshNewFirmwareInfoByServer，url===" + strUrl);
        OkGo.<String>get(strUrl) // 请求方式和请求url
                .tag(this)              // 请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.e(TAG, "getFreshNewFirmwareInfoByServer，body===" + response.body());
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                String strJSON = object.optString("result");
                                Gson gson = new Gson();
                                NewAppInfoCache jsonBean = gson.fromJson(strJSON, NewAppInfoCache.class);
                                httpCallBack.onSuccess(0, jsonBean);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                httpCallBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (response.code() == -1) {
                            httpCallBack.onError(response.code(), "网路异常");
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }
                });
    }

    /**
     * 获取当前服务器最新的固件信息
     */
    public void getFirmwareInfoByServer(HttpHelperCallBack httpCallBack, String model) {
        // The URL is picked from four typeIds by two tests: whether model is exactly 2410B, and
        // whether the application is in test-only mode. For example, 2410B outside test mode
        // queries typeId 47, and any other model in test mode queries 49. model must be non-null
        // because equals is called on it.
        String strUrl = "";
        if (model.equals("2410B")) {
            if (DemoApplication.getInstance().isOnlyTest()) {
                strUrl = "http://firmware.example:9191/photoServer/apiv2/getFirmware?typeId=48";
            } else {
                strUrl = "http://firmware.example:9191/photoServer/apiv2/getFirmware?typeId=47";
            }
        } else {
            if (DemoApplication.getInstance().isOnlyTest()) {
                strUrl = "http://firmware.example:9191/photoServer/apiv2/getFirmware?typeId=49";
            } else {
                strUrl = "http://firmware.example:9191/photoServer/apiv2/getFirmware?typeId=50";
            }
        }
        Log.e(TAG, "getFirmwareInfoByServer，url===" + strUrl);
        OkGo.<String>get(strUrl) // 请求方式和请求url
                .tag(this)              // 请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.e(TAG, "getFirmwareInfoByServer，body===" + response.body());
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                String strJSON = object.optString("result");
                                Gson gson = new Gson();
                                NewAppInfoCache jsonBean = gson.fromJson(strJSON, NewAppInfoCache.class);
                                httpCallBack.onSuccess(0, jsonBean);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                httpCallBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (response.code() == -1) {
                            httpCallBack.onError(response.code(), "网路异常");
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }
                });
    }

    /**
     * 加载网络文件
     */
    public void onDownloadFirmware(boolean isTypeId, final String saveName, final long fileSize, final String urlType, final HttpDownloadCallBack httpCallBack) {

        // With isTypeId true, urlType is sent as a typeId to the by-type download endpoint; with
        // false, it is sent as a firmwareId to the by-id endpoint.
        String url = "http://firmware.example:9191/photoServer/apiv2/downloadFirmware?typeId=" + urlType;
        if (!isTypeId) {
            url = "http://firmware.example/photoServer/apiv2/downloadFirmwareById?firmwareId=" + urlType;
        }

        final String finalUrl = url;
        // A cached file is reused only if its byte length equals fileSize. For example, fileSize
        // 1048576 with a 1048576-byte file reports success code 1 at once, on the caller's thread
        // and without downloading, while a 1000000-byte file is deleted and fetched again.
        File fileIsExist = new File(DemoApplication.getAppCacheDirPath() + "/" + saveName);
        if (fileIsExist.exists()) {
            if (fileSize == fileIsExist.length()) {
                Log.e(TAG, "returnBitMap: 固件本地缓存已有，则直接使用！");
                httpCallBack.onSuccess(1, "文件已存在");
                return;
            } else {
                Log.e(TAG, "returnBitMap: 固件本地缓存已有，但大小不一样，要删了重新下");
                fileIsExist.delete();
            }
        }

        // The download runs on a new thread, so every later callback, onProgress included, is
        // invoked from that thread rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                HttpURLConnection httpURLConnection = null;
                OutputStream outputStream = null;
                String tempUrl = "";
                try {
                    tempUrl = finalUrl;
                    Log.e(TAG, "returnBitMap: 开始加载:" + tempUrl);
                    URL url = new URL(finalUrl);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.connect();
                    // For HTTP error statuses getInputStream throws an IOException, so such
                    // responses reach the catch block as error code -1.
                    inputStream = httpURLConnection.getInputStream();//得到网络返回的输入流
                    // Content length is held as a float for the percentage division; it is -1 when
                    // the server sends no length.
                    float fileLength = httpURLConnection.getContentLength();
                    String savePath = DemoApplication.getAppCacheDirPath() + "/" + saveName;
                    outputStream = new FileOutputStream(savePath);
                    // Copies in chunks of up to 1024 bytes, and lenGo counts the bytes written so
                    // far.
                    byte[] buffer = new byte[1024];
                    int len1;
                    int lenGo = 0;
                    while ((len1 = (inputStream.read(buffer))) != -1) {
                        outputStream.write(buffer, 0, len1);
                        lenGo += len1;
                        // Percentage of bytes received: for example, 524288 of 2097152 bytes gives
                        // 25.0, which onProgress receives as 25.
                        float fProgress = (lenGo / (fileLength * 1.0f)) * 100;
                        Log.e(TAG, "，文件下载：" + lenGo + "/" + fileLength + "，进度：" + fProgress + "%");
                        // Without a content length (-1) there is no progress to report.
                        if (fileLength > 0)
                            httpCallBack.onProgress(Math.round(fProgress));
                    }
                    inputStream.close();
                    outputStream.close();
                    outputStream.flush();

                    // 19 字节的下载视为失败：删除文件并抛出异常进入失败分支
                    if (lenGo == 19) {
                        File oldFile = new File(savePath);
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                        Integer.parseInt("");
                    }

                    // The file is checked again after writing. A missing file is reported as error
                    // code 0, and a present one as success code 1, the same code a cache hit
                    // gives.
                    File f = new File(DemoApplication.getAppCacheDirPath() + "/" + saveName);
                    if (!f.exists()) {
                        Log.e(TAG, "returnBitMap: 网络文件加载完成,但存入本地缓存时失败啦...");
                        httpCallBack.onError(0, "存入本地缓存时失败");
                    } else {
                        Log.e(TAG, "returnBitMap: 网络文件加载完成,并存入本地缓存！");
                        httpCallBack.onSuccess(1, "并存入本地缓存！");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                    Log.e(TAG, "returnBitMap: 网络文件加载失败：" + e.getMessage());
                    Log.e(TAG, "returnBitMap: 怀疑该文件的网络路径不存在：" + tempUrl);
                    // Any exception while connecting, reading or writing ends here and is reported
                    // as error code -1 with the exception message; this includes the forced
                    // failure for a 19-byte body. A partly written file stays on disk until a
                    // later call finds its size differs from fileSize and deletes it.
                    httpCallBack.onError(-1, e.getMessage());
                } finally {
                    // Streams are closed again here so that they are also released when an
                    // exception skipped the closes in the try block.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream.flush();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 获取当前服务器最近的固件信息列表
     */
    public void getFirmwareListInfoByServer(HttpHelperCallBack httpCallBack, final String strTypeId) {

        // Lists firmware records for strTypeId, which is appended to the URL exactly as given.
        final String strUrl = "http://firmware.example/photoServer/apiv2/queryFirmwareByType?typeId=" + strTypeId;
        Log.e(TAG, "getFreshNewFirmwareInfoByServer，url===" + strUrl);
        OkGo.<String>get(strUrl) // 请求方式和请求url
                .tag(this)              // 请求的 tag, 主要用于取消对应的请求
                .cacheMode(CacheMode.DEFAULT)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.e(TAG, "getFreshNewFirmwareInfoByServer，body===" + response.body());
                        if (response.code() == 200) {
                            try {
                                JSONObject object = new JSONObject(response.body());
                                // getJSONArray throws JSONException when result is missing or is
                                // not an array, and that path reaches onError with code 200.
                                JSONArray resultJSON = object.getJSONArray("result");
                                object.optString("result");
                                Gson gson = new Gson();

                                List<VersionListInfoCache> tempList = new ArrayList<>();
                                VersionListInfoCache tempData = null;

                                // Reads the array back to front, so the order is reversed: server
                                // order [A, B, C] becomes [C, B, A], delivered as a List of
                                // VersionListInfoCache with result code 0.
                                for (int i = 0; i < resultJSON.length(); i++) {
                                    tempData = gson.fromJson(resultJSON.get(resultJSON.length() - 1 - i).toString(), VersionListInfoCache.class);
                                    tempList.add(tempData);
                                }
                                httpCallBack.onSuccess(0, tempList);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                httpCallBack.onError(response.code(), e.getMessage());
                            }
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        if (response.code() == -1) {
                            httpCallBack.onError(response.code(), "网路异常");
                        } else {
                            httpCallBack.onError(response.code(), response.message());
                        }
                    }
                });

    }

    /**
     * 请求结果回调
     */
    public interface HttpHelperCallBack {
        /**
         * resultCode is 0 for every success here; object is a NewAppInfoCache or a List of
         * VersionListInfoCache, depending on which request was made.
         */
        public void onSuccess(int resultCode, Object object);

        /**
         * errorCode is the HTTP status, or -1 together with the fixed network-error message.
         */
        public void onError(int errorCode, String msg);
    }

    /**
     * 下载回调
     */
    public interface HttpDownloadCallBack {

        /**
         * Called with code 1 both for a matching cached file and for a finished download.
         */
        public void onSuccess(int resultCode, Object object);

        /**
         * Whole percentage from 0 to 100, called only when the server sent a content length.
         */
        public void onProgress(int iProgress);

        /**
         * errorCode is -1 for any exception during the download, and 0 when the saved file is
         * missing afterwards.
         */
        public void onError(int errorCode, String msg);
    }


}
