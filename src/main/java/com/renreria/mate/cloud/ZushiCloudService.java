/*
 * Singleton CloudService that forwards each request to a CloudCommunicator and checks connectivity
 * through ConnectivityUtil. getInstance creates the one instance lazily with double-checked
 * locking, so only the Context of the first call is used and later Context arguments are ignored.
 * The constructor keeps the application context for connectivity checks and builds the
 * communicator that carries out the network requests.
 */
package com.renreria.mate.cloud;

import android.content.Context;

import com.renreria.mate.cloud.authenticate.CloudAuthenticator;
import com.renreria.mate.cloud.authenticate.CloudCommunicator;
import com.renreria.mate.listener.SyncNotesListener;
import com.renreria.mate.util.ConnectivityUtil;

import java.util.List;

public class ZushiCloudService implements CloudService {

    private static final String TAG = "ZushiCloudService";
    private static final boolean DEBUG = false;

    /**
     * volatile lets the unlocked first check in getInstance see a fully constructed instance.
     */
    private static volatile ZushiCloudService instance;
    private Context context;
    private CloudAuthenticator cloudCommunicator;

    public static ZushiCloudService getInstance(Context context) {

        // The lock is taken only while the instance is still null; the second check stops two
        // threads that both saw null from creating two instances.
        if (ZushiCloudService.instance == null) {
            synchronized (ZushiCloudService.class) {
                if (ZushiCloudService.instance == null) {
                    ZushiCloudService.instance = new ZushiCloudService(context);
                }
            }
        }
        return ZushiCloudService.instance;
    }

    private ZushiCloudService(Context context) {
        // Keeping the application context rather than the caller's means the long-lived singleton
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
        cloudCommunicator = new CloudCommunicator(context);
    }

    @Override
    public boolean isOnline() {
        return ConnectivityUtil.isNetworkAvailable(context);
    }

    @Override
    public void getSyncedNoteIds(String id, SyncNotesListener syncNoteIdsListener) {
        cloudCommunicator.getSyncedNoteIds(id, syncNoteIdsListener);
    }

    @Override
    public void requestSearchText(String text, SearchListener searchListener) {
        cloudCommunicator.searchFor(text, searchListener);
    }

    @Override
    public void requestExportAsText(String localeKey, List<String> docIds, ExportAsTextListener listener) {
        cloudCommunicator.recognizeText(localeKey, docIds, listener);
    }

    @Override
    public void requestExportAsDocument(String localeKey, List<String> docIds, DownloadDocumentListener listener) {
        cloudCommunicator.exportDocument(localeKey, docIds, listener);
    }

    @Override
    public void requestExportAsVideo(String docId, InkToVideoListener listener) {
        cloudCommunicator.inkToVideo(docId, listener);
    }

    @Override
    public void requestSemanticAnalysis(String localeKey, String docId, SemanticAnalysisListener listener) {
        cloudCommunicator.performSemanticAnalysis(localeKey, docId, listener);
    }

    @Override
    public long getLastSyncTime() {
        // Always returns 0.
        return 0;
    }

}
