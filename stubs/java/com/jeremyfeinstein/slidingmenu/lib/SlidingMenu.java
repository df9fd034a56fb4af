/*
 * Stand-in for the SlidingMenu library, which no registry reached here serves. It holds only the
 * members that MainActivity and MenuManager call: it takes the activity's content, and slides it
 * aside to show a menu from the right on showMenu or on a swipe; a tap on the part of the content
 * that stays visible closes the menu again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int RIGHT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    FrameLayout above;
    FrameLayout behind;
    View shade;

    int mode = RIGHT;
    int touchModeAbove;
    int behindOffset;
    boolean menuShowing = false;
    float downX;
    float downY;

    public SlidingMenu(Activity activity) {
        super(activity);

        behind = new FrameLayout(activity);
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        above = new FrameLayout(activity);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Dims the content while the menu is open, and takes the tap that closes it.
        shade = new View(activity);
        shade.setBackgroundColor(0xFF000000);
        shade.setAlpha(0);
        shade.setVisibility(GONE);
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HideMenu();
            }
        });
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        LayoutParams layoutParams = (LayoutParams)behind.getLayoutParams();
        if (mode == RIGHT)
            layoutParams.leftMargin = behindOffset;
        else
            layoutParams.rightMargin = behindOffset;
        behind.setLayoutParams(layoutParams);
    }

    public void setFadeDegree(float fadeDegree) {
        shade.setAlpha(fadeDegree);
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup)activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            above.addView(child);
        }
        above.addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public void showMenu() {
        menuShowing = true;
        Slide();
    }

    void HideMenu() {
        menuShowing = false;
        Slide();
    }

    /**
     * Moves the content aside by the menu's width while the menu is open, and back when closed.
     */
    void Slide() {
        int menuWidth = getWidth() - behindOffset;
        above.setTranslationX(menuShowing ? (mode == RIGHT ? -menuWidth : menuWidth) : 0);
        behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        shade.setVisibility(menuShowing ? VISIBLE : GONE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        Slide();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (menuShowing || touchModeAbove != TOUCHMODE_FULLSCREEN)
            return false;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The content is pulled away from the menu's side: leftward for a menu on the right.
            float towardMenu = mode == RIGHT ? downX - event.getX() : event.getX() - downX;
            if (towardMenu > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && towardMenu > Math.abs(event.getY() - downY)) {
                showMenu();
                return true;
            }
        }
        return false;
    }
}
