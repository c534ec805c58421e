package com.renreria.mate.migration.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Maps MBNoteEntity to and from the "note" table. Column names here must match DATABASE_CREATE and
 * the onUpgrade steps.
 */
class NoteTableAdapter {
	
	private static final boolean DEBUG = false;

	static final String TABLE_NAME = "note";
	
	static final String KEY_ID = "_id";
	private static final String KEY_SYNC_ID = "sync_id";
	static final String KEY_CREATION_DATE = "creation_date";
	
	static final String KEY_ORDER_START_INDEX = "order_start_index";
	private static final String KEY_ORDER_END_INDEX = "order_end_index";
	
	private static final String KEY_LAST_MODIFIED_DATE = "last_modified_date";
	private static final String KEY_FLAGS = "flags";
	private static final String KEY_ORIENTATION = "orientation";
	private static final String KEY_RASTER_URI = "raster_uri";
	private static final String KEY_VECTORS_URI = "vectors_uri";
	private static final String KEY_RECOGNIZED_TEXT = "recognized_text";
	private static final String KEY_SECOND_RECOGNIZED_TEXT = "second_recognized_text";
	private static final String KEY_THUMB_URI = "thumb_uri";
	private static final String KEY_TAGS = "tags";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_WIDTH = "width";
	private static final String KEY_IS_MIGRATED = "is_migrated";

	/** Database creation sql statement */
	private static final String DATABASE_CREATE =
		"CREATE TABLE " + TABLE_NAME + "(" +
			KEY_ID + " INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
			KEY_SYNC_ID + " INTEGER DEFAULT -1, " +
			KEY_CREATION_DATE + " INTEGER NOT NULL, " +
			KEY_ORDER_START_INDEX + " REAL NOT NULL DEFAULT " + MBNoteEntity.ORDER_START + ", " +
			KEY_ORDER_END_INDEX + " REAL NOT NULL DEFAULT " + MBNoteEntity.ORDER_END + ", " +
			KEY_LAST_MODIFIED_DATE + " INTEGER NOT NULL, " +
			KEY_FLAGS + " INTEGER NOT NULL, " +
			KEY_ORIENTATION + " INTEGER NOT NULL DEFAULT 0, " + 
			KEY_WIDTH + " INTEGER NOT NULL, " +
			KEY_HEIGHT + " INTEGER NOT NULL, " +
			KEY_VECTORS_URI + " TEXT, " +
			KEY_RASTER_URI + " TEXT, " +
			KEY_THUMB_URI + " TEXT, " +
			KEY_RECOGNIZED_TEXT + " TEXT, " +
			KEY_SECOND_RECOGNIZED_TEXT + " TEXT, " +
			KEY_TAGS + " TEXT"+
		");";

	static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Upgrades the table note. Add the following columns:
	 * 
	 * KEY_TAGS For displaying and group them.
	 * KEY_SECOND_RECOGNIZED_TEXT For saving the second HWR result.
	 * KEY_WIDTH/KEY_HEIGHT For saving page width and height.
	 * KEY_IS_MIGRATED For the migration flag.
	 * 
	 * @param db SQLite database reference
	 * @param oldVersion The old database version
	 * @param newVersion The new database version
	 */
	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks have no else, so they run in order. A database at version 2 gets steps 3, 4
		// and 5, and a version 1 database gets all four columns.
		if (oldVersion < 2) {
			// add tags for sorting notes
			db.execSQL("ALTER TABLE " + NoteTableAdapter.TABLE_NAME + " ADD " + NoteTableAdapter.KEY_TAGS + " TEXT;");
		}
		
		if (oldVersion < 3) {
			// add second_recognized_text for saving the second HWR result 
			db.execSQL("ALTER TABLE " + NoteTableAdapter.TABLE_NAME + " ADD " + NoteTableAdapter.KEY_SECOND_RECOGNIZED_TEXT + " TEXT;");
		}
		
		// Rows that already exist get 14800 by 21600 as their page size. A newly created table has
		// no default, so every insert must supply width and height.
		if (oldVersion < 4) {
			// add width and height for keeping variable page size
			db.execSQL("ALTER TABLE " + NoteTableAdapter.TABLE_NAME + " ADD " + NoteTableAdapter.KEY_WIDTH + " INTEGER DEFAULT '14800';");
			db.execSQL("ALTER TABLE " + NoteTableAdapter.TABLE_NAME + " ADD " + NoteTableAdapter.KEY_HEIGHT + " INTEGER DEFAULT '21600';");
		}
		
		// Existing rows read back as not migrated because the default is 0.
		if (oldVersion < 5) {
			// add is_migrated  for migration flag
			db.execSQL("ALTER TABLE " + NoteTableAdapter.TABLE_NAME + " ADD " + NoteTableAdapter.KEY_IS_MIGRATED + "  INTEGER DEFAULT '0';");
		}
	}

	/**
	 * KEY_ID is not written, so an insert lets AUTOINCREMENT assign the id and the note's own id
	 * is ignored.
	 */
	static ContentValues getContentValues(MBNoteEntity note) {
		ContentValues values = new ContentValues();

		values.put(KEY_CREATION_DATE, note.getCreationDate());
		values.put(KEY_SYNC_ID, note.getSyncId());

		values.put(KEY_LAST_MODIFIED_DATE, note.getLastModifiedDate());
		values.put(KEY_FLAGS, note.getFlags());
		values.put(KEY_ORIENTATION, note.getOrientation());
		values.put(KEY_HEIGHT, note.getHeight());
		values.put(KEY_WIDTH, note.getWidth());
		
		values.put(KEY_ORDER_START_INDEX, note.getOrderStartIndex());
		values.put(KEY_ORDER_END_INDEX, note.getOrderEndIndex());
		
		values.put(KEY_RECOGNIZED_TEXT, note.getRecognizedText());
		values.put(KEY_SECOND_RECOGNIZED_TEXT,note.getSecondRecognizedText());
		values.put(KEY_TAGS,note.getTags());
		// Stored as 1 or 0. loadNote treats only 1 as migrated.
		values.put(KEY_IS_MIGRATED,note.isMigrated()? 1:0);

		putURIContentValue(values, KEY_VECTORS_URI, note.getVectorsUri());
		putURIContentValue(values, KEY_RASTER_URI, note.getRasterUri());
		putURIContentValue(values, KEY_THUMB_URI, note.getThumbUri());
		
		return values;
	}
	
	/**
	 * Load note from table field of database.
	 * 
	 * @param cursor point to note row of sqlite table
	 * @return instance of note
	 */
	static MBNoteEntity loadNote(Cursor cursor) {
		
		// The cursor must include every column read below, including is_migrated.
		long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
		int syncId = cursor.getInt(cursor.getColumnIndex(KEY_SYNC_ID));
		long creationDate = cursor.getLong(cursor.getColumnIndex(KEY_CREATION_DATE));
		long lastModifiedDate = cursor.getLong(cursor.getColumnIndex(KEY_LAST_MODIFIED_DATE));
		int flags = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));
		int orientation = cursor.getInt(cursor.getColumnIndex(KEY_ORIENTATION));
		int height = cursor.getInt(cursor.getColumnIndex(KEY_HEIGHT));
		int width = cursor.getInt(cursor.getColumnIndex(KEY_WIDTH));
		
		float orderStartIndex = cursor.getFloat(cursor.getColumnIndex(KEY_ORDER_START_INDEX));
		float orderEndIndex = cursor.getFloat(cursor.getColumnIndex(KEY_ORDER_END_INDEX));
		
		String recognizedText = cursor.getString(cursor.getColumnIndex(KEY_RECOGNIZED_TEXT));
		String secondRecognizedText = cursor.getString(cursor.getColumnIndex(KEY_SECOND_RECOGNIZED_TEXT));
		String tags = cursor.getString(cursor.getColumnIndex(KEY_TAGS));
		boolean isMigrated = cursor.getInt(cursor.getColumnIndex(KEY_IS_MIGRATED))==1;

		Uri thumbnailUri = getUriFromDB(cursor, KEY_THUMB_URI);
		Uri vectorsUri = getUriFromDB(cursor, KEY_VECTORS_URI);
		Uri rasterUri = getUriFromDB(cursor, KEY_RASTER_URI);
		
		// creating note object
		MBNoteEntity note = new MBNoteEntity(id, creationDate, orientation, height, width);
		note.setSyncId(syncId);
		note.setLastModifiedDate(lastModifiedDate);
		note.setFlags(flags);
		
		// A stored index outside the setter ranges makes loadNote throw IllegalArgumentException
		// instead of returning a note.
		note.setOrderStartIndex(orderStartIndex);
		note.setOrderEndIndex(orderEndIndex);
		
		note.setVectorsUri(vectorsUri);
		note.setRasterUri(rasterUri);
		note.setThumbUri(thumbnailUri);
		note.setRecognizedText(recognizedText);
		note.setSecondRecognizedText(secondRecognizedText);
		note.setTags(tags);
		note.setMigrated(isMigrated);
		
		return note;
	}
	
	/**
	 * Gets the Uri from the field of table in database.
	 * 
	 * @param cursor point to note row of sqlite table
	 * @param key name of field of sqlite table
	 * @return Uri package directory of file
	 */
	private static Uri getUriFromDB(Cursor cursor, String key) {
		int columnIndex = cursor.getColumnIndex(key);
		int fieldType = cursor.getType(columnIndex);
		Uri uri = null;
		// A NULL column gives a null Uri, not a Uri parsed from the text "null".
		if (fieldType != Cursor.FIELD_TYPE_NULL) {
			uri = Uri.parse( cursor.getString(columnIndex) );
		}
		return uri;
	}

	/**
	 * Puts the Uri as string, or null when there is no Uri.
	 */
	private static void putURIContentValue(ContentValues values, String key, Uri value) {
		// putNull instead of toString keeps a missing Uri as SQL NULL, so getUriFromDB reads it
		// back as null.
		if (value != null) {
			values.put(key, value.toString());
		} else {
			values.putNull(key);
		}
	}
}
