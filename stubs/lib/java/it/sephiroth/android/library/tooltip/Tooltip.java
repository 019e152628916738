// Stand-in for the tooltip library (it.sephiroth.android.library.tooltip, Tooltip), which no
// registry serves: only the members the app calls. It shows the text in a popup at the anchor
// view, closes it after the given time, and on a touch inside/outside as the close policy says.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builder only collects settings. make wraps the text in a PopupWindow around a TextView and maps
 * the close policy onto the popup's outside-touch and focus flags. show then waits the show delay
 * on the anchor, measures the text, and offsets the popup from the anchor by gravity. It also
 * posts a dismiss after the close policy's time when that time is positive.
 */
public final class Tooltip {

    /** Where the tooltip sits against its anchor. */
    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    /** Close policy: close on a touch inside / outside the tooltip; consume that touch. */
    public static class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    /** Builder. */
    public static class Builder {
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy policy = new ClosePolicy();
        long showMillis;
        long activateDelay;
        long showDelay;
        CharSequence text = "";
        int maxWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int styleId;

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long showMillis) {
            this.policy = policy;
            this.showMillis = showMillis;
            return this;
        }

        public Builder activateDelay(long activateDelay) {
            this.activateDelay = activateDelay;
            return this;
        }

        public Builder showDelay(long showDelay) {
            this.showDelay = showDelay;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** With arrow: the stand-in draws none. */
        public Builder withArrow(boolean arrow) {
            return this;
        }

        /** With overlay: the stand-in draws none. */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private final Builder builder;
    private final PopupWindow popup;

    private Tooltip(Context context, Builder builder) {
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

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder);
    }

    /** Shows the tooltip (after the show delay) and hides it after the close policy's time. */
    public void show() {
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
                case LEFT: popup.showAsDropDown(anchor, -w, -(anchor.getHeight() + h) / 2, android.view.Gravity.NO_GRAVITY); break;
                case RIGHT: popup.showAsDropDown(anchor, anchor.getWidth(), -(anchor.getHeight() + h) / 2, android.view.Gravity.NO_GRAVITY); break;
                case TOP: popup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, -(anchor.getHeight() + h), android.view.Gravity.NO_GRAVITY); break;
                case CENTER: popup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, -(anchor.getHeight() + h) / 2, android.view.Gravity.NO_GRAVITY); break;
                default: popup.showAsDropDown(anchor, (anchor.getWidth() - w) / 2, 0, android.view.Gravity.NO_GRAVITY);
            }
            if (builder.showMillis > 0) {
                anchor.postDelayed(popup::dismiss, builder.showMillis);
            }
        }, builder.showDelay);
    }
}
