/*
 * Width and height pair in pixels, returned by PreviewSizeUtils.
 */
package com.renreria.mate.uicommon.utils

data class ImageSizeHolder(val width: Int, val height: Int)
