package com.bravetec.montblanchub.recognition.drawing.fonts

import android.graphics.Typeface
import android.util.DisplayMetrics
import com.myscript.iink.text.IFontMetricsProvider

/**
 * Font metrics for the recognition editor, from the given display metrics and custom typefaces.
 */
class FontMetricsProvider(
    private val displayMetrics: DisplayMetrics,
    private val typefaceMap: HashMap<String, Typeface>
) : IFontMetricsProvider
