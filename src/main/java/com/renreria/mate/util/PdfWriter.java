/*
 * Renders one note as a PDF page by sizing the page from the note, optionally stretching a
 * background bitmap over it, then filling each stored stroke as a vector outline. setupDimensions
 * builds a matrix that maps note points to PDF page coordinates, addPath pushes each outline
 * segment through it, and writePdfPage resets it when the page is done. The matrix, page size and
 * boundary builder live in fields, so one instance writes its pages one at a time.
 */
package com.renreria.mate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.tom_roush.harmony.awt.AWTColor;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.renreria.ink.boundary.Boundary;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.tools.ToolsConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PdfWriter {

	private static final String TAG = PdfWriter.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final float SCALE_FACTOR = 1.0f;
	private final DatabaseManager databaseManager;
	/**
	 * Holds the note-to-page transform for the current page only; setupDimensions appends to it,
	 * and without the reset in writePdfPage the next page would compound both transforms.
	 */
	private Matrix transformationMatrix = new Matrix();
	private BoundaryBuilder boundaryBuilder;
	private int width;
	private int height;

	public PdfWriter(Context context) {
		databaseManager = DatabaseManager.getInstance(context);
		boundaryBuilder = ToolsConfig.createBoundaryBuilder();
		boundaryBuilder.setCurveFittingTolerance(0.02f);
	}

	public void writePdfPage(final PDDocument document, final ExportNote note, final Bitmap bitmap) {
		setupDimensions(note.getNote());
		PDRectangle rect = new PDRectangle(0, 0, width, height);
		PDPage page = new PDPage(rect);
		List<Stroke> strokes = databaseManager.getStrokes(note.getNote());
		PDPageContentStream contentStream = null;
		try {
			document.addPage(page);
			contentStream = new PDPageContentStream(document, page);

			if (bitmap != null) {
				// The bitmap is stretched to exactly the page size without filtering and drawn at
				// the origin, so the strokes drawn next sit on top of it.
				contentStream.drawImage(LosslessFactory.createFromImage(document, Bitmap.createScaledBitmap(bitmap, width, height, false)), 0, 0);
			}
			drawPaths(strokes, contentStream);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed page is taken out of the document, so only completed pages remain; the
			// stream is still closed below.
			document.removePage(page);
		} finally {
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			transformationMatrix.reset();
		}
	}

	private void setupDimensions(Note note) {
		width = note.getPDFWidthForOrientation();
		height = note.getPDFHeightForOrientation();
		boolean isLandscape = OrientationUtils.isInLandscape(note.getOrientation());
		// Scale from note units to PDF units, with the axes swapped in landscape; e.g. a page
		// width of 595 over a note width of 400 gives dx 1.4875.
		float dx = (isLandscape ? height : width) / (float) (isLandscape ? note.getHeightDPForOrientation() : note.getWidthDPForOrientation());
		float dy = (isLandscape ? width : height) / (float) (isLandscape ? note.getWidthDPForOrientation() : note.getHeightDPForOrientation());
		transformationMatrix.postScale(dx, dy);
		transformationMatrix.postRotate(OrientationUtils.getDegrees(note.getOrientation()), 0, 0);
		// After rotation about the origin, orientation codes 1, 2 and 3 shift points by the width,
		// by both sides, or by the height; other codes get no shift.
		if (note.getOrientation() == 1) {
			transformationMatrix.postTranslate(width, 0);
		} else if (note.getOrientation() == 2) {
			transformationMatrix.postTranslate(width, height);
		} else if (note.getOrientation() == 3) {
			transformationMatrix.postTranslate(0, height);
		}
		// PDF coordinates have their origin at the bottom, so flip vertically
		transformationMatrix.postScale(SCALE_FACTOR, -SCALE_FACTOR, 0, height / 2);
	}

	private void drawPaths(List<Stroke> strokes, PDPageContentStream contentStream) throws IOException {
		for (Stroke notePath : strokes) {
			boundaryBuilder.addPath(notePath.getPoints(), notePath.getSize(), notePath.getStride(), notePath.getWidth(), notePath.getIntervalStart(), notePath.getIntervalEnd());
			AWTColor rgbaColor = new AWTColor(notePath.getColor());
			PDExtendedGraphicsState graphicsState = new PDExtendedGraphicsState();
			// Opacity comes from the color's alpha byte, e.g. 128 gives about 0.502, and is
			// applied through a graphics state because a PDF fill color carries no alpha.
			graphicsState.setNonStrokingAlphaConstant((float) rgbaColor.getAlpha() / 255f);
			contentStream.setGraphicsStateParameters(graphicsState);
			contentStream.setNonStrokingColor(rgbaColor);
			addPath(boundaryBuilder.getBoundary(), contentStream);
		}
	}

	/**
	 * Each boundary item is one contour of cubic segments; its start point comes from the first
	 * segment, and later segments are taken to begin where the previous one ended.
	 */
	private void addPath(Boundary boundary, PDPageContentStream contentStream) throws IOException {
		float[] curveArray = new float[8];

		Iterator iterator = boundary.iterator();
		while (iterator.hasNext()) {
			boolean firstCurve = true;
			for (PointF[] pointFs : (Iterable<PointF[]>) iterator.next()) {
				setCurveToArray(pointFs, curveArray);
				transformationMatrix.mapPoints(curveArray);
				if (firstCurve) {
					contentStream.moveTo(curveArray[0], curveArray[1]);
					firstCurve = false;
				}
				contentStream.curveTo(curveArray[2], curveArray[3], curveArray[4], curveArray[5], curveArray[6], curveArray[7]);
			}
			contentStream.closePath();
		}
		// All contours are filled together under the even-odd rule, so a contour inside another
		// leaves a hole.
		contentStream.fillEvenOdd();
		contentStream.stroke();
	}

	private void setCurveToArray(PointF[] curve, float[] output) {
		output[0] = curve[0].x;
		output[1] = curve[0].y;
		output[2] = curve[1].x;
		output[3] = curve[1].y;
		output[4] = curve[2].x;
		output[5] = curve[2].y;
		output[6] = curve[3].x;
		output[7] = curve[3].y;
	}
}
