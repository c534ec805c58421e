/*
 * Single callback requesting a text export, with its parameters passed in a Bundle.
 */
package com.renreria.mate.recognition;

import android.os.Bundle;

public interface ExportAsTextListener
{
    void onExportAsTextRequested(Bundle extras);
}
