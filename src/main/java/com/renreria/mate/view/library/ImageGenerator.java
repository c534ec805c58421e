/*
 * Generates note thumbnails in the background in batches and feeds each finished batch into the
 * note and group collections. A single-thread executor creates a Worker that loads the notes, then
 * queues a Picasso fetch for each note in a batch of up to 100, and a request handler renders any
 * thumbnail whose file is missing. Only the last fetch of a batch has a callback, which merges the
 * batch, saves the progress index and starts the next batch. Once the index reaches the note
 * count, reset writes the cache file that isPreviewsGenerated checks, notifies the listener and
 * shuts Picasso down.
 */
package com.renreria.mate.view.library;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;
import com.renreria.cloud.models.Group;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.preferences.InkSpaceAccountPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.util.RasterCacheUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageGenerator {

	public interface OnPreviewGeneratedListener {
		void onPreviewGenerationFinished();
	}

	/**
	 * Index of the first note not yet queued; it is saved to preferences after each merged batch
	 * so that generation resumes from there.
	 */
	private static int generationIndex;
	private static boolean imageGenerationInProgress;

	/**
	 * Null until the first startImageGeneration task runs, so getInsertionIndex, setInsertionIndex
	 * and stopImageGeneration depend on that task having run.
	 */
	private static Worker worker;
	private static final ExecutorService imageGeneratorWorker =
			Executors.newSingleThreadExecutor();

	public static boolean isPreviewsGenerated(Context context) {
		PathResolver paths = PathResolver.getInstance(context);
		File dataFile = new File(paths.getAbsolutePath(paths.getCacheFileUri()));
		return dataFile.exists();
	}

	public static boolean isImageGenerationInProgress() {
		return imageGenerationInProgress;
	}

	public static int getGenerationIndex() {
		return generationIndex;
	}
	
	public static int getInsertionIndex() {
		return worker.insertionIndex;
	}
	
	public static void setInsertionIndex(int index) {
		worker.insertionIndex = index;
	}


	/**
	 * A second call while a run is in progress does nothing. The Worker constructor replaces the 0
	 * set here with the saved index.
	 */
	public static void startImageGeneration(final Context context, final OnPreviewGeneratedListener listener) {
		if (imageGenerationInProgress) {
			return;
		}
		imageGenerationInProgress = true;
		generationIndex = 0;
		imageGeneratorWorker.execute(() -> {
            worker = new Worker(context, listener);
            worker.start();
        });
	}
	
	public static void stopImageGeneration() {
		worker.reset();
	}
	
	/**
	 * Unlike stopImageGeneration, this does nothing when no worker exists or no run is in
	 * progress.
	 */
	public static void reset() {
		 if(worker != null && imageGenerationInProgress) {
			 worker.reset();
		 }
	}
	
	

	private static class Worker {
		private static final boolean DEBUG = false;
		private static final String TAG = "ImageGenerator.Worker";
		private final Picasso picasso;
		private final OnPreviewGeneratedListener generatedListener;

		private final InkSpaceAccountPreferences prefs;
		private final DatabaseManager manager;
		private final PathResolver pathResolver;
		private List<Note> batch;
		private List<Note> notes;
		/**
		 * Holds the notes of queued requests by identifier; it is filled on the worker's thread
		 * and emptied by the render handler on Picasso threads, hence the locking.
		 */
		private HashMap<String, Note> notesMap = new HashMap<>();
		private int insertionIndex = 0;
		private int groupInsertionIndex = 0;
		/**
		 * Set last in reset, so callbacks that still arrive afterwards see it and stop.
		 */
		private volatile boolean reset = false;
		private final Handler mainThreadHandler;

		Worker(Context context, OnPreviewGeneratedListener listener) {
			manager = DatabaseManager.getInstance(context);
			generatedListener = listener;
			pathResolver = PathResolver.getInstance(context);
			mainThreadHandler = new Handler(context.getMainLooper());
			prefs = Preferences.getInkspaceAccountPreferences(context);
			generationIndex = prefs.getPreviewGenerationIndex();
			// The memory cache gets a sixteenth of the app's memory class
			int memoryClass = ((ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
			 // getMemoryClass is in megabytes: 256 becomes 268435456 bytes, and a sixteenth of
			 // that is 16777216.
			 int maxSize = memoryClass/16;
			 Log.d(TAG, "ImageGenerator cacheSize: " + maxSize);
			picasso = new Picasso.Builder(context)
					.memoryCache(new LruCache(maxSize))
					.addRequestHandler(new RendererRequestHandler(context))
					.executor(getThreadPoolExecutor())
					.build();
		}

		void start() {
			manager.loadNotes(notesFromDb -> {
                // An empty note list marks previews as generated without creating the cache file.
                if (notesFromDb.isEmpty()) {
                    prefs.setPreviewGenerated(true);
                    imageGenerationInProgress = false;
                    generatedListener.onPreviewGenerationFinished();
                } else {
                    notes = notesFromDb;
                    startGeneratingPreviews();
                }
            });
		}

		void reset() {
			File file = new File(pathResolver.getAbsolutePath(pathResolver.getCacheFileUri()));
			try {
				// A failure to create the file is only printed, and the run still finishes.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			prefs.setPreviewGenerated(true);
			imageGenerationInProgress = false;
			generatedListener.onPreviewGenerationFinished();
			// batch is a subList view of notes, so clearing it also removes those entries from
			// notes.
			if (batch != null) { batch.clear(); }
			notes.clear();
			synchronized (notesMap) { notesMap.clear(); }
			picasso.shutdown();
			reset = true;
		}

		private void startGeneratingPreviews() {
			final Trace myTrace = FirebasePerformance.startTrace("ImageGenerator startGeneratingPreviews");
			// Reaching the end of the list goes through reset, which is how a normal run finishes.
			if (generationIndex >= notes.size()) {
				reset();
				myTrace.stop();
				return;
			}
			int endIndex;
				int offset = 100;
				// Example: 250 notes and an index of 200 give a batch of 50 and move the index to
				// 250; the next call then resets.
				endIndex = Math.min(generationIndex + offset, notes.size());
				batch = notes.subList(generationIndex, endIndex);
				generationIndex = endIndex;
			
			int i = 0;
			for (Note note : batch) {
				synchronized (notesMap) { notesMap.put(note.getIdentifier(), note); }
				// Each note enters notesMap before its request so the render handler can find it;
				// ++i marks the last note, which is the only one given a callback.
				addPreviewRequest(note, ++i == batch.size());
			}
			
			myTrace.stop();
		}

		private void addPreviewRequest(Note note, final boolean last) {
			Uri contentUri = pathResolver.getThumbUri(note.getIdentifier());
			final File thumbFile = pathResolver.getFile(contentUri);
			// Requests are queued from the main thread. The next batch starts when the last
			// request completes, whether it succeeds or fails, and whether or not the other
			// requests have finished.
			mainThreadHandler.post(() -> {
                RequestCreator requestCreator = picasso
                        .load(thumbFile);
                requestCreator.fetch(!last ? null : new Callback() {
                            @Override
                            public void onSuccess() {
                                onPreview();
                            }

                            @Override
                            public void onError(Exception e) {
                                onPreview();
                            }
                        });
            });
		}

		/**
		 * Runs on the main thread through Picasso's callback. The generationIndex saved here
		 * already points past the current batch.
		 */
		private void onPreview() {
			if (reset) { return; }
			NotesCollection collection = manager.getNotesCollection();
			if (collection != null) {
				insertionIndex = collection
						.addNotesFromPreview(insertionIndex, batch);
				prefs.setPreviewGenerationIndex(generationIndex);
				NotesCollection groupCollection = manager.getGroupCollection();
				if (groupCollection != null) {
					String identifier = groupCollection.getGroupId();
					// A missing group id is looked up as an empty string; when no group matches,
					// only the main collection is updated.
					Group group = manager.getGroupsManager().findGroupById(identifier == null ? "" : identifier);
					if (group != null) {
						groupInsertionIndex = groupCollection.addNoteInGroupInternal(groupInsertionIndex, batch, group.getDocuments());
					}
				}
			}
			startGeneratingPreviews();
		}

		private class RendererRequestHandler extends RequestHandler {

			private Context context;

			RendererRequestHandler(Context context) {
				this.context = context;
			}

			@Override
			public boolean canHandleRequest(Request data) {
				File file = new File(data.uri.getPath());
				return !file.exists();
			}

			@Override
			public Result load(Request request, int networkPolicy) throws IOException {
				Note note;
				// Because the note is removed from the map, each note is rendered once by this
				// handler.
				synchronized (notesMap) { note = notesMap.remove(getId(request.uri)); }
				RasterCacheUtils.generateThumbs(context, note);
				try (InputStream in = getInputStream(request)) {
					return new Result(BitmapFactory.decodeStream(in),
							Picasso.LoadedFrom.DISK);
				}
			}

			InputStream getInputStream(Request data) throws FileNotFoundException {
				return context.getContentResolver().openInputStream(data.uri);
			}

			private String getId(Uri uri) {
				List<String> segments = uri.getPathSegments();
				String lastSegment = segments.get(segments.size() - 1);
				// Keeps the text before the first underscore: a segment "abc_x" yields "abc"
				// before unescaping, and a segment with no underscore makes substring throw.
				lastSegment = lastSegment.substring(0, lastSegment.indexOf("_"));
				return PathResolver.unEscapeBase64(lastSegment);
			}
		}
		
		private static ThreadPoolExecutor getThreadPoolExecutor() {
			// Because the queue is unbounded, the pool never grows past its five core threads, and
			// core threads exit after 2 seconds idle.
			ThreadPoolExecutor exec = new ThreadPoolExecutor(5, 10, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PicassoThreadFactory());
			exec.allowCoreThreadTimeOut(true);
			return exec;
		}

		private static class PicassoThread extends Thread {
			PicassoThread(Runnable r) {
				super(r);
			}

			@Override
			public void run() {
				// Sets background priority before running the task, so thumbnail work runs at that
				// priority.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
			}
		}

		private static class PicassoThreadFactory implements ThreadFactory {
			@Override
			public Thread newThread(Runnable r) {
				return new PicassoThread(r);
			}
		}
	}
}
