/*
 * Detects a two-finger pan from pointer events supplied by a TouchInteractionHandler and reports
 * start, move and end to a PanGestureListener. onTouchInteractionStart resets the state and
 * records the first pointer and the start time. While no pan is active, onTouchInteraction picks
 * two tracked pointers, refreshes the metrics through updateMetrics and tests hasPerformedPan.
 * Once the listener accepts onPanStart, later events update the metrics and call onPan until both
 * tracked pointers lift; onTouchInteractionEnd and cancelInteractionHandling call onPanEnd if a
 * pan was active. The focus getters add an accumulated offset so that the reported focus stays
 * continuous when one finger lifts or returns.
 */
package com.renreria.mate.gesture;

import android.content.Context;
import android.graphics.PointF;

/**
 * 
 * This class handles a pan gesture. Even though the gesture is aggregating
 * various pointer events, it identifies when a true pan gesture is activated
 * and reports only such states and focus changes.
 * 
 */
public class PanGestureHandler extends GestureHandler<GestureListeners.PanGestureListener>{
	private static final String TAG = PanGestureHandler.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Base values in unscaled units; the constructor multiplies them by 1.5 times the screen
	 * density.
	 */
	private static final int PAN_THRESHOLD = 10;
	private static final int MAX_FINGER_SPAN = 1200;

	/**
	 * Largest change in the horizontal or vertical finger span between two events that still
	 * counts as a pan rather than a spread.
	 */
	private int mFingerSpreadThreshold;
	private int mMaxFingerSpan;
	
	
	/**
	 * Ids of the two tracked pointers; -1 means no pointer is assigned.
	 */
	private int mActivePointer0;
	private int mActivePointer1;
	private boolean mGestureInProgress;
	private boolean mSinglePointerMode;
	
	/**
	 * -1 marks that the starting span has not been captured yet.
	 */
	private float mStartLen;
	private float mCurrLen;
	private float mPrevLen;
	
	private float mFocusX;
	private float mFocusY;
	private float mStartFocusX;
	private float mStartFocusY;
	/**
	 * Accumulated correction added to the raw focus, so that switching between one-pointer and
	 * two-pointer tracking does not make the reported focus jump.
	 */
	private float mFocusOffsetX;
	private float mFocusOffsetY;

	private float mPrevFingerDiffX;
	private float mPrevFingerDiffY;
	private float mCurrFingerDiffX;
	private float mCurrFingerDiffY;
	
	private float mPointer0DeltaX;
	private float mPointer0DeltaY;
	private float mPointer1DeltaX;
	private float mPointer1DeltaY;
	
	private long mPanStartTime;
	private long interactionStartTime;

	/**
	 * Compared against differences of getEventTime values; a pan must be recognised within this
	 * window after the interaction starts.
	 */
	private static final int SECOND_POINTER_DETECTION_TIMEOUT = 30000;

	/**
	 * 
	 * @param l the {@link GestureListeners.PanGestureListener} handling the pan events
	 * @param context needed to get the screen density
	 * @param priority the gesture handler's execution priority
	 */
	public PanGestureHandler(GestureListeners.PanGestureListener l, Context context, int priority) {
		super(l, false, priority);
		
		float density = context.getResources().getDisplayMetrics().density;
		float scaleValue = (1.5f * density);
		
		// Rounds to the nearest pixel; with density 2 the scale is 3.0, giving a threshold of 30
		// and a maximum span of 3600.
		mFingerSpreadThreshold = (int) ((PAN_THRESHOLD * scaleValue) + 0.5f);
		mMaxFingerSpan = (int) ((MAX_FINGER_SPAN * scaleValue) + 0.5f);
	}
	
	/**
	 * @return the start X focus for the pan
	 */
	public float getStartFocusX() {
		return mStartFocusX;
	}
	
	
	/**
	 * @return the start y focus for the pan
	 */
	public float getStartFocusY() {
		return mStartFocusY;
	}
	
	/**
	 * The start focus and the pan start time are left untouched, so their getters keep returning
	 * the last pan's values until new ones are computed.
	 */
	private void reset() {
		mActivePointer0 = -1;
		mActivePointer1 = -1;
		mGestureInProgress = false;
		mSinglePointerMode = false;
		mFocusX = 0;
		mFocusY = 0;
		mPrevFingerDiffX = 0;
		mPrevFingerDiffY = 0;
		mCurrFingerDiffX = 0;
		mCurrFingerDiffY = 0;
		mCurrLen = 0;
		mPrevLen = 0;
		mStartLen = -1;
		mFocusOffsetX = 0;
		mFocusOffsetY = 0;
	}
	
	@Override
	public boolean onTouchInteractionStart(TouchInteractionHandler touchHandler) {
		// Resetting first keeps state from an earlier interaction out of this one; only the first
		// pointer is known here, and the second stays -1.
		reset();
		mActivePointer0 = touchHandler.getActivePointerIds()[0];
		interactionStartTime = touchHandler.getLastEvent().getEventTime();
		return true;
	}

	/**
	 * Returns the first active id that differs from the excluded one, or -1 when there is none;
	 * passing -1 simply takes the first id.
	 */
	private int findNewActivePointerId(TouchInteractionHandler touchHandler, int excludedPointerId) {
		int[] pointerIds = touchHandler.getActivePointerIds();
		for (int pointerId : pointerIds) {
			if (pointerId != excludedPointerId) {
				return pointerId;
			}
		}
		return -1;
	}
	
	/**
	 * Called whenever the tracked pair changes, so that the travelled distance is measured from
	 * the new pair's midpoint.
	 */
	private void adjustStartPositions(TouchInteractionHandler touchHandler) {
		final int activePointerIndex0 = touchHandler.findPointerIndex(mActivePointer0);
		final int activePointerIndex1 = touchHandler.findPointerIndex(mActivePointer1);
		
		mStartFocusX = touchHandler.getFocusX(activePointerIndex0, activePointerIndex1);
		mStartFocusY = touchHandler.getFocusY(activePointerIndex0, activePointerIndex1);
	}
	
	@Override
	public boolean onTouchInteraction(TouchInteractionHandler touchHandler) {
		final int pointerCount = touchHandler.getPointerCount();
		final boolean mAreBothPointersUp = !touchHandler.pointerIsActive(mActivePointer0) && !touchHandler.pointerIsActive(mActivePointer1);
		final boolean pointer0IsActive = touchHandler.pointerIsActive(mActivePointer0);
		final boolean pointer1IsActive = touchHandler.pointerIsActive(mActivePointer1);
		boolean handled = false;
		
		// inactive pan gesture
		if (!mGestureInProgress) {
			// Past the timeout the handler leaves the interaction and stops detecting.
			long correlationTime = touchHandler.getLastEvent().getEventTime() - interactionStartTime;
			if(correlationTime > SECOND_POINTER_DETECTION_TIMEOUT) {
				setInInteraction(false);
				return false;
			}
			
			// A pan can only start with at least two pointers down; a single finger never starts
			// one.
			if (pointerCount > 1) {
				// Reassigns whichever tracked pointers are gone. For example, when a second finger
				// lands, pointer 0 is still active and pointer 1 is -1, so the last branch picks
				// the new finger.
				if(mAreBothPointersUp) {
					mActivePointer0 = findNewActivePointerId(touchHandler, -1);
					mActivePointer1 = findNewActivePointerId(touchHandler, mActivePointer0);
					adjustStartPositions(touchHandler);
				}
				else if(!pointer0IsActive) {
					mActivePointer0 = findNewActivePointerId(touchHandler, mActivePointer1);
					adjustStartPositions(touchHandler);
				}
				else if(!pointer1IsActive) {
					mActivePointer1 = findNewActivePointerId(touchHandler, mActivePointer0);
					adjustStartPositions(touchHandler);
				}
				
				updateMetrics(touchHandler);
				
				// A zero span is also treated as unset, because updates made with one pointer set
				// mCurrLen to 0.
				if(mStartLen == -1 || mStartLen == 0) {
					mStartLen = mCurrLen;
				}

				if (hasPerformedPan()) {
					// Dispatches a continuous-gesture event before the listener is asked, then a
					// second one whose code depends on whether the listener accepted.
					dispatchGestureEvent(GestureType.CONTINUOUS, 1, interactionStartTime);
					mPanStartTime = touchHandler.getLastEvent().getEventTime();

					// The listener's answer decides whether the pan becomes active; if it
					// declines, detection runs again on the next event.
					mGestureInProgress = listener.onPanStart(this);

					if (mGestureInProgress) {
						dispatchGestureEvent(GestureType.CONTINUOUS, 3, interactionStartTime);
						handled = true;
					} else {
						dispatchGestureEvent(GestureType.CONTINUOUS, 2, interactionStartTime);
					}
				}
			}

		} else if (mAreBothPointersUp) {
			listener.onPanEnd(this);
			reset();
			handled = true;
		} else {
			updateMetrics(touchHandler);
			listener.onPan(this);
			handled = true;
		}
				
		return handled;
	}

	@Override
	protected void cancelInteractionHandling() {
		// onPanEnd is sent only if a pan had actually started.
		if(mGestureInProgress){
			listener.onPanEnd(this);
			reset();
		}
		setInInteraction(false);
	}

	/**
	 * Rejects fingers spread wider than the maximum span. Otherwise it is a pan when both pointers
	 * moved the same way on one axis (the product of their deltas is positive) while the span on
	 * the other axis barely changed. For example, X deltas of 5 and 4 give 20, and a Y span going
	 * from 100 to 110 changes by 10, which is under 30, so it passes. Deltas of 5 and -4, as in a
	 * pinch, fail. In single-pointer mode one delta is 0, so this always fails.
	 */
	private boolean hasPerformedPan() {
		if (mCurrLen > mMaxFingerSpan) return false;
		
		return (mPointer0DeltaX * mPointer1DeltaX > 0 &&
			Math.abs(mCurrFingerDiffY - mPrevFingerDiffY) < mFingerSpreadThreshold) ||
			(mPointer0DeltaY * mPointer1DeltaY > 0 &&
			Math.abs(mCurrFingerDiffX - mPrevFingerDiffX) < mFingerSpreadThreshold);
	}

	@Override
	public boolean onTouchInteractionEnd(TouchInteractionHandler touchHandler) {
		boolean handled = false;
		// Ending the touch interaction closes an active pan; without one, nothing is reported.
		if(mGestureInProgress){
			listener.onPanEnd(this);
			reset();
			handled = true;
		}
		
		return handled;
	}
	
	private void updateMetrics(TouchInteractionHandler touchHandler) {
		final int activePointerIndex0 = touchHandler.findPointerIndex(mActivePointer0);
		final int activePointerIndex1 = touchHandler.findPointerIndex(mActivePointer1);
		
		final int activeIndex;
		// When exactly one tracked pointer has an index, taking the max picks the valid one over
		// -1.
		if(activePointerIndex0 != -1 && activePointerIndex1 != -1) {
			activeIndex = -1;
		}
		else {
			activeIndex = Math.max(activePointerIndex0, activePointerIndex1);
		}
		if(activeIndex != -1) {
			// only one of the two pointers is active. Update metrics based on active pointer
			mSinglePointerMode = true;
			PointF p = touchHandler.getCurrentPointerLocation(activeIndex);
			// A nonzero span means the previous update used two pointers, so the jump from their
			// midpoint to the remaining finger goes into the offset. For example, with the
			// midpoint at 200 and the finger at 150, the offset grows by 50 and getFocusX stays at
			// 200.
			if(mCurrFingerDiffX != 0) {
				mFocusOffsetX += mFocusX - p.x;	
			}
			if(mCurrFingerDiffY != 0) {
				mFocusOffsetY += mFocusY - p.y;	
			}

			mFocusX = p.x;
			mFocusY = p.y;
			
			mPrevFingerDiffX = mCurrFingerDiffX;
			mPrevFingerDiffY = mCurrFingerDiffY;
			
			mCurrFingerDiffX = 0;
			mCurrFingerDiffY = 0;
			
			// With one finger there is no span, and these zeros later let the start-length check
			// recapture the span.
			mCurrLen = 0;
			mPrevLen = 0;
			
			// Only the remaining pointer gets a movement delta; the other is zeroed.
			if(activeIndex == activePointerIndex0) {
				p = touchHandler.getPreviousPointerLocation(activeIndex);
				mPointer0DeltaX = mFocusX - p.x;
				mPointer0DeltaY = mFocusY - p.y;
				mPointer1DeltaX = 0;
				mPointer1DeltaY = 0;
			}
			else {
				p = touchHandler.getPreviousPointerLocation(activeIndex);
				mPointer1DeltaX = mFocusX - p.x;
				mPointer1DeltaY = mFocusY - p.y;
				mPointer0DeltaX = 0;
				mPointer0DeltaY = 0;
			}
		}
		else {
			// both pointers are active, normal update
			final float prevFocusX = mFocusX;
			final float prevFocusY = mFocusY;

			mFocusX = touchHandler.getFocusX(activePointerIndex0, activePointerIndex1);
			mFocusY = touchHandler.getFocusY(activePointerIndex0, activePointerIndex1);
			
			// On returning to two pointers, the jump from the single finger to the new midpoint is
			// absorbed into the offset the same way.
			if(mSinglePointerMode) {
				mFocusOffsetX += prevFocusX - mFocusX;
				mFocusOffsetY += prevFocusY - mFocusY;
				mSinglePointerMode = false;
			}

			mPrevFingerDiffX = touchHandler.getPreviousPointerSpanX(activePointerIndex0, activePointerIndex1);
			mPrevFingerDiffY = touchHandler.getPreviousPointerSpanY(activePointerIndex0, activePointerIndex1);

			mCurrFingerDiffX = touchHandler.getCurrentPointerSpanX(activePointerIndex0, activePointerIndex1);
			mCurrFingerDiffY = touchHandler.getCurrentPointerSpanY(activePointerIndex0, activePointerIndex1);

			mCurrLen = touchHandler.getCurrentPointerSpan(activePointerIndex0, activePointerIndex1);
			mPrevLen = touchHandler.getPreviousPointerSpan(activePointerIndex0, activePointerIndex1);

			final PointF pCurr0 = touchHandler.getCurrentPointerLocation(activePointerIndex0);
			final PointF pCurr1 = touchHandler.getCurrentPointerLocation(activePointerIndex1);
			final PointF pPrev0 = touchHandler.getPreviousPointerLocation(activePointerIndex0);
			final PointF pPrev1 = touchHandler.getPreviousPointerLocation(activePointerIndex1);
			
			// Per-pointer movement since the previous event, used by hasPerformedPan to check the
			// direction of motion.
			mPointer0DeltaX = pCurr0.x - pPrev0.x;
			mPointer0DeltaY = pCurr0.y - pPrev0.y;
			mPointer1DeltaX = pCurr1.x - pPrev1.x;
			mPointer1DeltaY = pCurr1.y - pPrev1.y;
		}
	}
	
	/**
	 * @return the current focus X
	 */
	public float getFocusX() {
		// Raw focus plus the accumulated offset; the same sum drives the travelled-distance
		// getters.
		return mFocusX + mFocusOffsetX;
	}
	
	/**
	 * @return the current focus Y
	 */
	public float getFocusY() {
		return mFocusY + mFocusOffsetY;
	}
	
	/**
	 * @return the X distance between the current and start pan location
	 */
	public float getTravelledDistanceX() {
		// Measured from the start focus that adjustStartPositions set for the current pointer
		// pair.
		return (mFocusX + mFocusOffsetX)- mStartFocusX;
	}
	
	
	/**
	 * @return the Y distance between the current and start pan location
	 */
	public float getTravelledDistanceY() {
		return (mFocusY + mFocusOffsetY) - mStartFocusY;
	}
	
	/**
	 * @return the distance between the current and start pan location
	 */
	public float getTravelledDistance() {
		float dx = getTravelledDistanceX();
		float dy = getTravelledDistanceY();
		// Euclidean length of the travelled X and Y distances.
		return (float) Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * See {@link TouchInteractionHandler#getCurrentPointerSpan(int, int)}
	 * 
	 * @return the current interaction span
	 */
	public float getCurrentSpan() {
		return mCurrLen;
	}
	
	
	/**
	 * See {@link TouchInteractionHandler#getCurrentPointerSpanX(int, int)}
	 * 
	 * @return the current horizontal interaction span
	 */
	public float getCurrentSpanX() {
		return mCurrFingerDiffX;
	}
	
	/**
	 * See {@link TouchInteractionHandler#getCurrentPointerSpanY(int, int)}
	 * 
	 * @return the current vertical interaction span
	 */
	public float getCurrentSpanY() {
		return mCurrFingerDiffY;
	}
	
	/**
	 * See {@link TouchInteractionHandler#getPreviousPointerSpan(int, int)}
	 * 
	 * @return the previous interaction span
	 */
	public float getPreviousSpan() {
		return mPrevLen;
	}
	
	/**
	 * See {@link TouchInteractionHandler#getPreviousPointerSpanX(int, int)}
	 * 
	 * @return the previous horizontal interaction span
	 */
	public float getPreviousSpanX() {
		return mPrevFingerDiffX;
	}
	
	
	/**
	 * See {@link TouchInteractionHandler#getPreviousPointerSpanY(int, int)}
	 * 
	 * @return the previous vertical interaction span
	 */
	public float getPreviousSpanY() {
		return mPrevFingerDiffY;
	}

}
