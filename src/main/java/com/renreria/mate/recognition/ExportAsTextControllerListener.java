/*
 * Receives cancel, export-text and export-language-change callbacks, with language tags passed as
 * strings.
 */
package com.renreria.mate.recognition;

public interface ExportAsTextControllerListener
{
    void onCancel();

    void onExportRequested(String text, String languageTag);

    void onExportLanguageChangeRequested(String currentLanguageTag);
}
