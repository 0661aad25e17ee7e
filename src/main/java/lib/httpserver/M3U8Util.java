/*
 * Helper calls around HLS media. Two asynchronous probes fetch a URL through a shared client with
 * 10-second timeouts and report its access-control-allow-origin header. They hand the result to
 * callers as bolts Tasks through a TaskCompletionSource, so the task completes on OkHttp's
 * callback thread. getFirstInMaster instead parses a playlist in the calling thread and wraps its
 * first variant in a new media object of the requested class.
 */
package lib.httpserver;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lib.imedia.IMedia;
import lib.mediafinder.hls.HlsItem;
import lib.mediafinder.hls.HlsParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class M3U8Util {
    static OkHttpClient _okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

            .build();
    /**
     * The task is true only when the header equals "*" exactly. A specific origin or a missing
     * header gives false, and a network failure faults the task with the IOException.
     */
    public static Task<Boolean> isCORSEnabled(String url) {

        TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource();

        Request request = new Request.Builder()
                .url(url)
                .build();


        M3U8Util._okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                taskCompletionSource.setError(e);
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String header = response.header("access-control-allow-origin");
                taskCompletionSource.setResult(header != null && header.equals("*"));
            }
        });

        return taskCompletionSource.getTask();
    }
    /**
     * The task carries the raw header value, or null when the response has none; failures fault
     * the task.
     */
    public static Task<String> getCORSHeader(String url) {

        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource();

        Request request = new Request.Builder()
                .url(url)
                .build();


        M3U8Util._okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                taskCompletionSource.setError(e);
            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                taskCompletionSource.setResult(response.header("access-control-allow-origin"));
            }
        });



        return taskCompletionSource.getTask();
    }

    /**
     * Returns null unless the URL parses as a master playlist with at least one entry. Otherwise
     * the first entry, in the parser's order, becomes a new instance of type with its URL as id,
     * its meta as description, the given headers and the HLS MIME type. The class must be
     * instantiable without arguments, or the declared reflection exceptions are thrown.
     */
    public static <T extends IMedia> IMedia getFirstInMaster(String url, Map<String, String> headers, Class<T> type) throws IllegalAccessException, InstantiationException {
        HlsParser parser = new HlsParser(url, headers);
        parser.parse();

        if(parser.isMaster && parser.items.size() > 0) {
            HlsItem hlsItem = parser.items.get(0);
            IMedia media = type.newInstance() ;

            media.id(hlsItem.getUrl());
            media.description(hlsItem.getMeta());
            media.headers(headers);
            media.type("application/x-mpegurl");
            Log.i("M3U8Util", "getFirstInMaster: "+media.id());
            return media;
        }
        return null;
    }

}
