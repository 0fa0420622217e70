/*
 * Static styling helpers: fixed colors, dp conversion, padding that keeps content clear of system
 * bars, and a rounded button style. The private constructor blocks instances, so everything is
 * called statically. button builds its backgrounds from shape, and every size passes through dp so
 * layouts scale with screen density.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

final class NativeLook {
    static final int INK = 0xff18382e;
    static final int MUTED = 0xff526a60;
    static final int GREEN = 0xff205f4b;
    static final int PAPER = 0xfff4f7f3;
    /** 按钮描边颜色。 */
    private static final int BORDER = 0xffd9e4dc;

    private NativeLook() {
    }

    /**
     * Scales by display density and rounds to whole pixels: 48 dp at density 2.75 gives 132 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** 让系统栏不会覆盖页面内容。 */
    static void applyInsets(View view) {
        // The original padding is captured once so each insets pass adds to it instead of stacking
        // onto padding from earlier passes.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            // From API 30 the bottom inset comes from the system-bar type, and older versions use
            // the stable bottom inset; the left, top and right insets use system-window values on
            // all versions.
            int systemBottom = Build.VERSION.SDK_INT >= 30
                    ? insets.getInsets(WindowInsets.Type.systemBars()).bottom
                    : insets.getStableInsetBottom();
            target.setPadding(left + insets.getSystemWindowInsetLeft(),
                    top + insets.getSystemWindowInsetTop(),
                    right + insets.getSystemWindowInsetRight(), bottom + systemBottom);
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Requests a pass at once so the padding applies even when the view is already attached.
        view.requestApplyInsets();
    }

    /**
     * Fill color, a corner radius in dp and a 1 dp stroke.
     */
    static GradientDrawable shape(Context context, int fillColor, int radius, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        shape.setCornerRadius(dp(context, radius));
        shape.setStroke(dp(context, 1), strokeColor);
        return shape;
    }

    /** 创建主按钮或次按钮；禁用态使用单独的背景和文字颜色。 */
    static Button button(Context context, String label, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setStateListAnimator(null);
        button.setElevation(0);
        int normalText = primary ? 0xffffffff : GREEN;
        // The disabled entry comes first because a state list takes the first match, and the empty
        // set matches every state.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{MUTED, normalText}));
        StateListDrawable background = new StateListDrawable();
        // Same order rule: the disabled background must come before the catch-all default.
        background.addState(new int[]{-android.R.attr.state_enabled},
                shape(context, 0xffe9efea, 12, BORDER));
        background.addState(new int[]{}, shape(context, primary ? GREEN : 0xffffffff, 12,
                primary ? GREEN : BORDER));
        // The ripple is a light overlay on primary buttons and a faint green one on secondary
        // buttons, drawn over the state background.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(primary ? 0x33ffffff : 0x22205f4b),
                background, null));
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        // The clicked view is ignored; only the given action runs.
        button.setOnClickListener(view -> action.run());
        return button;
    }
}
