/*
 * Turns touch input on a transformable rendering view into panning, pinch zooming and double-tap
 * zoom toggles. Each touch goes first to a scale detector and a gesture detector, then to a
 * handler that pans while the shared state is DRAG. The states ZOOM and ANIMATE_ZOOM make that
 * handler consume events without panning, until the pinch ends or the zoom animation's end
 * listener sets NONE. While a zoomed gesture runs, a bitmap cache is switched on, and it is
 * switched off when the gesture ends, unless the zoom-and-pan flag is false. A vertical pan that
 * is blocked at an edge pulls an edge glow instead.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.widget.EdgeEffectCompat;

public class ZoomPanImageView extends TransformablePathRenderingView {
	
	/**
	 * Gesture phase shared by the touch handler, both detector listeners and the animation end
	 * listener; only NONE, DRAG and FLING let the touch handler process an event.
	 */
	private enum State {
		NONE,
		DRAG,
		ZOOM,
		FLING,
		ANIMATE_ZOOM,
	};
	
	/**
	 * Minimum vertical step in pixels that panning acts on; canScroll also requires this much
	 * slack before it reports room to scroll.
	 */
	private static final float PAN_THRESHOLD = 10f;

	private static final float DOUBLE_TAP_ZOOM_IN_FACTOR = 2.0f;

	private static final float DOUBLE_TAP_ZOOM_OUT_FACTOR = 1.0f;

	private static final int DOUBLE_TAP_ANIMATION_TIME = 200;

	private GestureDetector gestureDetector;

	private ScaleGestureDetector scaleGestureDetector;

	private State state;
	
	private EdgeEffectCompat edgeEffectTop;
	private EdgeEffectCompat edgeEffectBottom;
	
	/**
	 * Set after the first pull of a glow in a gesture and cleared on ACTION_DOWN, so each edge is
	 * pulled at most once per touch.
	 */
	private boolean edgeEffectTopActive;
	private boolean edgeEffectBottomActive;

	/**
	 * When false, no gesture touches the bitmap cache.
	 */
	private boolean useZoomAndPanTransformation = true;

	public ZoomPanImageView(Context context) {
		super(context);
		init();
	}
	
	public ZoomPanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		scaleGestureDetector = new ScaleGestureDetector(getContext(), getScaleGestureListener());
		gestureDetector = new GestureDetector(getContext(), getOnGestureListener());
		setOnTouchListener(onTouchListener);
		state = State.NONE;
		edgeEffectTop = new EdgeEffectCompat(getContext());
		edgeEffectBottom = new EdgeEffectCompat(getContext());
		center(true, true);
	}

	/**
	 * Drops the whole horizontal step, rather than clamping it, when it would bring the content's
	 * left edge to or past 0 or its right edge to or past thisWidth. Example: with left at -30, a
	 * step of +40 gives 10, so 0 is returned and the content does not move.
	 */
	private float checkXBounds(float deltaX) {
		RectF currentBounds = getTransformedBounds();
		boolean outOfBoundsRightSide = deltaX > 0 && (currentBounds.left + deltaX >= 0f);
		boolean outOfBoundsLeftSide = deltaX < 0 && (currentBounds.right + deltaX <= thisWidth);
		
		if(outOfBoundsRightSide || outOfBoundsLeftSide) {
			return 0;
		}
		return deltaX;
	}
	
	/**
	 * Works like checkXBounds, but a step smaller than PAN_THRESHOLD in either direction also
	 * returns 0, so a step of +5 is dropped even when there is room above.
	 */
	private float checkYBounds(float deltaY) {
		RectF currentBounds = getTransformedBounds();
		boolean outOfBoundsTopSide = deltaY > 0 && (currentBounds.top + deltaY >= 0f  || deltaY< PAN_THRESHOLD);
		boolean outOfBoundsBottomSide = deltaY < 0 && (currentBounds.bottom + deltaY <= thisHeight  || deltaY > -PAN_THRESHOLD);
		
		if(outOfBoundsTopSide || outOfBoundsBottomSide) {
			return 0;
		}
		return deltaY;
	}


	private OnTouchListener onTouchListener = new OnTouchListener() {
		private PointF last = new PointF();
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The detectors run before the state check so that onScaleBegin or onDoubleTap can
			// switch to ZOOM or ANIMATE_ZOOM and make this same event skip the pan logic. On a
			// double tap's second ACTION_DOWN the state is still NONE at this point, which
			// onDoubleTap requires.
			scaleGestureDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			PointF current = new PointF(event.getX(), event.getY());
			
			if (state != State.NONE 
				&& state != State.DRAG
				&& state != State.FLING) {
				return true;
			}

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(current);
				state = State.DRAG;
				edgeEffectTopActive = false;
				edgeEffectBottomActive = false;
				// The cache is only used when the view is zoomed in past scale 1.
				if (getScale() > 1 && useZoomAndPanTransformation) {
					setUseBitmapCache(true);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (state == State.DRAG) {
					float deltaX = current.x - last.x;
					float deltaY = current.y - last.y;
					float fixedX = checkXBounds(deltaX);
					float fixedY = checkYBounds(deltaY);
					// A zero result means the step hit a bound or was under the threshold; in
					// either case a glow is pulled once with the raw delta.
					if(fixedY == 0) {
						if(deltaY > 0 && !edgeEffectTopActive) {
							edgeEffectTop.onPull(deltaY);
							edgeEffectTopActive = true;
						} else if(deltaY < 0 && !edgeEffectBottomActive){
							edgeEffectBottom.onPull(deltaY);
							edgeEffectBottomActive = true;
						}
					}
					panBy(fixedX, fixedY);
					// A vertical step under PAN_THRESHOLD keeps the last y, so slow steps add up
					// until they pass it. Otherwise each delta is measured from the latest finger
					// position, even when it was zeroed at an edge.
					last.set(current.x, Math.abs(deltaY) < PAN_THRESHOLD ? last.y : current.y);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (getScale() > 1 && useZoomAndPanTransformation) {
					setUseBitmapCache(false);
				}
				state = State.NONE;
				break;

			// Lifting one of several fingers ends the drag, and the remaining finger does not pan
			// until a new ACTION_DOWN.
			case MotionEvent.ACTION_POINTER_UP:
				state = State.NONE;
				break;
			}

			return true;
		}
	};

	public ScaleGestureDetector.OnScaleGestureListener getScaleGestureListener() {
		return new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = (int) (detector.getScaleFactor() * 100) / 100.0f ; // Keep only two decimals of the scale factor so the scale changes incrementally
				// The factor becomes an additive step: a factor of 1.037, truncated to 1.03, on a
				// current scale of 2.0 gives 2.03, and a factor of 0.98 gives 1.98.
				scale = scale - 1 + getScale();
				zoomTo(scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				state = State.ZOOM;
				if (useZoomAndPanTransformation) {
					setUseBitmapCache(true);
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// A pinch that ends below 1 animates back to 1 around the view center; the end
				// listener then restores the cache and sets NONE.
				if (getScale() < 1) {
					state = State.ANIMATE_ZOOM;
					zoomTo(1,
							getWidth() / 2.0f,
							getHeight() / 2.0f,
							DOUBLE_TAP_ANIMATION_TIME,
							getZoomAnimationListener());
				} else {
					if (useZoomAndPanTransformation) {
						setUseBitmapCache(false);
					}
					state = State.NONE;
				}
			}
		};
	}

	public GestureDetector.OnGestureListener getOnGestureListener() {
		return new GestureDetector.SimpleOnGestureListener() {

			@Override
			public void onLongPress(MotionEvent e) {
				ZoomPanImageView.this.performLongClick();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return super.onFling(e1, e2, velocityX, velocityY);
			}

			@Override
			public boolean onDoubleTap(MotionEvent event) {
				RectF transformedBounds = getTransformedBounds();
				if (transformedBounds != null) {
					float x = event.getX();
					float y = event.getY();
					boolean contains = transformedBounds.contains(x, y);

					// A tap outside the content, or one made during another gesture, falls through
					// and returns false.
					if(contains && state == State.NONE) {
						tapZoom(x, y);
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent event) {
				return false;
			}
		};
	}

	private void tapZoom(float x, float y) {
		float currentScale = getScale();
		float targetScale;
		if (useZoomAndPanTransformation) {
			setUseBitmapCache(true);
		}
		state = State.ANIMATE_ZOOM;
		// At scale 1 or below, the view zooms in to 2x with the tap point as focus; above 1, it
		// zooms back to 1 around its center.
		if (currentScale <= 1) {
			targetScale = DOUBLE_TAP_ZOOM_IN_FACTOR;
			zoomTo(targetScale,
					x,
					y,
					DOUBLE_TAP_ANIMATION_TIME,
					getZoomAnimationListener());
		} else {
			targetScale = DOUBLE_TAP_ZOOM_OUT_FACTOR;
			zoomTo(targetScale,
					getWidth() / 2,
					getHeight() / 2,
					DOUBLE_TAP_ANIMATION_TIME,
					getZoomAnimationListener());
		}
	}

	/**
	 * The view passed to this listener must be a ZoomPanImageView, because it is cast to reach the
	 * flag and the state.
	 */
	private static ZoomAnimationListener getZoomAnimationListener() {
		return new ZoomAnimationListener() {
			@Override
			public void onZoomAnimationEnd(TransformablePathRenderingView view) {
				ZoomPanImageView zoomPanView = (ZoomPanImageView) view;
				if (zoomPanView.useZoomAndPanTransformation) {
					view.setUseBitmapCache(false);
				}
				zoomPanView.state = State.NONE;
			}
		};
	}

	/**
	 * Reports room to scroll only during a drag while zoomed past 1; any other call resets the
	 * state to NONE and returns false. A negative direction needs the content's right edge more
	 * than PAN_THRESHOLD past the visible right edge. A positive direction needs the left edge at
	 * or before the visible left edge, and bounds.left plus scrollRect.left must exceed
	 * PAN_THRESHOLD in magnitude.
	 */
	public boolean canScroll(int direction) {
		if(state == State.DRAG && getScale() > 1.0f) {

			RectF bounds = getTransformedBounds();
			updateRect(bounds, scrollRect);
			Rect globalVisibleRect = new Rect();
			getGlobalVisibleRect(globalVisibleRect);
			if (bounds == null) {
				return false;
			}

			if (bounds.right >= globalVisibleRect.right && direction < 0) {
				if (Math.abs(bounds.right - Math.abs(globalVisibleRect.right)) > PAN_THRESHOLD) {
					return true;
				}
			} else if (bounds.left <= globalVisibleRect.left && direction > 0 &&
					(Math.abs(bounds.left + scrollRect.left) > PAN_THRESHOLD)) {
				return true;
			}
		} else {
			state = State.NONE;
		}
		return false;
	}

	public void setUseZoomAndPanTransformation(boolean useTransform) {
		useZoomAndPanTransformation = useTransform;
	}

}
