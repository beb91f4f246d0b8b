// Stand-in for the pickers library's SinglePicker: a dialog listing the items; tapping one picks it.
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.addapp.pickers.listeners.OnItemPickListener;

import java.util.List;

public class SinglePicker<T> {
    private final Activity activity;
    private final List<T> items;
    private int textSize = 16;
    private int selectedIndex;
    private int selectedTextColor;
    private int unSelectedTextColor;
    private OnItemPickListener<T> listener;

    public SinglePicker(Activity activity, List<T> items) {
        this.activity = activity;
        this.items = items;
    }

    // Wheel look only; a list has no loop, divider line, wheel mode or item width.
    public void setCanLoop(boolean canLoop) {
    }

    public void setLineVisible(boolean lineVisible) {
    }

    public void setWheelModeEnable(boolean wheelModeEnable) {
    }

    public void setItemWidth(int itemWidth) {
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * The index only picks which row gets the selected colour, and the list is not scrolled to it,
     * whereas the library's wheel starts on that item; both colours stay 0 until set, which draws
     * fully transparent text, where the library has visible defaults.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSelectedTextColor(int color) {
        this.selectedTextColor = color;
    }

    public void setUnSelectedTextColor(int color) {
        this.unSelectedTextColor = color;
    }

    public void setOnItemPickListener(OnItemPickListener<T> listener) {
        this.listener = listener;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<T>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(textSize);
                view.setTextColor(position == selectedIndex ? selectedTextColor : unSelectedTextColor);
                return view;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemPicked(position, items.get(position));
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(list);
        dialog.show();
    }
}
