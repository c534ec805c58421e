/*
 * Starts exports of notes and shares the results through a system chooser. File formats run an
 * AsyncTask that writes into a "share" folder under the app's external files directory. Document
 * export first asks the cloud service to convert the notes, then feeds the downloaded stream to a
 * task. Video export opens a browser link instead of sharing a file. Each export gets its own
 * progress dialog and ExportListener; the listener dismisses the dialog and either opens the share
 * chooser with FileProvider content URIs or shows an error alert.
 */
package com.renreria.mate.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.renreria.mate.R;
import com.renreria.mate.asynctask.ExportDocAsyncTask;
import com.renreria.mate.asynctask.ExportImageAsyncTask;
import com.renreria.mate.asynctask.ExportPdfAsyncTask;
import com.renreria.mate.asynctask.ExportSvgAsyncTask;
import com.renreria.mate.asynctask.ExportWillFileAsyncTask;
import com.renreria.mate.cloud.CloudService;
import com.renreria.mate.cloud.CloudServiceProvider;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.FileProvider;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.recognition.ExportAsTextListener;
import com.renreria.mate.view.CustomDialog;
import com.renreria.mate.view.CustomFadingProgressDialog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportUtils {

    /**
     * Picks one export task per MIME type; an unsupported type returns before analytics are logged
     * or the dialog is shown. The share folder is created before the switch, so it exists even in
     * that case.
     */
    public static void performExportByType(final Context context, final List<ExportNote> exportNotes, IntentChooser.ChooserMimeType mimeType, FirebaseAnalyticsUtils firebaseAnalyticsUtils) {
        final CustomFadingProgressDialog progressDialog = getDialogInstance(context);
        ExportListener listener = new ExportListener(progressDialog);
        AsyncTask<Void, Void, Void> exportTask = null;

        // Same folder that clearCacheDir empties.
        File directory = new File(context.getExternalFilesDir(null), "/share");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String sourceExport = "";

        switch (mimeType) {
            case MIME_TYPE_PDF:
                exportTask = new ExportPdfAsyncTask(context, exportNotes, listener, directory);
                sourceExport = "PDF";
                break;
            case MIME_TYPE_PNG:
                exportTask = new ExportImageAsyncTask(exportNotes, listener, directory, Bitmap.CompressFormat.PNG, context);
                sourceExport = "PNG";
                break;
            case MIME_TYPE_JPEG:
                exportTask = new ExportImageAsyncTask(exportNotes, listener, directory, Bitmap.CompressFormat.JPEG, context);
                sourceExport = "JPEG";
                break;
            case MIME_TYPE_WILL:
                exportTask = new ExportWillFileAsyncTask(exportNotes, listener, directory);
                sourceExport = "WILL";
                break;
            case MIME_TYPE_SVG:
                exportTask = new ExportSvgAsyncTask(exportNotes, listener, directory);
                sourceExport = "SVG";
                break;
            default:
                return;
        }

        // The analytics source comes from the runtime simple class name of the context. Only a
        // class named exactly LibraryActivity reports "Library"; any other context reports
        // "PreviewPage".
        String localSourceExport = context.getClass().getSimpleName().equals("LibraryActivity")? "Library" : "PreviewPage";
        firebaseAnalyticsUtils.makeExportAttemptAnalyticsEvent(localSourceExport,sourceExport,"Started");
        // The dialog is shown before the task starts so the listener always has a showing dialog
        // to dismiss. THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
        // of queuing on the default serial executor.
        progressDialog.show();
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The offline check shows its own alert, so this method just returns. Note ids are collected
     * in list order and sent to the cloud service; the downloaded stream then becomes the single
     * execute parameter of ExportDocAsyncTask.
     */
    public static void performDownloadedDocumentExport(final Context context, final List<ExportNote> exportNotes, final IntentChooser.ChooserMimeType mimeType) {
        if (!isOnline(context)) {
            return;
        }
        File directory = new File(context.getExternalFilesDir(null), "/share");

        if (!directory.exists()) {
            directory.mkdirs();
        }

        final ArrayList<String> ids = new ArrayList<>();

        for (ExportNote exportNote : exportNotes) {
            // Uses the Nimbus id, which is the cloud-side id, not the local identifier that
            // handleExportAsText uses.
            ids.add(exportNote.getNote().getNimbusId());
        }

        final CustomFadingProgressDialog progressDialog = getDialogInstance(context);
        final ExportListener listener = new ExportListener(progressDialog);
        // An AsyncTask instance can be executed only once, so this task serves a single download
        // callback.
        final AsyncTask docExportTask = new ExportDocAsyncTask(listener, exportNotes, directory, mimeType);

        CloudService.DownloadDocumentListener downloadDocumentListener = new CloudService.DownloadDocumentListener() {
            @Override
            public void onDocumentDownloaded(final InputStream data) {
                docExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new InputStream[]{data});
            }

            @Override
            public void onFailure() {
                // Routing failure through the listener dismisses the progress dialog and shows the
                // generic export error alert.
                listener.onError(new Throwable("Error downloading"));
            }
        };

        String languageCode = Preferences.getInkspaceAccountPreferences(context).getCloudHWRLanguage();
        CloudService api = CloudServiceProvider.getCloudService(context);
        api.requestExportAsDocument(languageCode, ids, downloadDocumentListener);
        // The dialog is shown after the request is issued; the listener callbacks dismiss it.
        progressDialog.show();
    }

    /**
     * Asks the cloud service to render one note as a video. On success it opens the configured
     * video location URL with the returned id appended; on failure the service's message goes to
     * the listener's error path.
     */
    public static void performInk2VideoExport(final Context context, final ExportNote exportNote) {
        if (!isOnline(context)) {
            return;
        }
        final String nimbusNoteId = exportNote.getNote().getNimbusId();
        final CustomFadingProgressDialog progressDialog = getDialogInstance(context);
        final ExportListener listener = new ExportListener(progressDialog);

        CloudService.InkToVideoListener inkToVideoListener = new CloudService.InkToVideoListener() {
            @Override
            public void onSuccessfullyCreated(String videoId) {
                String videoLocationUrl = MateConfiguration.getVideoLocationUrl();
                // Strips every double quote from the returned id. Example: a returned value of
                // "\"abc\"" becomes abc, and the opened URL is the base URL followed by abc.
                videoId = videoId.replace("\"", "");

                openLink(context, videoLocationUrl + videoId);
                // Success does not pass through onFilesGenerated, so the dialog is dismissed here
                // directly.
                listener.progressDialog.dismiss();
            }

            @Override
            public void onFailure(String errorMessage) {
                listener.onError(new Throwable(errorMessage));
            }
        };
        progressDialog.show();
        CloudService api = CloudServiceProvider.getCloudService(context);
        api.requestExportAsVideo(nimbusNoteId, inkToVideoListener);
    }

    private static void openLink(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * Precondition: filesPath is not empty, because the single-file case reads the first URI. One
     * path uses the SEND action and two or more use SEND_MULTIPLE. For example, with three PDF
     * paths the intent carries three content URIs as a list.
     */
    private static void showShareDialog(Context context, Bundle extras, ArrayList<String> filesPath, IntentChooser.ChooserMimeType mimeType) {

        IntentChooser.ChooserAction chooserAction = IntentChooser.ChooserAction.SEND_ACTION;

        if(filesPath.size()> 1){
            chooserAction = IntentChooser.ChooserAction.SEND_MULTIPLE_ACTION;
        }

        Intent intent = new Intent(chooserAction.getAction());
        intent.setType(mimeType.getMimeType());

        // Marks the shared files as generated by the app
        extras.putBoolean("appGeneratedPdf",true);

        intent.putExtras(extras);

        ArrayList<Uri> fileUris = new ArrayList<>();
        File localFile;
        Uri contentUri;
        for(String file : filesPath) {
            localFile = new File(file);
            // Each path is turned into a content URI under the authority in
            // R.string.file_provider_authority; that is how receiving apps get the file.
            contentUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), localFile);
            fileUris.add(contentUri);
        }

        putExtra(chooserAction, intent, fileUris);

        // Lets the app chosen by the user read the content URIs for the duration of the share.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, null);
        // Checks the inner intent rather than the chooser; if no app handles it, nothing is shown
        // and no error is reported.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }
    }

    /**
     * SEND takes a single Uri in EXTRA_STREAM, while SEND_MULTIPLE takes a parcelable list under
     * the same key.
     */
    private static void putExtra(IntentChooser.ChooserAction chooserAction, Intent mySendIntent, ArrayList<Uri> uris){
        if(chooserAction.equals(IntentChooser.ChooserAction.SEND_ACTION )){
            mySendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            mySendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
    }

    /**
     * Shares the text itself as EXTRA_TEXT with the plain-text MIME type, so no file or
     * FileProvider URI is involved.
     */
    public static void showShareDialogOnTextExport(Context context, Bundle extras, String text) {
        Intent intent = new Intent(IntentChooser.ChooserAction.SEND_ACTION.getAction());
        intent.setType(IntentChooser.ChooserMimeType.MIME_TYPE_TEXT_PLAIN.getMimeType());
        intent.putExtras(extras);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, null);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }
    }

    /**
     * Builds the extras for a share: the hashtag and email subject are always present; the
     * filename list is added only when filesPath is non-null.
     */
    public static Bundle getExportExtras(Resources resources, final ArrayList<String> filesPath) {
        Bundle helperExtras = new Bundle();
        helperExtras.putString("intentChooser.export.hashtag", resources.getString(R.string.page_export_hashtag));
        helperExtras.putString("intentChooser.export.email.subject", resources.getString(R.string.page_export_email_subject));

        if(filesPath!=null){
            helperExtras.putStringArrayList("intentChooser.export.filenames", filesPath);
        }
        return helperExtras;
    }

    /**
     * Deletes the files directly inside the share folder and then the folder itself; nothing
     * happens if the path is missing or is not a directory.
     */
    public static void clearCacheDir(Context context) {
        File directory = new File(context.getExternalFilesDir(null), "/share");

        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        for (File child : directory.listFiles()) {
            child.delete();
        }

        directory.delete();
    }

    private static void setShareDialog(final Context context, IntentChooser.ChooserMimeType mimeType, ArrayList<String> filesPath) {
        showShareDialog(context, getExportExtras(context.getResources(), filesPath),filesPath, mimeType);
    }

    /**
     * Creates a new overlay-styled dialog with the "generating" text on each call, so concurrent
     * exports never share a dialog.
     */
    private static CustomFadingProgressDialog getDialogInstance(Context context) {
        CustomFadingProgressDialog progressDialog = new CustomFadingProgressDialog(context, R.style.ProgressOverlay);
        String message = context.getResources().getString(R.string.custom_fading_progres_text_generating);
        progressDialog.setProgressTxt(message);
        return progressDialog;
    }

    /**
     * Passes a bundle to the listener with the notes' local identifiers under "note_ids"; the
     * listener does the recognition work.
     */
    public static void handleExportAsText(Context context, ExportAsTextListener exportAsText, List<Note> notes) {
        // The Bravetec variant skips the online check. Other variants stop after the no-internet
        // alert when offline.
        if (!Utils.isBravetecVariant() && !isOnline(context)) {
            return;
        }
        ArrayList<String> ids = getNoteIds(notes);
        Bundle selection = new Bundle();
        selection.putStringArrayList("note_ids", ids);
        exportAsText.onExportAsTextRequested(selection);
    }

    /**
     * Has a side effect: when offline it shows the no-internet alert, so callers only need to
     * return.
     */
    private static boolean isOnline(Context context) {
        CloudService api = CloudServiceProvider.getCloudService(context);
        boolean isOnline = api.isOnline();
        if (!isOnline) {
            CustomDialog.showAlertDialog(context, R.string.export_as_text_no_internet_dialog_title, R.string.export_as_text_no_internet_dialog_message);
        }

        return isOnline;
    }

    /**
     * Keeps the order of notes; the list is presized to the note count.
     */
    private static ArrayList<String> getNoteIds(List<Note> notes) {
        ArrayList<String> ids = new ArrayList<>(notes.size());
        for (Note note: notes) {
            ids.add(note.getIdentifier());
        }
        return ids;
    }

    /**
     * Connects task callbacks to one progress dialog. The dialog's context is also the context
     * used to open the share chooser or the error alert.
     */
    private static class ExportListener implements ExportTaskListener {

        private final CustomFadingProgressDialog progressDialog;

        ExportListener(final CustomFadingProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void onFilesGenerated(ArrayList<String> fileNames, IntentChooser.ChooserMimeType mimeType) {
            progressDialog.dismiss();
            setShareDialog(progressDialog.getContext(), mimeType, fileNames);
        }

        @Override
        public void onFileGenerated(String filename, IntentChooser.ChooserMimeType mimeType) {
            // Wraps the single file in a list so that both callbacks share the same
            // dismiss-and-share path.
            ArrayList<String> fileNames = new ArrayList<>();
            fileNames.add(filename);
            onFilesGenerated(fileNames, mimeType);
        }

        @Override
        public void onError(Throwable error) {
            progressDialog.dismiss();
            CustomDialog.showAlertDialog(progressDialog.getContext(), R.string.export_error_dialog_title, R.string.export_error_dialog_text);
        }
    }
}
