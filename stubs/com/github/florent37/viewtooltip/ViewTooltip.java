// Stand-in for ViewTooltip (com.github.florent37.viewtooltip.ViewTooltip, florent37/ViewTooltip):
// a coloured bubble with an arrow, holding a text, laid over the activity next to a target view.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ViewTooltip {

    public enum ALIGN { START, CENTER, END }

    public enum Position { LEFT, RIGHT, TOP, BOTTOM }

    public interface ListenerDisplay {
        void onDisplay(View view);
    }

    public interface ListenerHide {
        void onHide(View view);
    }

    private final View target;
    private final TooltipView tooltipView;
    private boolean autoHide;
    private long duration;
    private boolean clickToHide;
    private ListenerDisplay listenerDisplay;
    private ListenerHide listenerHide;

    private ViewTooltip(View target) {
        this.target = target;
        this.tooltipView = new TooltipView(target.getContext());
    }

    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    public ViewTooltip align(ALIGN align) {
        tooltipView.align = align;
        return this;
    }

    public ViewTooltip position(Position position) {
        tooltipView.position = position;
        tooltipView.updatePadding();
        return this;
    }

    public ViewTooltip text(String text) {
        tooltipView.textView.setText(text);
        return this;
    }

    public ViewTooltip textColor(int color) {
        tooltipView.textView.setTextColor(color);
        return this;
    }

    public ViewTooltip color(int color) {
        tooltipView.paint.setColor(color);
        tooltipView.invalidate();
        return this;
    }

    public ViewTooltip corner(int corner) {
        tooltipView.corner = corner;
        return this;
    }

    public ViewTooltip arrowWidth(int arrowWidth) {
        tooltipView.arrowWidth = arrowWidth;
        return this;
    }

    public ViewTooltip arrowHeight(int arrowHeight) {
        tooltipView.arrowHeight = arrowHeight;
        tooltipView.updatePadding();
        return this;
    }

    public ViewTooltip distanceWithView(int distance) {
        tooltipView.distance = distance;
        return this;
    }

    public ViewTooltip onDisplay(ListenerDisplay listener) {
        this.listenerDisplay = listener;
        return this;
    }

    public ViewTooltip onHide(ListenerHide listener) {
        this.listenerHide = listener;
        return this;
    }

    /** Adds the bubble to the activity's decor view, places it beside the target once measured, and arms the hiding. */
    public void show() {
        Activity activity = findActivity(target.getContext());
        if (activity == null) return;
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        tooltipView.setVisibility(View.INVISIBLE);
        decor.addView(tooltipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (clickToHide) {
            tooltipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }
        tooltipView.post(new Runnable() {
            @Override
            public void run() {
                place(decor);
                tooltipView.setVisibility(View.VISIBLE);
                if (listenerDisplay != null) listenerDisplay.onDisplay(tooltipView);
                if (autoHide) {
                    tooltipView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, duration);
                }
            }
        });
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) tooltipView.getParent();
        if (parent == null) return;
        parent.removeView(tooltipView);
        if (listenerHide != null) listenerHide.onHide(tooltipView);
    }

    private void place(ViewGroup decor) {
        Rect rect = new Rect();
        target.getGlobalVisibleRect(rect);
        int[] decorLocation = new int[2];
        decor.getLocationOnScreen(decorLocation);
        rect.offset(-decorLocation[0], -decorLocation[1]);
        int w = tooltipView.getWidth();
        int h = tooltipView.getHeight();
        int d = tooltipView.distance;
        float x;
        float y;
        switch (tooltipView.position) {
            case LEFT:
                x = rect.left - w - d;
                y = alignedStart(rect.top, rect.height(), h);
                break;
            case RIGHT:
                x = rect.right + d;
                y = alignedStart(rect.top, rect.height(), h);
                break;
            case BOTTOM:
                x = alignedStart(rect.left, rect.width(), w);
                y = rect.bottom + d;
                break;
            default:
                x = alignedStart(rect.left, rect.width(), w);
                y = rect.top - h - d;
                break;
        }
        tooltipView.setTranslationX(Math.max(0, Math.min(x, decor.getWidth() - w)));
        tooltipView.setTranslationY(Math.max(0, y));
    }

    private float alignedStart(int start, int length, int size) {
        switch (tooltipView.align) {
            case START:
                return start;
            case END:
                return start + length - size;
            default:
                return start + (length - size) / 2f;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The bubble: a rounded rectangle with an arrow on the side that faces the target, around a TextView. */
    static class TooltipView extends FrameLayout {
        final TextView textView;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ALIGN align = ALIGN.CENTER;
        Position position = Position.TOP;
        int corner = 30;
        int arrowWidth = 15;
        int arrowHeight = 15;
        int distance = 0;
        private final int pad;

        TooltipView(Context context) {
            super(context);
            setWillNotDraw(false);
            paint.setColor(0xFF1F7C82);
            paint.setStyle(Paint.Style.FILL);
            pad = (int) (10 * context.getResources().getDisplayMetrics().density);
            textView = new TextView(context);
            textView.setTextColor(0xFFFFFFFF);
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            updatePadding();
        }

        void updatePadding() {
            setPadding(pad + (position == Position.RIGHT ? arrowHeight : 0), pad + (position == Position.BOTTOM ? arrowHeight : 0),
                    pad + (position == Position.LEFT ? arrowHeight : 0), pad + (position == Position.TOP ? arrowHeight : 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            RectF bubble = new RectF(position == Position.RIGHT ? arrowHeight : 0, position == Position.BOTTOM ? arrowHeight : 0,
                    w - (position == Position.LEFT ? arrowHeight : 0), h - (position == Position.TOP ? arrowHeight : 0));
            canvas.drawRoundRect(bubble, corner, corner, paint);
            Path arrow = new Path();
            float cx = bubble.centerX();
            float cy = bubble.centerY();
            float half = arrowWidth / 2f;
            switch (position) {
                case TOP:
                    arrow.moveTo(cx - half, bubble.bottom);
                    arrow.lineTo(cx, h);
                    arrow.lineTo(cx + half, bubble.bottom);
                    break;
                case BOTTOM:
                    arrow.moveTo(cx - half, bubble.top);
                    arrow.lineTo(cx, 0);
                    arrow.lineTo(cx + half, bubble.top);
                    break;
                case LEFT:
                    arrow.moveTo(bubble.right, cy - half);
                    arrow.lineTo(w, cy);
                    arrow.lineTo(bubble.right, cy + half);
                    break;
                default:
                    arrow.moveTo(bubble.left, cy - half);
                    arrow.lineTo(0, cy);
                    arrow.lineTo(bubble.left, cy + half);
                    break;
            }
            arrow.close();
            canvas.drawPath(arrow, paint);
        }
    }
}
