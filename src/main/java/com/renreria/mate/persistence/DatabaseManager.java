/*
 * Keeps the notes library in step across three places: the cloud document store behind
 * cloudManager, the id-keyed cache indexedNotes, and the adapter-facing notesCollection, plus an
 * optional groupCollection while one group is open. Most edits (add, split, merge, remove, rotate,
 * save) change the in-memory collections first and then call the store, which reports back through
 * CloudTransactionListener callbacks. Positions passed in by callers are read against
 * getCurrentCollection, which is the group view when one exists and the full library otherwise.
 * createNotesCollection must run before loadLibrary, hasNotes, onLogout and the tag-by-name
 * helpers, since they use notesCollection without a null check. Subclasses supply group and tag
 * persistence.
 */
package com.renreria.mate.persistence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.renreria.cloud.manager.CloudManager;
import com.renreria.cloud.manager.CloudTransactionListener;
import com.renreria.cloud.manager.GroupsManager;
import com.renreria.cloud.manager.TagsHolder;
import com.renreria.cloud.manager.TagsManager;
import com.renreria.cloud.manager.RenreriaCloud;
import com.renreria.cloud.models.Group;
import com.renreria.cloud.models.Tag;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.cloud.manager.CloudSameThreadListener;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.MateModelProvider;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.numbuscloud.SyncStatusRegister;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.util.NoteComparatorUtils;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.view.library.ImageGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class DatabaseManager {

	/**
	 * Sentinel the collection index lookups return when a note or row is absent; callers compare
	 * against it before indexing a collection.
	 */
	private static final int NO_SUCH_ELEMENT = -1;

	protected final CloudManager cloudManager;

	protected final SyncStatusRegister syncStatusRegister;

	/**
	 * Id-keyed cache behind findNoteById and removeNotesById; each mutation below updates it
	 * alongside the store call so lookups need no store round trip.
	 */
	protected final IndexedNotes indexedNotes = new IndexedNotes();

	/**
	 * Null until createNotesCollection; after that it is reused for every later adapter.
	 */
	private NotesCollection notesCollection;
	/**
	 * Non-null only from createGroupCollection until disposeGroup; while set, getCurrentCollection
	 * returns it and removals, splits and merges are applied to both views.
	 */
	private NotesCollection groupCollection;

	/**
	 * Notified with the store's result after an addNote insert completes; set and cleared by the
	 * bind and unbind methods.
	 */
	private NoteAvailableCallback noteAvailableCallback;

	/**
	 * Always delegates to the subclass instance, so every caller works on the same collections and
	 * cache.
	 */
	public static DatabaseManager getInstance(Context context) {
		return NimbusCloudDatabaseManager.getInstance(context);
	}

	/**
	 * The model provider is set right after the manager is obtained, before any load call on this
	 * object can run.
	 */
	DatabaseManager(final Context context) {
		cloudManager = RenreriaCloud.getCloudManager(context.getApplicationContext(), MateConfiguration.getCloudConfig());
		cloudManager.setModelProvider(new MateModelProvider());
		syncStatusRegister = new PreferencesSyncStatusRegister(context);
		// Template deletions broadcast inside the app reach deleteTemplateIds; the action check
		// repeats the filter, and a broadcast without the id array is ignored.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context, final Intent intent) {
						if (intent.getAction().equals("com.renreria.mate.templates.DELETE_TEMPLATE")) {
							String[] deletedIds = intent.getStringArrayExtra("com.renreria.mate.templates.DELETED_TEMPLATES_EXTRA");
							if (deletedIds != null) {
								deleteTemplateIds(deletedIds);
							}
						}
					}
				},
				new IntentFilter("com.renreria.mate.templates.DELETE_TEMPLATE")
		);
	}

	/**
	 * Notes using any deleted template are switched to the blank template, saved without a
	 * listener and re-cached. Example: deleted ids "a","b" with notes on "b" and "c" changes only
	 * the first. Nothing happens before a library collection exists.
	 */
	private void deleteTemplateIds(String[] templateIds) {
		if (notesCollection == null) {
			return;
		}
		List<String> templateList = new ArrayList<>(Arrays.asList(templateIds));
		List<LibraryNote> notes = notesCollection.getNotes();
		for (LibraryNote libraryNote : notes) {
			Note note = libraryNote.getNote();
			if (note != null) {
				String templateId = note.getTemplateId();
				if (templateList.contains(templateId)) {
					note.setTemplateId("__blank__");
					cloudManager.save(note, null);
					indexedNotes.update(note);
				}
			}
		}
		// One refresh after the loop instead of one per changed note.
		notesCollection.update();
	}

	@Deprecated
	public TagsHolder getTagsHolder() {
		return cloudManager.getTagsHolder();
	}

	public GroupsManager getGroupsManager() {
		return cloudManager.getGroupsManager();
	}

	public TagsManager getTagsManager() {
		return cloudManager.getTagsManager();
	}

	public SyncStatusRegister getSyncStatusRegister() {
		return syncStatusRegister;
	}

	/**
	 * Fetches from the store only when the library view is empty; otherwise onLoadingAbandoned
	 * tells the caller the rows are already there. The trace ends when this method returns, not
	 * when the load listener runs.
	 */
	public void loadLibrary(final LoadLibraryCallback libraryCallback) {
		Trace loadLibraryTrace = FirebasePerformance.startTrace("DatabaseManager loadLibrary");
		if (notesCollection.size() == 0) {
			libraryCallback.onLoadingStarted();
			cloudManager.loadLibrary(getLoadNotesListener(libraryCallback));
		} else {
			libraryCallback.onLoadingAbandoned();
		}
		loadLibraryTrace.stop();
	}

	/**
	 * Fills the group view with the library notes whose ids the group lists. Returns false for an
	 * unknown group or before the library exists; createGroupCollection must have run, since
	 * groupCollection is used unchecked.
	 */
	public boolean loadGroup(String groupId) {
		boolean loaded = false;
		Trace loadGroupTrace = FirebasePerformance.startTrace("DatabaseManager loadGroup");
		Group group = getGroupsManager().findGroupById(groupId);
		if (group != null && notesCollection != null) {
			ArrayList<Note> collection = notesCollection.getPrivateCollection(group.getDocuments());
			groupCollection.constructCollection(collection, true);
			loaded = true;
		}
		loadGroupTrace.stop();

		return loaded;
	}

	/**
	 * Nulling the field sends getCurrentCollection back to the full library.
	 */
	public void disposeGroup() {
		if (groupCollection != null) {
			groupCollection.clear();
			groupCollection = null;
		}
	}

	/**
	 * Loads notes for callers without an adapter: they are added to the cache (not replacing it)
	 * and sorted in place before delivery. A null result means the callback is never called.
	 */
	public void loadNotes(final LoadNotesCallback loadNotesCallback) {
		cloudManager.loadLibrary(new CloudTransactionListener<List<Note>>() {
			@Override
			public void onTransactionCompleted(List<Note> result, boolean success) {
				if (result != null) {
					indexedNotes.add(result);
					Collections.sort(result, NoteComparatorUtils.getNotesComparator());
					loadNotesCallback.onNotesLoaded(result);
				}
			}
		});
	}

	/**
	 * Re-fetches the library and swaps it into the existing views; does nothing before
	 * createNotesCollection.
	 */
	public void reloadLibrary() {
		if (notesCollection == null) {
			return;
		}

		cloudManager.loadLibrary(new CloudTransactionListener<List<Note>>() {
			@Override
			public void onTransactionCompleted(List<Note> result, boolean success) {
				if (result == null) {
					return;
				}
				// While thumbnails are being generated, only the first getGenerationIndex notes
				// are shown and the cache is left as it was. Example: index 3 with 10 loaded notes
				// shows notes 0 to 2.
				if (ImageGenerator.isImageGenerationInProgress()) {
					result = result.subList(0, Math.min(ImageGenerator.getGenerationIndex(), result.size()));
				} else {
					indexedNotes.set(result);
				}
				// The store reports loads on its own thread: the rows the adapter reads change on the
				// main thread, with their notification, so no layout pass sees them before it.
				final List<Note> loaded = result;
				new Handler(Looper.getMainLooper()).post(() -> {
					notesCollection.swapItems(loaded);

					if (groupCollection != null) {
						// Runs after the main swap because group rows are drawn from
						// notesCollection.
						reloadGroup();
					}
				});
			}
		});
	}

	/**
	 * Rebuilds group rows from the fresh library; if the group id is missing or the group no
	 * longer exists, the old rows stay.
	 */
	private void reloadGroup() {
		String groupId = groupCollection.getGroupId();
		if (groupId == null) {
			return;
		}

		Group group = getGroupsManager().findGroupById(groupId);
		if (group == null) {
			return;
		}

		ArrayList<Note> collection = notesCollection.getPrivateCollection(group.getDocuments());
		groupCollection.swapItems(collection);
	}

	/**
	 * Keeps the existing collection and only swaps its adapter, so notes already loaded are shown
	 * again and loadLibrary will then abandon.
	 */
	public void createNotesCollection(LibraryRecyclerViewAdapter adapter) {
		if (notesCollection == null) {
			notesCollection = new NotesCollection(adapter);
		} else {
			notesCollection.setAdapter(adapter);
		}
		adapter.setNotes(notesCollection.getNotes());
	}

	/**
	 * Always builds a fresh group view, replacing any earlier one.
	 */
	public void createGroupCollection(LibraryRecyclerViewAdapter adapter, String groupId) {
		groupCollection = new NotesCollection(adapter, groupId);
		adapter.setNotes(groupCollection.getNotes());
	}

	public NotesCollection getNotesCollection() {
		return notesCollection;
	}

	public NotesCollection getGroupCollection() {
		return groupCollection;
	}

	public NotesCollection getCurrentCollection() {
		if (groupCollection != null) {
			return groupCollection;
		}
		return notesCollection;
	}

	/**
	 * The cache gets the note at once, but the library view only gets it when the store callback
	 * fires, whatever the success flag. The note-available callback receives the store's result,
	 * not the passed note.
	 */
	public void addNote(final Note note, final CloudTransactionListener<Note> insertListener) {
		if (note == null) {
			return;
		}

		CloudTransactionListener<Note> listener = (result, success) -> {
			if (notesCollection != null) {
				notesCollection.addNote(note);
			}
			if (insertListener != null) {
				insertListener.onTransactionCompleted(result, success);
			}
			if (noteAvailableCallback != null) {
				noteAvailableCallback.onNoteAvailable(result);
			}
		};

		indexedNotes.add(note);
		cloudManager.add(note, listener);
	}

	public void updateNoteDefaultLanguage(final String language) {
		// Sets the language only on notes whose app stream is empty or matches the current one,
		// yet saves every loaded note, sorted by the notes comparator.
		cloudManager.<Note>loadLibrary(true, (result, success) -> {
			if (result == null) {
				return;
			}
			Collections.sort(result, NoteComparatorUtils.getNotesComparator());

			final List<Note> updatedNotes = new ArrayList<>(result.size());
			for (Note n : result) {
				String appStream = n.getAppStream();
				if (appStream.isEmpty() || appStream.equals(MateConfiguration.getAppStream())) {
					n.setLanguage(language);
				}
				updatedNotes.add(n);
			}
			cloudManager.saveLibrary(updatedNotes);
		});
	}

	public List<Layer> getLayers(Note currentNote) {
		return cloudManager.getLayers(currentNote.getPage());
	}

	/**
	 * Replaces the cache and rebuilds the library view from the result; onLoadingFinished fires
	 * even on a null result, so the caller's loading state always ends.
	 */
	private CloudTransactionListener<List<Note>> getLoadNotesListener(final LoadLibraryCallback libraryCallback) {
		return (result, success) -> {
			if (result != null) {
				indexedNotes.set(result);
				notesCollection.constructCollection(result);
			}
			libraryCallback.onLoadingFinished();
		};
	}

	/**
	 * A NullPointerException from the store becomes a null return, so callers must handle null.
	 */
	public Note loadFullNote(Note note) {
		Note fullNote;
		try {
			fullNote = cloudManager.loadFullDocument(note);
		} catch (NullPointerException e) {
			fullNote = null;
		}
		return fullNote;
	}

	/**
	 * position is in the current view. If it maps to no library index, the listener gets (false,
	 * false) and nothing changes. Example in a group: position 4 maps to index 3, the group is
	 * split at 3, and the same note found at 17 in the full library is split there.
	 */
	public void splitNotes(final int position, final Note originNote, final Note newNote1, final Note newNote2,
			final CloudTransactionListener<Boolean> listener) {
		NotesCollection collection = getCurrentCollection();
		int notesIndex = collection.getLibraryIndex(position);
		int targetIndex = notesIndex;
		if (notesIndex == NO_SUCH_ELEMENT) {
			listener.onTransactionCompleted(false, false);
		} else {
			if (groupCollection != null) {
				// Split notes from groups AND main collection at once.
				LibraryNote libraryNote = getCurrentCollection().getNoteByLibraryIndex(notesIndex);
				groupCollection.split(notesIndex, newNote1, newNote2, originNote);
				if (libraryNote != null) {
					targetIndex = notesCollection.findNoteIndex(libraryNote);
				}
			}
			notesCollection.split(targetIndex, newNote1, newNote2, originNote);
			// The store gets the caller's position, not a mapped index; the cache then swaps the
			// original for both halves.
			cloudManager.split(position, originNote, newNote1, newNote2, listener);
			indexedNotes.remove(originNote.getIdentifier());
			indexedNotes.add(newNote1);
			indexedNotes.add(newNote2);
		}
	}

	/**
	 * Updates only the views; mergeNotesInDatabase writes the store. The returned notes are read
	 * before any view changes.
	 */
	public List<Note> mergeNotesInCollection(List<Integer> mergedNotesPositions, int targetNotePosition, Note mergedNote) {
		List<Note> mergedNotes = getMergedNotes(mergedNotesPositions);
		List<Integer> mergedPositionsSheetList = new ArrayList<>(mergedNotesPositions);

		if (groupCollection != null) {
			// Group positions are translated to full-library positions before the group merge
			// shifts its rows.
			mergedPositionsSheetList = getRealMergedNotesPositions(mergedNotesPositions);
			LibraryNote libraryNote = getCurrentCollection().getNoteByLibraryIndex(targetNotePosition);
			int libraryNoteIndex = notesCollection.findNoteIndex(libraryNote);

			groupCollection.merge(mergedNotesPositions, targetNotePosition, mergedNote);
			targetNotePosition = libraryNoteIndex;
		}
		notesCollection.merge(mergedPositionsSheetList, targetNotePosition, mergedNote);
		return mergedNotes;
	}

	/**
	 * Maps each group row to its full-library index; a row not in the library gives
	 * NO_SUCH_ELEMENT.
	 */
	private List<Integer> getRealMergedNotesPositions(List<Integer> mergedNotesPositions) {
		List<Integer> sheetPositions = new ArrayList<>();
		for (int position : mergedNotesPositions) {
			LibraryNote libraryNote = getCurrentCollection().getNoteByLibraryIndex(position);
			int libraryNoteIndex = notesCollection.findNoteIndex(libraryNote);
			sheetPositions.add(libraryNoteIndex);
		}
		return sheetPositions;
	}

	/**
	 * The merged note is inserted at the target row's index in the full library, then the source
	 * notes are deleted and the cache is updated.
	 */
	public void mergeNotesInDatabase(List<Note> mergedNotes, int targetNotePosition, Note mergedNote, CloudTransactionListener<List<Note>> listener) {
		LibraryNote libraryNote = getCurrentCollection().getNoteByLibraryIndex(targetNotePosition);
		int libraryNoteIndex = notesCollection.findNoteIndex(libraryNote);
		cloudManager.insert(libraryNoteIndex, mergedNote, null);
		cloudManager.delete(mergedNotes, listener);
		indexedNotes.remove(mergedNotes);
		indexedNotes.add(mergedNote);
	}

	/**
	 * Each position must hold a note row, since getNote is called on the lookup result.
	 */
	private List<Note> getMergedNotes(List<Integer> mergedNotesPosition) {
		List<Note> mergedNotes = new ArrayList<>(mergedNotesPosition.size());
		for (int position : mergedNotesPosition) {
			mergedNotes.add(getCurrentCollection().getNoteByLibraryIndex(position).getNote());
		}
		return mergedNotes;
	}

	/**
	 * Looks the note up in the cache, removes its row from the library view only, then deletes it
	 * everywhere else; unknown ids are ignored.
	 */
	public void removeNote(String noteId) {
		Note noteToBeRemoved = findNoteById(noteId);
		if (noteToBeRemoved != null) {
			if (notesCollection != null) {
				int libraryNoteIndex = notesCollection.findNoteIndexById(noteToBeRemoved.getIdentifier());
				if (libraryNoteIndex != NO_SUCH_ELEMENT) {
					notesCollection.removeItemAt(libraryNoteIndex);
				}
			}
			removeNote(noteToBeRemoved, null);
		}
	}

	/**
	 * position is in the current view; the note's row is removed from both the library and any
	 * group view by id before the store delete.
	 */
	public void removeNoteForPosition(int position) {
		Note noteToBeRemoved = getCurrentCollection().getNote(position);
		if (noteToBeRemoved != null) {
			if (notesCollection != null) {
				int libraryNoteIndex = notesCollection.findNoteIndexById(noteToBeRemoved.getIdentifier());
				if (libraryNoteIndex != NO_SUCH_ELEMENT) {
					notesCollection.removeItemAt(libraryNoteIndex);
				}
			}
			if (groupCollection != null) {
				int groupNoteIndex = groupCollection.findNoteIndexById(noteToBeRemoved.getIdentifier());
				if (groupNoteIndex != NO_SUCH_ELEMENT) {
					groupCollection.removeItemAt(groupNoteIndex);
				}
			}
			removeNote(noteToBeRemoved, null);
		}
	}

	/**
	 * Deletes from the store, strips the id from groups and tags, then drops it from the cache;
	 * rows in the views are left to the caller.
	 */
	protected <T> void removeNote(Note noteToBeRemoved, CloudTransactionListener<T> onNoteDeletedListener) {
		cloudManager.delete(noteToBeRemoved, onNoteDeletedListener);
		removeNotesFromGroupsAndTags(Collections.singletonList(noteToBeRemoved));
		indexedNotes.remove(noteToBeRemoved.getIdentifier());
	}

	public void removeNotes(List<Integer> notesPositions, CloudTransactionListener<List<Note>> onNotesDeletedListener) {
		removeNotes(notesPositions, onNotesDeletedListener, true);
	}

	/**
	 * With deleteFromDb false, only group rows are removed; the library view, store and cache keep
	 * the notes.
	 */
	public void removeNotes(List<Integer> notesPositions, CloudTransactionListener<List<Note>> onNotesDeletedListener, boolean deleteFromDb) {
		final List<Note> noteToBeRemovedList = new ArrayList<>(notesPositions.size());
		// Descending order, so removing a row never shifts the positions still to be removed:
		// [2,5,3] is handled as 5,3,2. The caller's list is sorted in place.
		Collections.sort(notesPositions, NoteComparatorUtils.getDescendingPositionComparator());
		for (int position : notesPositions) {
			LibraryNote libraryNote = getCurrentCollection().getNoteByLibraryIndex(position);
			noteToBeRemovedList.add(libraryNote.getNote());

			if (deleteFromDb) {
				int libraryNoteIndex = notesCollection.findNoteIndex(libraryNote);
				if (libraryNoteIndex != NO_SUCH_ELEMENT) {
					notesCollection.removeItemAt(libraryNoteIndex);
				}
			}

			if (groupCollection != null) {
				// Group rows are removed by the raw position, since positions are in the group
				// view.
				groupCollection.removeItemAt(position);
			}
		}
		if (deleteFromDb) {
			removeListOfNotes(noteToBeRemovedList, onNotesDeletedListener);
		}
	}

	public void removeListOfNotes(List<Note> listToBeDeleted, CloudTransactionListener<List<Note>> onNotesDeletedListener) {
		cloudManager.delete(listToBeDeleted, onNotesDeletedListener);
		indexedNotes.remove(listToBeDeleted);
		removeNotesFromGroupsAndTags(listToBeDeleted);
	}

	/**
	 * Ids missing from the cache are skipped; the delete still runs, possibly on an empty list.
	 */
	public void removeNotesById(List<String> noteIds, CloudTransactionListener<List<Note>> onNotesDeletedListener) {
		List<Note> noteList = new ArrayList<>(noteIds.size());
		for (String noteId : noteIds) {
			Note note = indexedNotes.get(noteId);
			if (note != null) {
				noteList.add(note);
			}
		}
		removeListOfNotes(noteList, onNotesDeletedListener);
	}

	/**
	 * Ids are collected once; each group or tag that actually lost an id is saved and then passed
	 * to the subclass update hook.
	 */
	protected void removeNotesFromGroupsAndTags(List<Note> noteToBeRemovedList) {
		List<String> noteIdList = new ArrayList<>(noteToBeRemovedList.size());
		for (Note note : noteToBeRemovedList) {
			noteIdList.add(note.getIdentifier());
		}
		for (Group g : getGroupsManager().getGroups()) {
			boolean updated = g.removeDocumentIds(noteIdList);
			if (updated) {
				getGroupsManager().saveGroup(g);
				updateGroup(g);
			}
		}
		for (Tag t : getTagsManager().getTags()) {
			boolean updated = t.removeDocumentIds(noteIdList);
			if (updated) {
				getTagsManager().saveTag(t);
				updateTag(t);
			}
		}
	}

	/**
	 * Each note turns one step clockwise and its row is rotated in the current view; all notes are
	 * saved in one store call.
	 */
	public void rotateItems(List<Integer> rotatedNotesPositions, final CloudSameThreadListener<List<Note>> saveRotationListener) {
		final List<Note> rotatedNotes = new ArrayList<>(rotatedNotesPositions.size());
		for (int notePosition : rotatedNotesPositions) {
			Note rotatedNote = getCurrentCollection().getNoteByLibraryIndex(notePosition).getNote();
			rotatedNote.setOrientation(OrientationUtils.getNextOrientationCW(rotatedNote.getOrientation()));
			rotatedNotes.add(rotatedNote);
			getCurrentCollection().rotate(notePosition);
		}
		saveNotes(rotatedNotes, saveRotationListener);
	}

	protected void saveNotes(List<Note> rotatedNotes, CloudTransactionListener<List<Note>> saveRotationListener) {
		cloudManager.save(rotatedNotes, saveRotationListener);
		indexedNotes.update(rotatedNotes);
	}

	/**
	 * Refreshes the row when the position maps to a library index; the note is saved either way.
	 */
	public final void saveNote(Note currentNote, int itemPosition) {
		int libraryNoteIndex = getCurrentCollection().getLibraryIndex(itemPosition);
		if (libraryNoteIndex != NO_SUCH_ELEMENT) {
			getCurrentCollection().update(libraryNoteIndex, false);
		}
		saveNotes(Collections.singletonList(currentNote), null);
	}

	/**
	 * After the store write, rows with this id are refreshed in both views and the cache is
	 * updated, whatever the success flag.
	 */
	public void saveNoteContent(Note note, CloudTransactionListener<Note> saveListener) {
		// Mirror changes to local cache.
		if (notesCollection != null) {
			notesCollection.updateNote(note);
		}
		cloudManager.saveDocumentAt(note, true, (result, success) -> {
			if (notesCollection != null) {
				notesCollection.updateByNoteId(note.getIdentifier());
			}
			if (groupCollection != null) {
				groupCollection.updateByNoteId(note.getIdentifier());
			}
			indexedNotes.update(note);

            if (saveListener != null) {
                saveListener.onTransactionCompleted(result, success);
            }
        });
	}

	public Note findNoteById(String noteId) {
		return indexedNotes.get(noteId);
	}

	public void bindNoteAvailableCallback(NoteAvailableCallback noteAvailableCallback) {
		this.noteAvailableCallback = noteAvailableCallback;
	}

	public void unbindNoteAvailableCallback() {
		noteAvailableCallback = null;
	}

	/**
	 * Hook for subclasses; nothing to do here.
	 */
	public void onLogin() {}

	/**
	 * Clears the library view and cache under this object's lock; the library collection must
	 * exist.
	 */
	public void onLogout() {
		synchronized (this) {
			notesCollection.clear();
			indexedNotes.clear();
		}
	}

	public Tag addTag(String tagName) {
		TagsManager tagsManager = getTagsManager();
		Tag tag = tagsManager.createTag(tagName);
		tagsManager.saveTag(tag);

		return tag;
	}

	public abstract void addSelectedNotesToGroup(Group group, List<String> idList);

	/**
	 * Changes tags only on the in-memory notes; nothing is saved here.
	 */
	public void applyTagToNotes(String tagName, List<Note> notes, CloudTransactionListener listener) {
		updateTags(tagName, notes, true);
	}

	public void deleteTagFromNotes(String tagName, List<Note> notes, CloudTransactionListener listener) {
		updateTags(tagName, notes, false);
	}

	public void updateNoteTags(Note note, List<String> checkedTagIds, List<String> unCheckedTagIds, CloudTransactionListener dbListener) {
		updateNotesTags(Collections.singletonList(note), checkedTagIds, unCheckedTagIds, dbListener);
	}

	public void updateNotesTags(List<Note> notes, List<String> checkedTagIds, List<String> unCheckedTagIds, CloudTransactionListener<List<Note>> dbListener) {
		updateTags(notes, checkedTagIds, unCheckedTagIds);
		if (!notes.isEmpty()) {
			saveNotes(notes, dbListener);
		}
	}

	public abstract void updateTags(List<Note> notes, List<String> checkedTagIds, List<String> unCheckedTagIds);

	/**
	 * For each library row whose note id matches a selected note (header rows skipped), the tag
	 * change is applied both to the row's note and to the caller's object, since they may be
	 * separate instances.
	 */
	private void updateTags(String tagName, List<Note> notes, boolean append) {
		List<LibraryNote> libraryNotes = notesCollection.getNotes();
		for (LibraryNote libNote : libraryNotes) {
			for (Note selectedNote : notes) {
				if (libNote.isHeader() || !libNote.getNote().getIdentifier().equals(selectedNote.getIdentifier())) {
					continue;
				}
				Note note = libNote.getNote();
				if (append) {
					note.addTag(tagName);
					selectedNote.addTag(tagName);
				} else {
					note.removeTag(tagName);
					selectedNote.removeTag(tagName);
				}
			}
		}
	}

	/**
	 * Linear scan over all tags; Objects.equals lets a null name match a tag with a null name.
	 * Returns null when none matches.
	 */
	public Tag findTagByName(String tagName) {
		for (Tag t : getTagsManager().getTags()) {
			if (Objects.equals(t.getName(), tagName)) {
				return t;
			}
		}
		return null;
	}

	public Tag findTagBySyncId(String syncId) {
		return getTagsManager().findTagByNimbusId(syncId);
	}

	/**
	 * Returns null and deletes nothing when no tag has that name.
	 */
	public Tag deleteTag(String tagName) {
		Tag tag = findTagByName(tagName);
		if (tag != null) {
			getTagsManager().deleteTag(tag);
		}
		return tag;
	}

	/**
	 * Renames and saves the first tag with the old name; returns null when none exists.
	 */
	public Tag updateTag(String tagName, String newTagName) {
		Tag tag = findTagByName(tagName);
		if (tag != null) {
			tag.setName(newTagName);
			getTagsManager().saveTag(tag);
		}

		return tag;
	}

	public abstract void deleteGroup(Group group);

	public abstract void updateGroup(Group group);

	public abstract void updateTag(Tag tag);

	public abstract void setIgnored(String groupId);

	/**
	 * Returns null when decoding fails, so callers can tell failure from an empty stroke list.
	 */
	public List<Stroke> getStrokes(Note note) {
		List<Stroke> strokes = cloudManager.getStrokes(note);
		if (!StrokeUtils.decodeStrokes(strokes)) {
			return null;
		}
		return strokes;
	}

	/**
	 * Requires the library collection to exist.
	 */
	public boolean hasNotes() {
		return !notesCollection.getNotes().isEmpty();
	}

	/**
	 * Requires an open group view.
	 */
	public boolean hasNotesInGroup() {
		return !groupCollection.getNotes().isEmpty();
	}

	/**
	 * A load either reports started and then finished, or abandoned alone.
	 */
	public interface LoadLibraryCallback {
		void onLoadingStarted();

		void onLoadingFinished();

		void onLoadingAbandoned();
	}

	public interface LoadNotesCallback {
		void onNotesLoaded(List<Note> result);
	}

	public interface NoteAvailableCallback {
		void onNoteAvailable(Note newNote);
	}
}
