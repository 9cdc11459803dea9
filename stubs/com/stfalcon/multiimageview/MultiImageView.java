// Stand-in for MultiImageView (com.stfalcon.multiimageview.MultiImageView, stfalcon-studio/MultiImageView):
// an ImageView that draws up to four added bitmaps side by side / in quarters, clipped to a circle or not.
package com.stfalcon.multiimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends AppCompatImageView {

    public enum Shape { CIRCLE, RECTANGLE, NONE }

    private static final int MAX_IMAGES = 4;

    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Shape shape = Shape.NONE;

    public MultiImageView(Context context) {
        super(context);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Adds one more picture; only the first four are drawn. */
    public void addImage(Bitmap bitmap) {
        bitmaps.add(bitmap);
        invalidate();
    }

    public void clear() {
        bitmaps.clear();
        invalidate();
    }

    public void setShape(Shape shape) {
        this.shape = shape;
        invalidate();
    }

    public Shape getShape() {
        return shape;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmaps.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        if (shape == Shape.CIRCLE) {
            Path clip = new Path();
            clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            canvas.clipPath(clip);
        } else if (shape == Shape.RECTANGLE) {
            Path clip = new Path();
            float r = Math.min(w, h) / 10f;
            clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        RectF[] cells = layout(Math.min(bitmaps.size(), MAX_IMAGES), w, h);
        for (int i = 0; i < cells.length; i++) drawCropped(canvas, bitmaps.get(i), cells[i]);
        canvas.restore();
    }

    /** Target cells: 1 whole; 2 halves; 3 a left half and two right quarters; 4 quarters. */
    private static RectF[] layout(int n, int w, int h) {
        float hw = w / 2f;
        float hh = h / 2f;
        switch (n) {
            case 1:
                return new RectF[]{new RectF(0, 0, w, h)};
            case 2:
                return new RectF[]{new RectF(0, 0, hw, h), new RectF(hw, 0, w, h)};
            case 3:
                return new RectF[]{new RectF(0, 0, hw, h), new RectF(hw, 0, w, hh), new RectF(hw, hh, w, h)};
            default:
                return new RectF[]{new RectF(0, 0, hw, hh), new RectF(hw, 0, w, hh), new RectF(0, hh, hw, h), new RectF(hw, hh, w, h)};
        }
    }

    /** Draws the centre of the bitmap that has the cell's aspect ratio into the cell. */
    private void drawCropped(Canvas canvas, Bitmap bitmap, RectF cell) {
        if (bitmap == null || bitmap.isRecycled()) return;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float cellRatio = cell.width() / cell.height();
        Rect src;
        if ((float) bw / bh > cellRatio) {
            int sw = Math.round(bh * cellRatio);
            src = new Rect((bw - sw) / 2, 0, (bw - sw) / 2 + sw, bh);
        } else {
            int sh = Math.round(bw / cellRatio);
            src = new Rect(0, (bh - sh) / 2, bw, (bh - sh) / 2 + sh);
        }
        canvas.drawBitmap(bitmap, src, cell, paint);
    }
}
