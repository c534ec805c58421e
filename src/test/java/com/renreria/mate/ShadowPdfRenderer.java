/*
 * Replaces PdfRenderer and its Page on the Robolectric host. The renderer's constructor copies the
 * whole descriptor into memory and loads one PDDocument. Each page shadow fetches that document
 * through Shadow.extract on the real renderer, so the renderer must be constructed before a page
 * opens, and closing the renderer closes the document its pages share. Page sizes come from the
 * crop box in PDF points, and render draws through a Canvas onto the caller's bitmap.
 */
package com.renreria.mate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in, on the Robolectric host, for Android's PDF renderer, whose pdfium library the host lacks: it reads the
 * document with pdfbox-android and draws a page with pdfbox's renderer on the destination bitmap (page points to
 * pixels, fitted to the bitmap when no transform is given, as PdfRenderer does).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * The real renderer this shadow backs; openPage hands it to the Page constructor so the page
     * shadow can reach this shadow's document.
     */
    @RealObject private PdfRenderer real;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(input.getFileDescriptor());
        // Copies the descriptor's bytes, one byte per read, from its current position until read
        // returns -1, so the whole PDF is in memory before pdfbox parses it.
        for (int n; (n = in.read()) >= 0; ) bytes.write(n);
        document = PDDocument.load(bytes.toByteArray());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Calls Page's (renderer, index) constructor, which Robolectric routes to ShadowPage's
        // __constructor__.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        // Pages hold this same document, so closing it here also ends every page opened from this
        // renderer.
        document.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Reuses the renderer's parsed document instead of loading again; this needs the
            // renderer's shadow constructor to have run first.
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
            // The crop box, in points, fixes both the size reported by getWidth and getHeight and
            // the fit scale in render.
            this.box = document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            // The cast truncates, so a box 595.3 points wide reports 595.
            return (int) box.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box.getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            Canvas canvas = new Canvas(destination);
            // The clip is applied before the transform, so it is in bitmap pixels, not page
            // points.
            if (clip != null) canvas.clipRect(clip);
            if (transform != null) canvas.concat(transform);
            // With no transform each axis is stretched to the bitmap: a 600x800 bitmap for a
            // 300x400 point box gives sx = sy = 2. With a transform the scale stays 1 and the
            // matrix alone maps points to pixels.
            float sx = transform != null ? 1 : destination.getWidth() / box.getWidth();
            float sy = transform != null ? 1 : destination.getHeight() / box.getHeight();
            new PDFRenderer(document).renderPageToGraphics(index, new Paint(), canvas, sx, sy);
        }

        @Implementation
        protected void close() {
        }
    }
}
