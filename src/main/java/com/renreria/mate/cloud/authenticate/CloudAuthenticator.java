/*
 * Contract for the component that performs the authenticated cloud requests; each method starts
 * one asynchronous operation and reports through the listener it is given, using the listener
 * types declared in CloudService.
 */
package com.renreria.mate.cloud.authenticate;

import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.listener.SyncNotesListener;

import java.util.List;

public interface CloudAuthenticator {

    void getSyncedNoteIds(String id, SyncNotesListener syncNotesListener);

    void searchFor(final String text, CloudService.SearchListener searchListener);

    void recognizeText(String inkLang, final List<String> inkDocumentIds, final CloudService.ExportAsTextListener exportAsTextListener);

    void exportDocument(String inkLang, final List<String> inkDocumentIds, final CloudService.DownloadDocumentListener getDocumentListener);

    void inkToVideo(String docId, CloudService.InkToVideoListener inkToVideoListener);

    void performSemanticAnalysis(String localeKey, String docId, CloudService.SemanticAnalysisListener listener);
}
