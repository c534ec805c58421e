/*
 * Declares the cloud operations the app uses: sync time, connectivity, export as text, document or
 * video, text search, semantic analysis and fetching synced note ids. Each request method is
 * asynchronous and reports through its own listener interface declared here, each with a failure
 * callback and a success callback.
 */
package com.renreria.mate.cloud;

import com.renreria.mate.cloud.model.SemanticEntity;
import com.renreria.mate.listener.SyncNotesListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public interface CloudService {

    interface ExportAsTextListener {
        void onFailure(Throwable t);
        void onExportAsTextSuccess(String text, String exportMimeType);
    }

    interface SearchListener {
        void onFailure(Throwable t);
        /**
         * searchResult maps each matching document id to its matched text.
         */
        void onSearchSuccess(String query, HashMap<String, String> searchResult);
    }

    /**
     * Failure carries no cause; on success the caller receives a stream of the exported document.
     */
    interface DownloadDocumentListener {
        void onFailure();
        void onDocumentDownloaded(InputStream inputStream);
    }

    interface InkToVideoListener {
        void onFailure(String message);
        void onSuccessfullyCreated(String message);
    }

    interface SemanticAnalysisListener {
        void onAnalysisSuccess(List<SemanticEntity> nimbusAnnotations);
        void onFailure(NetworkError error);
    }

    /**
     * Time of the last sync; the shown implementation returns 0.
     */
    long getLastSyncTime();

    boolean isOnline();

    void requestExportAsText(String locale, List<String> documentIds, ExportAsTextListener listener);
    void requestExportAsDocument(String locale, List<String> documentIds, DownloadDocumentListener listener);
    void requestExportAsVideo(String documentId, InkToVideoListener listener);
    void requestSearchText(String text, SearchListener listener);
    void requestSemanticAnalysis(String locale, String documentId, SemanticAnalysisListener listener);
    void getSyncedNoteIds(String id, SyncNotesListener syncNoteIdsListener);

}
