/*
 * Turns scale and pan gestures into zoom and pan operations on a TransformablePathRenderingView
 * and reports each step to any registered TransformationListener. Each interaction runs through
 * start, repeated update and end callbacks. Start reads the view's current matrix and turns on its
 * bitmap cache; updates call zoomTo or panBy; end notifies listeners and turns the cache off.
 * Scaling reacts only after five net steps in one direction and stays within the view's min and
 * max zoom. Panning works only when zoomed in and never moves content edges inside the view.
 */
package com.renreria.mate.gesture;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renreria.mate.view.TransformablePathRenderingView;

import java.util.LinkedList;
import java.util.List;

public class ZoomAndPanGestureListener implements GestureListeners.ScaleGestureListener,
		GestureListeners.PanGestureListener {
	private static final boolean DEBUG = false;
	private static final String TAG = "ZoomAndPan";
	private TransformablePathRenderingView transformableView;
	private float panFocusX;
	private float panFocusY;

	/**
	 * Zoom level last passed to zoomTo; during a gesture it is the absolute scale, not a per-event
	 * ratio.
	 */
	private float scaleFactor;
	private float startSpan;
	private float span;
	private float lastScaleFactor;
	private boolean inPanInteraction;
	private boolean inScaleInteraction;

	private List<TransformationListener> listeners;

	/**
	 * Running sum of the signs of scale changes; reset to 0 by onScaleEnd and
	 * onScaleInteractionEnd so each gesture starts counting afresh.
	 */
	private int accDirection = 0;

	/**
	 * Reused buffer for reading the view matrix in onScaleStart; onPan uses its own array.
	 */
	float[] transformationValues = new float[9];

	/**
	 * Each callback receives the view's matrix, so listeners see the state after the step that
	 * triggered them.
	 */
	public interface TransformationListener {
		void onTransformationStart(Matrix transformation);

		void onTransformation(Matrix transformation);

		void onTransformationEnd(Matrix transformation);
	}

	public interface Transformable {
		Matrix getTransformation();

		RectF getBounds();

		RectF getTransformedBounds();

		void transform(Matrix transformation, boolean animated);
	}

	public ZoomAndPanGestureListener(TransformablePathRenderingView view) {
		transformableView = view;
		inPanInteraction = false;
		inScaleInteraction = false;
	}

	public void setTransformable(TransformablePathRenderingView view) {
		transformableView = view;
	}

	public void addTransformationListener(TransformationListener listener) {
		if (listeners == null) {
			listeners = new LinkedList<ZoomAndPanGestureListener.TransformationListener>();
		}
		listeners.add(listener);
	}

	@Override
	public boolean onScaleStart(ScaleGestureHandler scaleHandler) {
		inScaleInteraction = true;
		transformableView.getTransformation().getValues(transformationValues);
		lastScaleFactor = scaleFactor = transformationValues[Matrix.MSCALE_X];
		// Dividing by the current scale makes span / startSpan equal that scale at the start, e.g.
		// scale 2 and span 300 give startSpan 150, and a later span of 450 gives completeScale 3.
		startSpan = scaleHandler.getCurrentSpan() / scaleFactor;
		if (listeners != null) {
			for (TransformationListener listener : listeners) {
				listener.onTransformationStart(transformableView
						.getTransformation());
			}
		}

		transformableView.setUseBitmapCache(true);

		return true;
	}

	@Override
	public boolean onScale(ScaleGestureHandler scaleHandler) {
		span = scaleHandler.getCurrentSpan();

		// Absolute target scale measured against the start of the gesture, not a ratio to the
		// previous event.
		float completeScale = span / startSpan;

		// Only react once the scale has moved consistently in one direction
		accDirection = (int) (accDirection + Math.signum(completeScale - lastScaleFactor));

		// Until the threshold is passed, lastScaleFactor still holds the start scale, so five
		// events on the same side of it are needed; a later reversal lowers the sum and can drop
		// it below 5 again.
		if (Math.abs(accDirection) < 5) {
			return false;
		}

		if (!canScale(completeScale)) {
			// Clamp to the allowed zoom range
			scaleFactor = Math.max(
					Math.min(completeScale, transformableView.getMaxZoom()),
					transformableView.getMinZoom());
		} else {
			scaleFactor = completeScale;
		}

		lastScaleFactor = completeScale;

		transformableView.zoomTo(scaleFactor, scaleHandler.getFocusX(),
				scaleHandler.getFocusY());

		if (listeners != null) {
			for (TransformationListener listener : listeners) {
				listener.onTransformation(transformableView
						.getTransformation());
			}
		}
		return true;
	}

	/**
	 * Both limits are inclusive.
	 */
	private boolean canScale(float scaleFactor) {
		return (scaleFactor >= transformableView.getMinZoom())
				&& (scaleFactor <= transformableView.getMaxZoom());
	}

	@Override
	public boolean onScaleEnd(ScaleGestureHandler scaleHandler) {
		accDirection = 0;

		if (listeners != null) {
			for (TransformationListener listener : listeners) {
				listener.onTransformationEnd(transformableView
						.getTransformation());
			}
		}

		transformableView.setUseBitmapCache(false);
		return true;
	}

	@Override
	public boolean onScaleInteractionEnd(ScaleGestureHandler scaleHandler) {
		// Also clears the interaction flag that isInInteraction reads.
		inScaleInteraction = false;
		accDirection = 0;
		span = 0f;
		return true;
	}

	@Override
	public void onGestureInterrupted() {
		return;
	}

	@Override
	public boolean onGestureDetectionTriggered(MotionEvent motionEvent) {
		// Gestures are only accepted when they begin inside the content's transformed bounds.
		return transformableView.getTransformedBounds().contains(
				motionEvent.getX(), motionEvent.getY());
	}

	public boolean isInInteraction() {
		return (inScaleInteraction || inPanInteraction);
	}

	@Override
	public boolean onPinch(ScaleGestureHandler scaleHandler) {
		return false;
	}

	@Override
	public boolean onSpread(ScaleGestureHandler scaleHandler) {
		return false;
	}

	@Override
	public boolean onPanStart(PanGestureHandler panHandler) {
		panFocusX = panHandler.getFocusX();
		panFocusY = panHandler.getFocusY();

		if (listeners != null) {
			for (TransformationListener listener : listeners) {
				listener.onTransformationStart(transformableView
						.getTransformation());
			}
		}

		transformableView.setUseBitmapCache(true);

		return true;
	}

	@Override
	public boolean onPan(PanGestureHandler panHandler) {
		float[] transformation = new float[9];
		transformableView.getTransformation().getValues(transformation);

		// Panning is only done when zoomed in beyond scale 1; at scale 1 or below the call returns
		// false and nothing moves.
		if (transformation[Matrix.MSCALE_X] > 1.0) {
			inPanInteraction = true;

			float deltaX = panHandler.getFocusX() - panFocusX;
			float deltaY = panHandler.getFocusY() - panFocusY;

			deltaX = getDeltaX(deltaX);
			deltaY = getDeltaY(deltaY);

			// The focus is updated even when a delta was dropped, so rejected motion does not pile
			// up for the next event.
			panFocusX = panHandler.getFocusX();
			panFocusY = panHandler.getFocusY();

			transformableView.panBy(deltaX, deltaY);

			if (listeners != null) {
				for (TransformationListener listener : listeners) {
					listener.onTransformation(transformableView
							.getTransformation());
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps a horizontal move only if the content still covers the view's left or right edge
	 * afterwards; otherwise the whole delta becomes 0, not a partial move. With bounds.left -30, a
	 * delta of 20 gives -10 and is kept, while 40 gives 10 and is dropped.
	 */
	private float getDeltaX(float originalDeltaX) {
		RectF bounds = transformableView.getTransformedBounds();
		float deltaX = 0f;

		if ((originalDeltaX > 0) && ((bounds.left + originalDeltaX) < 0)) {
			deltaX = originalDeltaX;
		} else if ((originalDeltaX < 0)
				&& ((bounds.right + originalDeltaX) > transformableView
						.getWidth())) {
			deltaX = originalDeltaX;
		}

		return deltaX;
	}

	/**
	 * Same rule as getDeltaX along the vertical axis, using top, bottom and the view height.
	 */
	private float getDeltaY(float originalDeltaY) {
		RectF bounds = transformableView.getTransformedBounds();
		float deltaY = 0f;

		if ((originalDeltaY > 0) && ((bounds.top + originalDeltaY) < 0)) {
			deltaY = originalDeltaY;
		} else if ((originalDeltaY < 0)
				&& ((bounds.bottom + originalDeltaY) > transformableView
						.getHeight())) {
			deltaY = originalDeltaY;
		}

		return deltaY;
	}

	@Override
	public boolean onPanEnd(PanGestureHandler panHandler) {
		inPanInteraction = false;

		if (listeners != null) {
			for (TransformationListener listener : listeners) {
				listener.onTransformationEnd(transformableView
						.getTransformation());
			}
		}

		transformableView.setUseBitmapCache(false);

		return true;
	}
}
