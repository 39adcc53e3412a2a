package com.evvorix.couponclub.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The umano sliding-up panel (served as 3.4.0) with the 2.0.x members the app calls: a single
 * slide listener with a callback per state, sliding switched on and off, collapse and the expanded
 * check. getDragView() hands back the view that drags the panel, so it can be set again after a
 * click listener replaced the panel's own.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    /**
     * The one 2.0.x-style listener, or null. While it is null, panel events are dropped.
     */
    protected PanelSlideListener mPanelSlideListener;
    protected View mDragView;
    /**
     * True only while super.onMeasure runs, so setDragView can tell the library's own call from
     * the callers' calls.
     */
    private boolean mMeasuring;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Added once and never removed. It forwards to whatever mPanelSlideListener holds at the
        // time, so that listener can be swapped or cleared without touching the library's listener
        // list.
        addPanelSlideListener(new com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                if (mPanelSlideListener != null) {
                    mPanelSlideListener.onPanelSlide(panel, slideOffset);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                if (mPanelSlideListener == null) {
                    return;
                }
                // Only the state reached is passed on, and previousState is not used. Any state
                // outside these four calls nothing.
                switch (newState) {
                    case EXPANDED:
                        mPanelSlideListener.onPanelExpanded(panel);
                        break;
                    case COLLAPSED:
                        mPanelSlideListener.onPanelCollapsed(panel);
                        break;
                    case ANCHORED:
                        mPanelSlideListener.onPanelAnchored(panel);
                        break;
                    case HIDDEN:
                        mPanelSlideListener.onPanelHidden(panel);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Sets the one listener for panel events; null removes it.
     */
    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    /**
     * Whether the panel can be dragged and opened by a tap on its drag view.
     */
    public void setSlidingEnabled(boolean enabled) {
        setTouchEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The flag covers only the super call, so setDragView calls made from inside the measure
        // are ignored.
        mMeasuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mMeasuring = false;
    }

    /**
     * 3.4.0 makes the panel its own drag view on the first measure, and with it its own click
     * listener; 2.0.x makes none, so the drag view is only the one the callers set.
     */
    @Override
    public void setDragView(View dragView) {
        if (mMeasuring) {
            return;
        }
        super.setDragView(dragView);
        mDragView = dragView;
    }

    /**
     * The drag view, or the sliding panel itself when none was set.
     */
    public View getDragView() {
        // Child 1 is the sliding panel in this layout, and child 0 is the main content.
        return mDragView != null ? mDragView : getChildAt(1);
    }

    public boolean isPanelExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    public boolean collapsePanel() {
        // Returns false when there is nothing to collapse, and a hidden panel stays hidden. Any
        // other state is collapsed and returns true.
        if (getPanelState() == PanelState.COLLAPSED || getPanelState() == PanelState.HIDDEN) {
            return false;
        }
        setPanelState(PanelState.COLLAPSED);
        return true;
    }

    /**
     * Listener for panel events.
     */
    public interface PanelSlideListener {
        public void onPanelSlide(View panel, float slideOffset);
        public void onPanelCollapsed(View panel);
        public void onPanelExpanded(View panel);
        public void onPanelAnchored(View panel);
        public void onPanelHidden(View panel);
    }

    /**
     * No-op stubs for {@link PanelSlideListener}.
     */
    public static class SimplePanelSlideListener implements PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }
        @Override
        public void onPanelCollapsed(View panel) {
        }
        @Override
        public void onPanelExpanded(View panel) {
        }
        @Override
        public void onPanelAnchored(View panel) {
        }
        @Override
        public void onPanelHidden(View panel) {
        }
    }
}
