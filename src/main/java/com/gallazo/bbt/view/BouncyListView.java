/*
 * Lets a ListView be pulled past its top edge: every touch event goes to a GestureDetector whose
 * scroll callback, once position 0 is visible with its top at 0 and the finger moves down, scrolls
 * the content by half the finger's travel. The detector's result for each event sets mOutBound,
 * which the next scroll callback reads to keep following the finger. After each event the view
 * starts a one-second translate animation back to 0 and resets its scroll, then passes the event
 * on to ListView.
 */
package com.gallazo.bbt.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

/**
 * @Desc listView 弹性滑动
 */
public class BouncyListView extends ListView {
    private static final String TAG = "BouncyListView";

    /**
     * 手指第一次滑到边缘
     */
    private int mFirstOut;

    /**
     * 手指滑动的距离
     */
    private int mDistance;

    /**
     * 是否到了边缘
     */
    private boolean mOutBound = false;

    private Context mContext;

    public BouncyListView(Context context) {
        super(context);
        mContext = context;
    }

    public BouncyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public BouncyListView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int act = ev.getAction();
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            if (mOutBound) {
                mOutBound = false;

            }
        }
        // Only onScroll can return true, so mOutBound is true exactly when this event produced a
        // pull past the edge.
        if (!gestureDetector.onTouchEvent(ev)) {
            mOutBound = false;
        } else {
            mOutBound = true;
        }
        // Starts a 1000 ms slide from -rect.top to 0 and resets the scroll to 0; this runs on
        // every event, so each move restarts the animation.
        Rect rect = new Rect();
        getLocalVisibleRect(rect);
        TranslateAnimation am = new TranslateAnimation(0, 0, -rect.top, 0);
        am.setDuration(1000);
        startAnimation(am);
        scrollTo(0, 0);
        return super.dispatchTouchEvent(ev);
    }


    GestureDetector.OnGestureListener onGestureListener =
            new GestureDetector.OnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    int firstPos = getFirstVisiblePosition();
                    int lastPos = getLastVisiblePosition();
                    int itemCount = getCount();

                    boolean scrollEvents = false;
                    // Already out of bound with neither the first nor the last item visible: the
                    // content snaps back to 0 and the event is not claimed.
                    if (mOutBound && (firstPos != 0 && lastPos != itemCount - 1)) {
                        BouncyListView.this.scrollTo(0, 0);
                    } else {
                        View firstVisibleView = BouncyListView.this.getChildAt(firstPos);
                        if (!mOutBound) {
                            // e.g. start at raw Y 500 and finger at 620 gives mDistance -120, so
                            // the content scrolls to -60, drawn 60 px lower.
                            mFirstOut = (int) e2.getRawY();
                        }
                        // A pull begins only when position 0 is visible, its top is at 0 and
                        // distanceY is negative, meaning the finger moved down; once out of bound,
                        // later scrolls keep following.
                        if (firstVisibleView != null && (mOutBound || (firstPos == 0
                                && firstVisibleView.getTop() == 0 && distanceY < 0))) {
                            mDistance = mFirstOut - (int) e2.getRawY();
                            BouncyListView.this.scrollTo(0, mDistance / 2);
                            scrollEvents = true;
                        }
                    }
                    return scrollEvents;
                }


                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {

                    return false;
                }

                @Override
                public boolean onDown(MotionEvent e) {

                    return false;
                }
            };
    /**
     * Field initializers run after the ListView super constructor and before the constructor
     * bodies, so the detector exists before any touch is dispatched.
     */
    GestureDetector gestureDetector = new GestureDetector(onGestureListener);

}
