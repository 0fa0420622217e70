/*
 * Draws small line-art icons as a stroked Drawable, one shape per integer kind. The constructor
 * fixes the stroke style, the colour and a square intrinsic size of 22 density-independent pixels.
 * draw() maps a 24-by-24 design grid onto the current bounds and then draws the shape chosen by
 * kind. Every shape uses the one shared Paint, so setAlpha and setColorFilter change all later
 * drawing. Kinds 0 to 3 have no named constant, and any kind without its own branch draws the
 * three-line MENU glyph.
 */
package com.welsaro.notes.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class NativeIcon extends Drawable {
    static final int LEAF = 21;
    static final int SPARKLE = 22;
    static final int NETWORK = 23;
    static final int TASK = 19;
    static final int MEETING = 18;
    static final int CALENDAR = 17;
    static final int TRASH = 16;
    static final int STAR = 15;
    static final int LOCK = 14;
    static final int BOT = 13;
    static final int LOGOUT = 12;
    static final int MORE = 11;
    static final int EDIT = 10;
    static final int ATTACHMENT = 9;
    static final int HISTORY = 8;
    static final int FOLDER = 7;
    static final int TAG = 6;
    static final int SYNC = 5;
    static final int MENU = 4;
    static final int MIC = 24;
    static final int QR = 25;
    static final int PLUS = 20;

    /**
     * One stroke paint shared by every shape; its width is set in grid units, so it grows or
     * shrinks with the canvas scale in draw().
     */
    private final Paint paint;
    /**
     * Intrinsic width and height in pixels, worked out once from the display density when the
     * drawable is built.
     */
    private final int size;
    /**
     * Selects the shape branch in draw(); it is fixed at construction, so a different icon needs a
     * new instance.
     */
    private final int kind;

    NativeIcon(Context context, int kind, int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.kind = kind;
        // 22 dp is rounded to whole pixels; at density 2.75 that is 60.5, which Math.round turns
        // into 61.
        size = Math.round(22 * context.getResources().getDisplayMetrics().density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width of 1.7 is applied after the canvas is scaled, so at 61 px bounds the stroke is
        // about 1.7 × 61 / 24 ≈ 4.3 px.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // The translate and scale below would otherwise carry over to the caller's later drawing,
        // so the matrix is saved and then restored at the end.
        int state = canvas.save();
        Rect bounds = getBounds();
        canvas.translate(bounds.left, bounds.top);
        // One grid unit becomes bounds/24 pixels on each axis, for example 61/24 ≈ 2.54. Bounds
        // that are not square stretch the shape.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        if (kind == 0) {
            canvas.drawRoundRect(5, 3, 20, 21, 3, 3, paint);
            canvas.drawLine(8, 3, 8, 21, paint);
            canvas.drawLine(11, 8, 17, 8, paint);
            canvas.drawLine(11, 12, 17, 12, paint);
        } else if (kind == 1) {
            // Both loops step by 10 from 4 to 14, which gives four 6-unit squares with corners at
            // (4,4), (14,4), (4,14) and (14,14).
            for (int y = 4; y <= 14; y += 10) {
                for (int x = 4; x <= 14; x += 10) {
                    canvas.drawRoundRect(x, y, x + 6, y + 6, 1.4f, 1.4f, paint);
                }
            }
        } else if (kind == 2) {
            Path shield = new Path();
            shield.moveTo(12, 2);
            shield.lineTo(21, 6);
            shield.lineTo(20, 14);
            shield.quadTo(19, 19, 12, 22);
            shield.quadTo(5, 19, 4, 14);
            shield.lineTo(3, 6);
            shield.close();
            canvas.drawPath(shield, paint);
            canvas.drawLine(8, 12, 11, 15, paint);
            canvas.drawLine(11, 15, 16, 9, paint);
        } else if (kind == 3) {
            canvas.drawCircle(12, 8, 4, paint);
            // Arcs run clockwise from three o'clock, so 180 through 360 is the upper half of the
            // oval. Its top is at y=14 and its ends are at y=20, while the lower half lies outside
            // the grid and is not drawn.
            canvas.drawArc(4, 14, 20, 26, 180, 180, false, paint);
        } else if (kind == SYNC) {
            // A 270° sweep from 35° leaves a 90° gap on the right side, and the two lines at x=19
            // draw a corner-shaped arrowhead at that gap.
            canvas.drawArc(4, 4, 20, 20, 35, 270, false, paint);
            canvas.drawLine(19, 4, 19, 10, paint);
            canvas.drawLine(19, 10, 13, 10, paint);
        } else if (kind == TAG) {
            Path tag = new Path();
            tag.moveTo(3, 3);
            tag.lineTo(12, 3);
            tag.lineTo(22, 13);
            tag.lineTo(13, 22);
            tag.lineTo(3, 12);
            tag.close();
            canvas.drawPath(tag, paint);
            canvas.drawCircle(8, 8, 1.5f, paint);
        } else if (kind == FOLDER) {
            Path folder = new Path();
            folder.moveTo(3, 7);
            folder.lineTo(3, 19);
            folder.quadTo(3, 21, 5, 21);
            folder.lineTo(19, 21);
            folder.quadTo(21, 21, 21, 19);
            folder.lineTo(21, 8);
            folder.lineTo(11, 8);
            folder.lineTo(9, 4);
            folder.lineTo(5, 4);
            // The last curve ends back at the start point (3,7), so the outline looks closed
            // without a close() call.
            folder.quadTo(3, 4, 3, 7);
            canvas.drawPath(folder, paint);
        } else if (kind == HISTORY) {
            // The 315° sweep from 205° leaves a 45° gap at the upper left, where the lines through
            // (3,9) draw the arrowhead. The two lines from the centre are the clock hands.
            canvas.drawArc(3, 3, 21, 21, 205, 315, false, paint);
            canvas.drawLine(3, 3, 3, 9, paint);
            canvas.drawLine(3, 9, 9, 9, paint);
            canvas.drawLine(12, 7, 12, 12, paint);
            canvas.drawLine(12, 12, 16, 14, paint);
        } else if (kind == ATTACHMENT) {
            Path clip = new Path();
            clip.moveTo(9, 16);
            clip.lineTo(17, 8);
            clip.quadTo(20, 5, 17, 3);
            clip.quadTo(15, 1, 12, 4);
            clip.lineTo(4, 12);
            clip.quadTo(0, 16, 4, 20);
            clip.quadTo(8, 24, 12, 20);
            clip.lineTo(21, 11);
            // The path stays open, so the clip's two free ends are drawn as round caps.
            canvas.drawPath(clip, paint);
        } else if (kind == EDIT) {
            Path pencil = new Path();
            pencil.moveTo(4, 15);
            pencil.lineTo(15, 4);
            pencil.lineTo(20, 9);
            pencil.lineTo(9, 20);
            pencil.lineTo(3, 21);
            pencil.close();
            canvas.drawPath(pencil, paint);
            canvas.drawLine(13, 6, 18, 11, paint);
        } else if (kind == MORE) {
            canvas.drawCircle(5, 12, 1, paint);
            canvas.drawCircle(12, 12, 1, paint);
            canvas.drawCircle(19, 12, 1, paint);
        } else if (kind == LOGOUT) {
            canvas.drawLine(10, 3, 4, 3, paint);
            canvas.drawLine(4, 3, 4, 21, paint);
            canvas.drawLine(4, 21, 10, 21, paint);
            canvas.drawLine(9, 12, 21, 12, paint);
            canvas.drawLine(17, 8, 21, 12, paint);
            canvas.drawLine(21, 12, 17, 16, paint);
        } else if (kind == BOT) {
            canvas.drawRoundRect(4, 7, 20, 20, 3, 3, paint);
            canvas.drawLine(12, 7, 12, 3, paint);
            canvas.drawCircle(12, 2, 1, paint);
            canvas.drawCircle(8, 12, 1, paint);
            canvas.drawCircle(16, 12, 1, paint);
            canvas.drawLine(9, 16, 15, 16, paint);
            canvas.drawLine(1, 11, 1, 16, paint);
            canvas.drawLine(23, 11, 23, 16, paint);
        } else if (kind == LOCK) {
            canvas.drawRoundRect(4, 10, 20, 22, 3, 3, paint);
            canvas.drawArc(7, 1, 17, 17, 180, 180, false, paint);
            canvas.drawLine(7, 6, 7, 10, paint);
            canvas.drawLine(17, 6, 17, 10, paint);
            canvas.drawLine(12, 15, 12, 18, paint);
        } else if (kind == STAR) {
            Path star = new Path();
            // Ten points alternate between the outer tips (even i, radius 10) and the inner
            // notches (odd i, radius 4.5), 36° apart. They start at -90°, which is straight up
            // because canvas y grows downward: i=0 gives (12,2), and i=1 at -54° gives about
            // (14.65,8.36).
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float radius = i % 2 == 0 ? 10f : 4.5f;
                float x = 12 + (float) Math.cos(angle) * radius;
                float y = 12 + (float) Math.sin(angle) * radius;
                if (i == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            canvas.drawPath(star, paint);
        } else if (kind == TRASH) {
            canvas.drawLine(3, 6, 21, 6, paint);
            canvas.drawLine(8, 3, 16, 3, paint);
            Path bin = new Path();
            bin.moveTo(5, 6);
            bin.lineTo(6, 21);
            bin.lineTo(18, 21);
            bin.lineTo(19, 6);
            canvas.drawPath(bin, paint);
            canvas.drawLine(10, 10, 10, 17, paint);
            canvas.drawLine(14, 10, 14, 17, paint);
        } else if (kind == CALENDAR) {
            canvas.drawRoundRect(3, 5, 21, 22, 3, 3, paint);
            canvas.drawLine(7, 2, 7, 8, paint);
            canvas.drawLine(17, 2, 17, 8, paint);
            canvas.drawLine(3, 11, 21, 11, paint);
            canvas.drawCircle(8, 16, 1, paint);
            canvas.drawCircle(15, 16, 1, paint);
        } else if (kind == MEETING) {
            canvas.drawCircle(9, 7, 3, paint);
            canvas.drawArc(2, 12, 16, 25, 180, 180, false, paint);
            canvas.drawArc(14, 3, 21, 11, 250, 210, false, paint);
            canvas.drawArc(14, 12, 24, 24, 265, 95, false, paint);
        } else if (kind == TASK) {
            canvas.drawRoundRect(4, 3, 20, 22, 3, 3, paint);
            canvas.drawLine(8, 3, 16, 3, paint);
            canvas.drawLine(8, 13, 11, 16, paint);
            canvas.drawLine(11, 16, 17, 9, paint);
        } else if (kind == QR) {
            // Three finder squares sit at the top-left, top-right and bottom-left. Each is a
            // 6-unit outline with a 2-unit square inside, and the loose lines fill the
            // bottom-right.
            int[][] corners = {{3, 3}, {14, 3}, {3, 14}};
            for (int[] corner : corners) {
                canvas.drawRect(corner[0], corner[1], corner[0] + 6, corner[1] + 6, paint);
                canvas.drawRect(corner[0] + 2, corner[1] + 2, corner[0] + 4, corner[1] + 4, paint);
            }
            canvas.drawLine(14, 14, 20, 14, paint);
            canvas.drawLine(14, 14, 14, 20, paint);
            canvas.drawLine(18, 17, 21, 17, paint);
            canvas.drawLine(20, 18, 20, 21, paint);
        } else if (kind == MIC) {
            canvas.drawRoundRect(9, 2, 15, 15, 3, 3, paint);
            // A sweep from 0° to 180° runs through six o'clock, so the lower half of the oval
            // forms the cradle. It bottoms out at (12,19), where the stand line begins.
            canvas.drawArc(5, 6, 19, 19, 0, 180, false, paint);
            canvas.drawLine(12, 19, 12, 23, paint);
            canvas.drawLine(8, 23, 16, 23, paint);
        } else if (kind == PLUS) {
            canvas.drawLine(12, 4, 12, 20, paint);
            canvas.drawLine(4, 12, 20, 12, paint);
        } else if (kind == LEAF) {
            Path leaf = new Path();
            leaf.moveTo(5, 20);
            // Two cubic curves meet at the top-right tip (21,3), and the second one returns to the
            // start point (5,20), so together they form the leaf outline. The line drawn after
            // them is the stem and midrib.
            leaf.cubicTo(1, 8, 8, 2, 21, 3);
            leaf.cubicTo(22, 16, 14, 23, 5, 20);
            canvas.drawPath(leaf, paint);
            canvas.drawLine(4, 21, 17, 8, paint);
        } else if (kind == SPARKLE) {
            Path sparkle = new Path();
            sparkle.moveTo(12, 2);
            sparkle.lineTo(15, 9);
            sparkle.lineTo(22, 12);
            sparkle.lineTo(15, 15);
            sparkle.lineTo(12, 22);
            sparkle.lineTo(9, 15);
            sparkle.lineTo(2, 12);
            sparkle.lineTo(9, 9);
            sparkle.close();
            canvas.drawPath(sparkle, paint);
        } else if (kind == NETWORK) {
            canvas.drawRoundRect(8, 2, 16, 8, 1.5f, 1.5f, paint);
            canvas.drawLine(12, 8, 12, 14, paint);
            canvas.drawLine(4, 14, 20, 14, paint);
            canvas.drawLine(4, 14, 4, 17, paint);
            canvas.drawLine(20, 14, 20, 17, paint);
            canvas.drawRoundRect(1, 17, 7, 23, 1, 1, paint);
            canvas.drawRoundRect(17, 17, 23, 23, 1, 1, paint);
        } else {
            // This branch serves MENU (4) and every value with no branch of its own, including
            // negative or out-of-range kinds.
            canvas.drawLine(4, 6, 20, 6, paint);
            canvas.drawLine(4, 12, 20, 12, paint);
            canvas.drawLine(4, 18, 20, 18, paint);
        }
        canvas.restoreToCount(state);
    }

    @Override public int getIntrinsicHeight() { return size; }

    @Override public int getIntrinsicWidth() { return size; }

    /**
     * Stroked outlines leave most pixels transparent, so the drawable is reported as translucent
     * and never as opaque.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * Setting the paint's alpha replaces the alpha channel of the colour given to the constructor,
     * and invalidateSelf asks the host view to redraw with it.
     */
    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
