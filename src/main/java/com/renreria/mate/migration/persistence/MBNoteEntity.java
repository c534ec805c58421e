/*
 * Holds one note row: ids, dates, page size, orientation, flags, an order range, file URIs,
 * recognized text, tags and a migration flag. NoteTableAdapter builds it from a cursor through the
 * package-private constructor and setters, and turns it back into ContentValues through the
 * getters. Equality and hash code depend on id alone, so two instances with the same id compare
 * equal even if every other field differs.
 */
package com.renreria.mate.migration.persistence;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MBNoteEntity {

	/**
	 * Both bounds are also written into the note table's column defaults, so changing them changes
	 * the defaults of newly created tables.
	 */
	static final float ORDER_START = 0f; 	// initial order start index
	static final float ORDER_END = 10000f;	// initial order end index

	
	private long id;
	/**
	 * Starts as SQLPersistenceManager.NO_ID until a setter or a loaded row supplies another value.
	 */
	private int syncId;
	private long lastModifiedDate;
	private long creationDate;
	private int flags;
	private int orientation;
	private int height;
	private int width;
	private float orderStartIndex;
	private float orderEndIndex;

	// vector
	private Uri vectorsUri;
	// raster
	private Uri rasterUri;
	// thumb
	private Uri thumbUri;
	
	private String recognizedText;
	private String secondRecognizedText;
	private String tags;
	
	private boolean isMigrated;
	
	/**
	 * Sets lastModifiedDate equal to creationDate and sets the order range to the full span from
	 * ORDER_START to ORDER_END. Other fields stay at Java defaults until they are set.
	 */
	MBNoteEntity(long id, long creationDate, int orientation, int height, int width){
		
		this.id = id;
		
		this.syncId = SQLPersistenceManager.NO_ID;

		this.creationDate = creationDate;
		this.lastModifiedDate = creationDate;
		
		this.orientation = orientation;
		this.height = height;
		this.width = width;

		this.orderStartIndex = ORDER_START;
		this.orderEndIndex = ORDER_END;		// we might get order start index higher than order end index 
											// by doing continuous reordering, care!
	}
	
	public long getId() {
		return id;
	}

	protected void setId(long id) {
		this.id = id;
	}
	
	int getSyncId() {
		return syncId;
	}

	void setSyncId(int syncId) {
		this.syncId = syncId;
	}

	public long getCreationDate() {
		return creationDate;
	}

	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b". The list from Arrays.asList
	 * is fixed-size, so add or remove throws. Null or empty tags give a new, mutable, empty list
	 * instead.
	 */
	public List<String> getTagsList() {
		if (StringUtils.isNotEmpty(tags)) {
			return Arrays.asList(tags.split(","));
		} else {
			return new ArrayList<String>();
		}
	}
	
	public String getTags(){
		return tags;
	}
	
	public void setTags(String tags){
		this.tags = tags;
	}

	void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	long getLastModifiedDate() {
		return lastModifiedDate;
	}

	void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	
	/** @return the orientation */
	public int getOrientation() {
		return orientation;
	}

	/** @param orientation the orientation to set */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}


	public Uri getVectorsUri() {
		return vectorsUri;
	}

	void setVectorsUri(Uri vectorsUri) {
		this.vectorsUri = vectorsUri;
	}

	@Deprecated
	public Uri getRasterUri() {
		return rasterUri;
	}

	void setRasterUri(Uri rasterUri) {
		this.rasterUri = rasterUri;
	}

	Uri getThumbUri() {
		return thumbUri;
	}

	void setThumbUri(Uri thumbUri) {
		this.thumbUri = thumbUri;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	float getOrderStartIndex() {
		return orderStartIndex;
	}

	/**
	 * Accepts values from 0 up to, but not including, 10000. Float.compare also rejects NaN and
	 * -0.0f. Because loadNote calls this setter, a stored value outside the range makes loading
	 * fail.
	 */
	void setOrderStartIndex(float orderStartIndex) {
		if (Float.compare(orderStartIndex, ORDER_START) < 0 || Float.compare(orderStartIndex, ORDER_END) >= 0) {
			throw new IllegalArgumentException("Invalid start order index! " + orderStartIndex);
		}
		this.orderStartIndex = orderStartIndex;
	}

	float getOrderEndIndex() {
		return orderEndIndex;
	}

	/**
	 * Accepts values above 0 up to and including 10000, so 0 throws and 10000 passes. NaN is
	 * rejected because Float.compare ranks it above every value.
	 */
	void setOrderEndIndex(float orderEndIndex) {
		if (Float.compare(orderEndIndex, ORDER_START) <= 0 || Float.compare(orderEndIndex, ORDER_END) > 0) {
			throw new IllegalArgumentException("Invalid end order index! " + orderEndIndex);
		}
		this.orderEndIndex = orderEndIndex;
	}
	
	String getRecognizedText() {
		return recognizedText;
	}
	
	void setRecognizedText(String text) {
		this.recognizedText = text;
	}

	String getSecondRecognizedText() {
		return secondRecognizedText;
	}

	void setSecondRecognizedText(String secondRecognizedText) {
		this.secondRecognizedText = secondRecognizedText;
	}
	
	public void setMigrated(boolean migrated){
		isMigrated = migrated;
	}
	public boolean isMigrated(){
		return isMigrated;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MBNoteEntity that = (MBNoteEntity) o;
		return id == that.id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing its two halves; for example, id 4294967297
		// has both halves equal to 1 and hashes to 0.
		return (int) (id ^ (id >>> 32));
	}
}
