package com.renreria.mate.persistence;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.renreria.mate.R;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps relative note Uris to files. The scheme picks a base folder and the scheme-specific part is
 * the file name, under the app's files or cache directory.
 */
public class PathResolver {

	public static final String SCHEME_THUMB = "thumb";
	public static final String SCHEME_QUICK_PREVIEW_THUMB = "quickPreviewThumb";
    public static final String SCHEME_VECTOR_GRAPHICS = "vectors";
    public static final String SCHEME_RASTER_GRAPHICS = "raster";
	public static final String SCHEME_THUMB_CACHE = "thumbCache";
	public static final String SCHEME_RASTER_GRAPHICS_CACHE = "rasterCache";


	private final File filePersistenceRoot;
	private final File cachePersistenceRoot;


	//Folder layout..
	private String notesRootFolderName;
	private String rawDataRootFolderName;

	private String chunkDataRootFolderName;

	//File naming templates..
	private String vectorGraphicsFileNameTemplate;
    private String rasterGraphicsFileNameTemplate;
	private String thumbFileNameTemplate;

	//Symbols removed by escapeBadSymbols..
	private Set<Character> badSymbols;

	//Singleton instance..
	private static volatile PathResolver instance;

	private final Map<String, File> schemeFolderMap;

	private PathResolver(Context context) {
        schemeFolderMap = new HashMap<String, File>();
        badSymbols = new HashSet<Character>();

		filePersistenceRoot = context.getFilesDir();
		cachePersistenceRoot = context.getCacheDir();

		this.initInContext(context);
	}

	/**
	 * The first Context passed fixes both roots and all names. Later calls return that same
	 * instance, whatever Context they pass.
	 */
	public static PathResolver getInstance(Context context) {
		if (instance == null){
			synchronized (PathResolver.class) {
				if (instance == null){
					instance = new PathResolver(context);
				}
			}
		}
		return instance;
	}

	private void initInContext(Context context) {
		Resources resources = context.getResources();

		notesRootFolderName = resources.getString(R.string.paths_notes_root_folder_name);
		rawDataRootFolderName = resources.getString(R.string.paths_raw_data_root_folder_name);
		chunkDataRootFolderName = resources.getString(R.string.paths_chunk_data_root_folder_name);

		vectorGraphicsFileNameTemplate = resources.getString(R.string.files_note_vectors_name_template);
        rasterGraphicsFileNameTemplate = resources.getString(R.string.files_note_raster_name_template);
		thumbFileNameTemplate = resources.getString(R.string.files_note_thumb_name_template);

		// Both roots use the same notes folder name, so only the scheme decides whether a name
		// lands under files or cache.
		File notesFolder = new File(filePersistenceRoot, notesRootFolderName);
		File cacheFolder = new File(cachePersistenceRoot, notesRootFolderName);

        schemeFolderMap.put(SCHEME_THUMB, notesFolder);
		schemeFolderMap.put(SCHEME_QUICK_PREVIEW_THUMB, notesFolder);
		schemeFolderMap.put(SCHEME_VECTOR_GRAPHICS, notesFolder);
        schemeFolderMap.put(SCHEME_RASTER_GRAPHICS, notesFolder);
		schemeFolderMap.put(SCHEME_THUMB_CACHE, cacheFolder);
		schemeFolderMap.put(SCHEME_RASTER_GRAPHICS_CACHE, cacheFolder);
	}

	/**
	 * @Throws NullPointerException in case invoked on null
	 *
	 * @param relativeUri to resolve
	 * @return the absolute Uri (of a file)
	 */
	public Uri getAbsoluteUri(Uri relativeUri) {
		File file = getFile(relativeUri);
		return Uri.fromFile(file);
	}

	/**
	 * Returns the absolute path (as a String) for a relative Uri (app).
	 * @Throws NullPointerException in case invoked on null
	 *
	 * @param relativeUri to resolve
	 * @return absolute path (as a String)
	 */
	public String getAbsolutePath(Uri relativeUri) {
		return getAbsoluteUri(relativeUri).getSchemeSpecificPart();
	}

	/**
	 * Returns the File object for a PathResolver Uri...
	 *
	 * @Throws NullPointerException in case invoked on null
	 */
	public File getFile(Uri relativeUri) {
		// A scheme that is not in the map gives null here, and the next line then throws a
		// NullPointerException. A null Uri already fails at getScheme.
		File schemeFolder = schemeFolderMap.get(relativeUri.getScheme());
		return new File(schemeFolder.getAbsolutePath(), relativeUri.getSchemeSpecificPart());
	}

	/**
	 * Returns root itself when folderName is null. Returns null when root is null or the folder
	 * cannot be created. An existing directory is reused as is.
	 */
	private File getValidFolder(File root, String folderName) {
		if (root != null) {
			File folder = root;
			if (folderName != null) {
				folder = new File(root, folderName);
			}

			boolean folderIsAvailable = folder.isDirectory();
			if (!folderIsAvailable) {
				folderIsAvailable = folder.mkdirs();
			}

			if (folderIsAvailable) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * Vector graphics
	 */
	public Uri getVectorGraphicsUri(String noteUuid) {
		return generateNoteUri(SCHEME_VECTOR_GRAPHICS, vectorGraphicsFileNameTemplate, noteUuid);
	}

    /**
     * Raster graphics
     */
    public Uri getRasterGraphicsUri(String fileName) {
        // Without this, a "/" would act as a path separator inside the single file name. For
        // example, "ab+/=" becomes "ab%2B%2F%3D".
        fileName = escapeBase64(fileName);
        return generateNoteUri(SCHEME_RASTER_GRAPHICS_CACHE, rasterGraphicsFileNameTemplate, fileName);
    }

	/**
	 * Thumb
	 */
	public Uri getThumbUri(String noteUuid) {
		noteUuid = escapeBase64(noteUuid);
		return generateNoteUri(SCHEME_THUMB_CACHE, thumbFileNameTemplate, noteUuid);
	}

	/**
	 * @return cache file uri for a generated image
	 */
	public Uri getCacheFileUri() {
		// The name is fixed, so every call returns the same Uri and each generated image replaces
		// the previous file.
		return generateNoteUri(SCHEME_THUMB_CACHE, thumbFileNameTemplate, "image_generated");
	}

	/**
	 * Escapes the characters '+', '/' and '='.
	 *
	 * '+' => '%2B'
	 * '/' => '%2F',
	 * '=' => '%3D'
	 *
	 * @param string to be escaped.
	 * @return escaped string.
	 */
	public static String escapeBase64(String string) {
		return string.replace("/", "%2F")
				.replace("+", "%2B")
				.replace("=", "%3D");
	}

	/**
	 * Any "%2F", "%2B" or "%3D" in the input is turned back, whether or not escapeBase64 produced
	 * it.
	 */
	public static String unEscapeBase64(String preEscapedString) {
		return preEscapedString.replace("%2F", "/")
				.replace("%2B", "+")
				.replace("%3D", "=");
	}

	/**
	 * Only the file name is kept in the Uri. The folder here just builds the name, and getFile
	 * adds it back from the scheme. The template needs a slot for fileName, or every note gets the
	 * same name.
	 */
	private synchronized Uri generateNoteUri(String scheme, String fileNameTemplate, String fileName) {
		File folder = schemeFolderMap.get(scheme);

		File fileUri = new File(folder.getAbsolutePath(), String.format(fileNameTemplate, fileName));
		return Uri.fromParts(scheme, fileUri.getName(), null);
	}

	/**
	 * Returns the folder for raw data files, creating it if needed, or null if it is not available.
	 */
	public synchronized File getRawFilesFolder() {
		return getValidFolder(filePersistenceRoot, rawDataRootFolderName);
	}

	/**
	 * Returns the folder for chunk data files, creating it if needed, or null if it is not available.
	 */
	public synchronized File getChunkFilesFolder() {
		return getValidFolder(filePersistenceRoot, chunkDataRootFolderName);
	}

	/**
	 * Returns the file named by the template in the given folder, or null if such a file already exists.
	 * @param folderPath path of the folder.
	 */
	private File getUniqueFile(String folderPath, String fileTemplate, String fileName) {
		return getUniqueFile(new File(folderPath), fileTemplate, fileName);
	}

	/**
	 * Returns the file named by the template in the given folder, or null if such a file already exists.
	 */
	private File getUniqueFile(File folder, String fileTemplate, String fileName) {
		// Only checks that the file exists; nothing is created on disk.
		File fileToVerify = new File(folder, String.format(fileTemplate, fileName));

		if (fileToVerify.exists())
			return null;

		return fileToVerify;
	}

	/**
	 * Removes bad symbols from the given string, returning a "clean" string.
	 * @param string to be cleaned.
	 * @return a "clean" string.
	 */
	private String escapeBadSymbols(String string) {
		// Keeps the remaining characters in their original order. With an empty badSymbols set,
		// the result equals the input.
		char[] chars = string.toCharArray();
		StringBuilder builder = new StringBuilder();

		for (char symbol : chars) {
			if(!badSymbols.contains(symbol)) {
				builder.append(symbol);
			}
		}

		return builder.toString();
	}
}
