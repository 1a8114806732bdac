/*
 * Sends JSON bodies by HTTP POST through one lazily created, shared client with 15-second connect
 * and read timeouts. post blocks the calling thread and either returns the body or throws.
 * postEnqueue runs the request on OkHttp's threads and reports back through CallBack on the main
 * thread, using a Handler. Both methods treat any status outside 2xx as a failure and close each
 * response after reading its body. getClient hands the same client to other code, which then
 * shares its timeouts.
 */
package solrorix.com.wifi.util.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON POST 请求，回调在主线程
 */
public class OkHttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper, so callbacks posted from OkHttp threads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * 同步请求
     */
    public String post(String url, String json) throws IOException {
        // execute blocks until a reply arrives or a timeout passes, so this must not run on the
        // main thread.
        Response response = client.newCall(request(url, json)).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // string reads the whole body into memory, and it has to run before the finally block
            // closes the response.
            return response.body().string();
        } finally {
            response.close();
        }
    }

    public void postEnqueue(String url, String json, final CallBack callBack) {
        client.newCall(request(url, json)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null message into the text "null" rather than
                        // passing null to the callback.
                        callBack.failure(String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String body;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Reads the full body here, before finally closes the response.
                    body = response.body().string();
                } catch (IOException e) {
                    // Statuses outside 2xx and body read errors share the failure path, so the
                    // caller receives a message such as "HTTP 500". The finally block still closes
                    // the response.
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.successful(body);
                    }
                });
            }
        });
    }

    private static Request request(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
    }

    /**
     * Implementations are called on the main thread, never on OkHttp's threads.
     */
    public interface CallBack {
        void successful(String respond);

        void failure(String msg);
    }
}
