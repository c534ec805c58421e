/*
 * Sends cloud requests through Retrofit for export, search and semantic analysis, and through an
 * OkHttpCaller for the synced-note id lookup. The constructor builds two service clients, one for
 * the export path and one for search, both using the access token provider of the
 * NimbusAuthenticator singleton. Export and search methods check for a logged-in user first,
 * except semantic analysis, while the synced-id lookup needs a legacy access token instead. Each
 * method enqueues one call and turns the response, in a callback, into the matching listener call.
 * Text bodies are read whole through parseStringFromResponseBody; synced ids are parsed from a
 * hits JSON structure and mapped to local ids by MigrationHelper.
 */
package com.renreria.mate.cloud.authenticate;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.NetworkError;
import com.renreria.mate.cloud.NimbusExportServices;
import com.renreria.mate.cloud.NimbusSearchServices;
import com.renreria.mate.cloud.model.ExportFormat;
import com.renreria.mate.cloud.model.InkModel;
import com.renreria.mate.cloud.model.NimbusSearchResult;
import com.renreria.mate.cloud.model.NimbusSemanticResult;
import com.renreria.mate.cloud.model.SearchResult;
import com.renreria.mate.cloud.model.SemanticEntity;
import com.renreria.mate.cloud.zushi.MigrationHelper;
import com.renreria.mate.listener.SyncNotesListener;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.nimbus.core.NimbusBaseClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudCommunicator extends NimbusBaseClient implements CloudAuthenticator {

    private static final String TAG = "CloudCommunicator";
    private static final boolean DEBUG = false;

    /**
     * Mime type string handed to ExportAsTextListener with every successful recognition result.
     */
    private static final String HWR_EXPORT_MIME_TYPE = "text";

    private static final String NIMBUS_EXPORT_PATH = "will2services/";
    private static final String NIMBUS_SEARCH_PATH = "search/";

    /**
     * Keys of the synced-id JSON; "hits" names both the outer object and the array inside it.
     */
    private static final String JSON_RESPONSE_SOURCE = "_source";
    private static final String JSON_RESPONSE_NOTE_ID = "inkSpaceDocumentId";
    private static final String JSON_RESPONSE_NOTE_ID_HITS = "hits";

    private final NimbusAuthenticator nimbusAuthenticator;
    private final NimbusExportServices nimbusExportServices;
    private final NimbusSearchServices nimbusSearchServices;

    private final Context context;
    private final OkHttpCaller caller;
    private final Gson gson;

    public CloudCommunicator(Context context) {

        this.context = context;
        this.caller = new OkHttpCaller();

        nimbusAuthenticator = NimbusAuthenticator.INSTANCE;

        nimbusExportServices = createClient(NIMBUS_EXPORT_PATH, NimbusExportServices.class, nimbusAuthenticator.getNimbusAccessTokenProvider(), null);
        nimbusSearchServices = createClient(NIMBUS_SEARCH_PATH, NimbusSearchServices.class, nimbusAuthenticator.getNimbusAccessTokenProvider(), null);

        // Lenient Gson accepts JSON that strict parsing would reject when reading semantic
        // results.
        gson = new GsonBuilder().setLenient().create();
    }

    @Override
    public void inkToVideo(String docId, final CloudService.InkToVideoListener inkToVideoListener) {

        // Without a logged-in user the listener fails at once and no request is made.
        if (!nimbusAuthenticator.getHasLoggedUser()) {
            inkToVideoListener.onFailure("No active user or no rights.");
            return;
        }

        // Video export sends no language and a one-element id list.
        nimbusExportServices.exportDocuments(ExportFormat.Video.INSTANCE.getName(), null, Collections.singletonList(docId))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        ResponseBody responseBody = response.body();
                        // A body that cannot be read fails with "Couldn't proceed"; an HTTP error
                        // puts its status code in the message.
                        if (response.isSuccessful() && responseBody != null) {

                            String responseAsStr = parseStringFromResponseBody(responseBody);

                            if (responseAsStr != null) {
                                inkToVideoListener.onSuccessfullyCreated(responseAsStr);
                            } else {
                                inkToVideoListener.onFailure("Couldn't proceed");
                            }
                        } else {
                            inkToVideoListener.onFailure("Couldn't proceed. Response code :" + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A transport failure passes on the throwable's message, which may be
                        // null.
                        inkToVideoListener.onFailure(t.getMessage());
                    }
                });
    }

    @Override
    public void performSemanticAnalysis(String inkLang, String docId, final CloudService.SemanticAnalysisListener listener) {
        // No login check here; the request is sent with the given language and the single document
        // id.
        nimbusExportServices.exportDocuments(ExportFormat.Semantic.INSTANCE.getName(), inkLang, Collections.singletonList(docId))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        ResponseBody responseBody = response.body();
                        if (response.isSuccessful() && responseBody != null) {

                            String responseAsString = parseStringFromResponseBody(responseBody);

                            if (responseAsString != null) {
                                Type type = new TypeToken<ArrayList<NimbusSemanticResult>>() {
                                }.getType();

                                ArrayList<NimbusSemanticResult> list;
                                try {
                                    // A body Gson cannot parse, or one that yields null, ends in
                                    // NetworkError.UNKNOWN rather than an exception.
                                    list = gson.fromJson(responseAsString, type);
                                } catch (JsonParseException e) {
                                    list = null;
                                }
                                if (list == null) {
                                    listener.onFailure(NetworkError.UNKNOWN);
                                    return;
                                }
                                List<SemanticEntity> semanticResults = new ArrayList<>();

                                // Flattens the entities of every ink model of every result into
                                // one list, in response order; an empty array gives a successful
                                // empty list.
                                for (NimbusSemanticResult nimbusSemanticResult : list) {
                                    for (InkModel inkModel : nimbusSemanticResult.getInkModels()) {
                                        semanticResults.addAll(inkModel.getSemanticEntities());
                                    }
                                }

                                listener.onAnalysisSuccess(semanticResults);
                            } else {
                                listener.onFailure(NetworkError.UNKNOWN);
                            }
                        } else {
                            // HTTP errors are mapped to a NetworkError by status code.
                            NetworkError error = NetworkError.fromErrorCode(response.code());
                            listener.onFailure(error);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Every transport failure, whatever its cause, is reported as
                        // CONNECTION_TIMED_OUT.
                        listener.onFailure(NetworkError.CONNECTION_TIMED_OUT);
                    }
                });
    }

    @Override
    public void recognizeText(String inkLang, final List<String> inkDocumentIds, final CloudService.ExportAsTextListener listener) {
        if (!nimbusAuthenticator.getHasLoggedUser()) {
            listener.onFailure(new Exception("User not logged in"));
        } else if (inkDocumentIds == null) {
            listener.onFailure(new Exception("Parameter documentIds is empty"));
        } else {
            nimbusExportServices.exportDocuments(ExportFormat.Text.INSTANCE.getName(), inkLang, inkDocumentIds)
                    .enqueue(getInkToTextCallback(listener));
        }
    }

    @Override
    public void exportDocument(String inkLang, final List<String> inkDocumentIds, final CloudService.DownloadDocumentListener listener) {

        // Both precondition failures call onFailure without a cause, so the caller cannot tell
        // them apart from a failed download.
        if (!nimbusAuthenticator.getHasLoggedUser()) {
            listener.onFailure();
        } else if (inkDocumentIds == null) {
            listener.onFailure();
        } else {
            nimbusExportServices.exportDocuments(ExportFormat.Doc.INSTANCE.getName(), inkLang, inkDocumentIds)
                    .enqueue(getOnRequestDocumentListener(listener));
        }

    }

    /**
     * Example: ["a", "b"] becomes {nodeId0=a, nodeId1=b}; keys follow the list index, so repeated
     * ids keep separate entries.
     */
    private Map<String, String> convertToQueryParamsMap(List<String> inkDocumentIds) {
        Map<String, String> queryParams = new HashMap<>();

        for (int i = 0; i < inkDocumentIds.size(); i++) {
            queryParams.put("nodeId" + i, inkDocumentIds.get(i));
        }

        return queryParams;
    }

    @Override
    public void searchFor(final String text, CloudService.SearchListener listener) {
        // If no user is logged in or text is null, nothing is sent and the listener is never
        // called.
        if (nimbusAuthenticator.getHasLoggedUser() && text != null) {
            nimbusSearchServices.search(text, 100, 1, MateConfiguration.getAppStream())
                    .enqueue(getSearchCallback(text, listener));
        }
    }

    private Callback<NimbusSearchResult> getSearchCallback(final String text, final CloudService.SearchListener listener) {
        return new Callback<NimbusSearchResult>() {
            @Override
            public void onResponse(Call<NimbusSearchResult> call, Response<NimbusSearchResult> response) {
                NimbusSearchResult nimbusSearchResult = response.body();
                if (response.isSuccessful() && nimbusSearchResult != null) {
                    List<SearchResult> matches = nimbusSearchResult.getMatches();
                    listener.onSearchSuccess(text, convertResult(matches));
                } else {
                    // A non-success status or a missing body fails with an exception naming the
                    // status code.
                    listener.onFailure(new Exception("Request not successful , error code " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<NimbusSearchResult> call, Throwable t) {
                listener.onFailure(t);
            }

            // A later match with the same document id overwrites an earlier one, so each document
            // keeps one text.
            private HashMap<String, String> convertResult(List<SearchResult> result) {
                HashMap<String, String> inkDocumentToText = new HashMap<>();
                for (SearchResult s : result) {
                    inkDocumentToText.put(s.getDocumentId(), s.getText());
                }

                return inkDocumentToText;
            }
        };
    }

    private Callback<ResponseBody> getInkToTextCallback(final CloudService.ExportAsTextListener listener) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                if (response.isSuccessful() && responseBody != null) {

                    String responseAsStr = parseStringFromResponseBody(responseBody);

                    if (responseAsStr != null) {
                        listener.onExportAsTextSuccess(responseAsStr, CloudCommunicator.HWR_EXPORT_MIME_TYPE);
                    } else {
                        listener.onFailure(new Exception("Request not successful"));
                    }
                } else {
                    listener.onFailure(new Exception("Request not successful, code=" + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure(t);
            }
        };
    }

    /**
     * string() reads the whole body into memory; on IOException the stack trace is printed and
     * null is returned, which every caller treats as failure.
     */
    private String parseStringFromResponseBody(ResponseBody responseBody) {
        String responseAsStr = null;
        try {
            responseAsStr = responseBody.string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseAsStr;
    }

    private Callback<ResponseBody> getOnRequestDocumentListener(final CloudService.DownloadDocumentListener listener) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                if (response.isSuccessful() && responseBody != null) {
                    // The listener receives the body's open byte stream; this callback does not
                    // read or close it.
                    listener.onDocumentDownloaded(responseBody.byteStream());
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFailure();
            }
        };
    }

    @Override
    public void getSyncedNoteIds(String id, final SyncNotesListener syncNotesListener) {
        // Without a legacy access token nothing is requested and the listener is not called.
        String legacyTicket = nimbusAuthenticator.getLegacyAccessToken();

        if (legacyTicket != null) {
            caller.getSyncedNoteIds(legacyTicket, id, getOnSyncIdsReceivedListener(syncNotesListener));
        }
    }

    private IsResponseListener getOnSyncIdsReceivedListener(final SyncNotesListener syncNotesListener) {
        return new IsResponseListener() {
            @Override
            public void onSuccess(ResponseBody is) {
                String responseAsStr = convert(is.byteStream());

                handleReceivedNodeIdsResponse(responseAsStr, syncNotesListener);
            }

            @Override
            public void onFailure(String errorMessage) {
                // A failed request is reported as an empty set, the same as a response with no
                // hits.
                syncNotesListener.onResponse(new HashSet<Long>());
            }

            // Copies the stream byte by byte and decodes it with the platform default charset; an
            // IOException yields "", which handleReceivedNodeIdsResponse treats as no ids.
            private String convert(InputStream is) {
                BufferedInputStream bis = new BufferedInputStream(is);
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int result;
                try {
                    result = bis.read();

                    while (result != -1) {
                        byte b = (byte) result;
                        buf.write(b);
                        result = bis.read();
                    }

                    return buf.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "";
            }
        };
    }

    /**
     * Expects {"hits":{"hits":[{"_source":{"inkSpaceDocumentId":"42"}}, ...]}}; that example
     * collects {42}, which MigrationHelper then maps to local ids before the listener gets them.
     */
    private void handleReceivedNodeIdsResponse(String responseAsStr, SyncNotesListener syncNotesListener) {
        Set<Long> docIdSet = new HashSet<>();
        if (responseAsStr != null && !responseAsStr.isEmpty()) {
            JSONObject docObj;
            JSONArray hitsArr;
            JSONObject jsonResponse;
            try {
                jsonResponse = new JSONObject(responseAsStr);
                docObj = jsonResponse.getJSONObject(JSON_RESPONSE_NOTE_ID_HITS);
                hitsArr = (JSONArray) docObj.get(JSON_RESPONSE_NOTE_ID_HITS);

                for (int i = 0; i < hitsArr.length(); i++) {
                    docObj = hitsArr.getJSONObject(i);
                    // A hit lacking the source object or id field is skipped, so one bad entry
                    // does not drop the rest.
                    try {
                        String nimbusNoteId = docObj.getJSONObject(JSON_RESPONSE_SOURCE).getString(JSON_RESPONSE_NOTE_ID);
                        docIdSet.add(Long.valueOf(nimbusNoteId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                // A malformed outer structure reports an empty set and returns, skipping the
                // migration step.
                syncNotesListener.onResponse(new HashSet<Long>());
                e.printStackTrace();
                return;
            }

            Set<Long> newTaskItemId = MigrationHelper.getMigratedLocalIDs(context, docIdSet);

            syncNotesListener.onResponse(newTaskItemId);
        } else {
            // A null or empty response reports an empty set without calling MigrationHelper.
            docIdSet = new HashSet<>();
            syncNotesListener.onResponse(docIdSet);
        }
    }
}
