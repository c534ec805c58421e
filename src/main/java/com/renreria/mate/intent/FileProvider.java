package com.renreria.mate.intent;

/**
 * The app's own FileProvider (declared in the manifest with @string/file_provider_authority and
 * @xml/file_provider_paths), so it does not clash with a library's androidx FileProvider entry.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
