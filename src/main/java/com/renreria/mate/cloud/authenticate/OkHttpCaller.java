/*
 * Sends an authenticated GET request to the migration endpoint and reports the outcome through an
 * IsResponseListener. The constructor builds one OkHttpClient with 60-second connect, write and
 * read timeouts, plus a Handler on the main looper. getSyncedNoteIds builds the URL from
 * getMigrationUrl, adds a Bearer authorization header and enqueues the call asynchronously.
 * Transport failures are posted to the main thread, while HTTP responses reach the listener
 * directly on OkHttp's callback thread.
 */
package com.renreria.mate.cloud.authenticate;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.renreria.mate.preferences.MateConfiguration;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Deprecated
class OkHttpCaller {

    private static final String TAG = "OkHttpCaller";

    private static final boolean DEBUG = false;
    private static final String DEBUG_REQUEST_DELIMITER = "---------------------------------------";
    private static final String ACCESS_TOKEN_KEY = "Authorization";
    private static final String AUTHORIZATION_BEARER = "Bearer ";
    private static final String URL_PATH_MIGRATION = "migrate";
    private static final String URL_QUERY_USER_ID = "beijingUser";
    private static final String PRODUCTION_IP = "https://api.notes-service.example";
    private static final String DATA_MIGRATION_STAGING_URL = "http://stage-api.notes-service.example/migrate";
    private static final String DATA_MIGRATION_PRODUCTION_URL = "https://api.notes-service.example/migrate";


    private final Handler errorHandler;
    private final OkHttpClient client;

    OkHttpCaller() {
        errorHandler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }


    /**
     * Calls migration API.
     *
     * @param accessToken        {@link String} Token to authenticate with Cloud Server.
     * @param userId             {@link String} User ID
     * @param isResponseListener {@link IsResponseListener}
     */
    void getSyncedNoteIds(String accessToken, String userId, final IsResponseListener isResponseListener) {
        // The header value is the token with the scheme in front, e.g. token abc becomes Bearer
        // abc; the reassigned parameter is used only for that header.
        accessToken = AUTHORIZATION_BEARER + accessToken;
        // HttpUrl.parse returns null for a string it cannot parse, so the configured server URL
        // must be a complete http or https URL for newBuilder to be reachable.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(getMigrationUrl()).newBuilder();
        // The builder appends the migrate path segment and adds userId as the beijingUser query
        // value, percent-encoding it as needed.
        final HttpUrl url = httpBuilder.addPathSegment(URL_PATH_MIGRATION)
                .addQueryParameter(URL_QUERY_USER_ID, userId)
                .build();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader(ACCESS_TOKEN_KEY, accessToken);

        Request request = builder.build();

        Call call = client.newCall(request);

        // FirebasePerfOkHttpClient.enqueue runs the call asynchronously, as Call.enqueue does, and
        // lets Firebase Performance record the request.
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                errorHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isResponseListener.onFailure("Can not getNoteByLibraryIndex synced IDs");
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Any status outside 200–299 is reported with its code, e.g. a 401 gives Couldn't
                // proceed. Response code :401, and the response is closed here because the
                // listener never receives it.
                if (!response.isSuccessful()) {
                    isResponseListener.onFailure("Couldn't proceed. Response code :" + response.code());
                    response.close();

                } else {
                    // The body is handed over unread, so reading and closing it is left to the
                    // listener.
                    isResponseListener.onSuccess(response.body());
                }
            }
        });
    }

    private static String getMigrationUrl() {
        return MateConfiguration.serverUrl(PRODUCTION_IP);
    }
}
