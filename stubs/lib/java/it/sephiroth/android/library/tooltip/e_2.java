// Stand-in for the tooltip library (it.sephiroth.android.library.tooltip, Tooltip), which no
// registry serves: only the members the app calls. It shows the text in a popup at the anchor
// view, closes it after the given time, and on a touch inside/outside as the close policy says.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class e_2 {

    /** Where the tooltip sits against its anchor. */
    public enum e_3 { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    /** Close policy: close on a touch inside / outside the tooltip; consume that touch. */
    public static class d_2 {
        boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public d_2 a(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public d_2 b(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    /** Builder. */
    public static class b_2 {
        View anchor;
        e_3 gravity = e_3.BOTTOM;
        d_2 policy = new d_2();
        long showMillis;
        long activateDelay;
        long showDelay;
        CharSequence text = "";
        int maxWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int styleId;

        public b_2 a(View anchor, e_3 gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        public b_2 a(d_2 policy, long showMillis) {
            this.policy = policy;
            this.showMillis = showMillis;
            return this;
        }

        public b_2 a(long activateDelay) {
            this.activateDelay = activateDelay;
            return this;
        }

        public b_2 b(long showDelay) {
            this.showDelay = showDelay;
            return this;
        }

        public b_2 a(String text) {
            this.text = text;
            return this;
        }

        public b_2 a(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** With arrow: the stand-in draws none. */
        public b_2 a(boolean arrow) {
            return this;
        }

        /** With overlay: the stand-in draws none. */
        public b_2 b(boolean overlay) {
            return this;
        }

        public b_2 b(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public b_2 a() {
            return this;
        }
    }

    private final b_2 builder;
    private final PopupWindow popup;

    private e_2(Context context, b_2 builder) {
        this.builder = builder;
        TextView text = new TextView(context, null, 0, builder.styleId);
        text.setText(builder.text);
        if (builder.maxWidth > 0) {
            text.setMaxWidth(builder.maxWidth);
        }
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(builder.policy.outsideClose);
        popup.setFocusable(builder.policy.outsideConsume);
        text.setOnTouchListener((v, event) -> {
            if (builder.policy.insideClose && System.currentTimeMillis() - shownAt >= builder.activateDelay) {
                popup.dismiss();
            }
            return builder.policy.insideConsume;
        });
    }

    private long shownAt;

    public static e_2 a(Context context, b_2 builder) {
        return new e_2(context, builder);
    }

    /** Shows the tooltip (after the show delay) and hides it after the close policy's time. */
    public void a() {
        final View anchor = builder.anchor;
        anchor.postDelayed(() -> {
            if (anchor.getWindowToken() == null) {
                return;
            }
            shownAt = System.currentTimeMillis();
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
            switch (builder.gravity) {
                case LEFT: popup.showAsDropDown(anchor, -w, -(anchor.getHeight() + h) / 2, Gravity.NO_GRAVITY); break;
                case RIGHT: popup.showAsDropDown(anchor, anchor.getWidth(), -(anchor.getHeight() + h) / 2, Gravity.NO_GRAVITY); break;
                case TOP: popup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, -(anchor.getHeight() + h), Gravity.NO_GRAVITY); break;
                case CENTER: popup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, -(anchor.getHeight() + h) / 2, Gravity.NO_GRAVITY); break;
                default: popup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, 0, Gravity.NO_GRAVITY);
            }
            if (builder.showMillis > 0) {
                anchor.postDelayed(popup::dismiss, builder.showMillis);
            }
        }, builder.showDelay);
    }
}
