package com.ralrovik.lvimpl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line wheel picker: it shows the selected item with its neighbours; a tap on the left
 * half steps back, a tap on the right half steps on, and the listener hears the new index.
 */
public class WheelView extends TextView {

    public interface OnWheelItemSelectedListener {
        void onWheelItemSelected(int index);
    }

    private final List<String> items = new ArrayList<>();
    private int selectedIndex;
    private OnWheelItemSelectedListener listener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        selectIndex(Math.min(selectedIndex, Math.max(0, items.size() - 1)));
    }

    /** Selects without telling the listener. */
    public void selectIndex(int index) {
        selectedIndex = index;
        StringBuilder text = new StringBuilder();
        for (int i = index - 1; i <= index + 1; i++) {
            String item = i >= 0 && i < items.size() ? items.get(i) : "";
            text.append(i == index ? "[" + item + "]" : item).append(i <= index ? "   " : "");
        }
        setText(text.toString().trim());
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || event.getAction() != MotionEvent.ACTION_UP || items.isEmpty())
            return isEnabled();
        int index = selectedIndex + (event.getX() < getWidth() / 2f ? -1 : 1);
        if (index >= 0 && index < items.size()) {
            selectIndex(index);
            if (listener != null)
                listener.onWheelItemSelected(index);
        }
        return true;
    }
}
