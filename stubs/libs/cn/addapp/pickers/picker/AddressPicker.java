// Stand-in for the pickers library's AddressPicker: a dialog with linked province / city / county lists.
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.addapp.pickers.entity.Area;
import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;
import cn.addapp.pickers.listeners.OnLinkageListener;

import java.util.ArrayList;
import java.util.List;

public class AddressPicker {
    private final Activity activity;
    private final ArrayList<Province> provinces;
    private boolean hideProvince;
    private boolean hideCounty;
    private int province, city, county;
    private OnLinkageListener listener;
    private final ListView[] lists = new ListView[3];

    public AddressPicker(Activity activity, ArrayList<Province> provinces) {
        this.activity = activity;
        this.provinces = provinces;
    }

    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setSelectedItem(String provinceName, String cityName, String countyName) {
        province = indexOf(provinces, provinceName);
        city = indexOf(cities(), cityName);
        county = counties() == null ? 0 : indexOf(counties(), countyName);
    }

    public void setOnLinkageListener(OnLinkageListener listener) {
        this.listener = listener;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Only a 确定 button is added, whereas the library's picker also has a cancel button in its
        // top bar; closing this dialog any other way, such as with back, dismisses it without
        // calling the listener.
        TextView ok = new TextView(activity);
        ok.setText("确定");
        ok.setPadding(30, 30, 30, 30);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddressPicked(provinces.get(province), cities().get(city),
                            hideCounty ? null : counties().get(county));
                }
                dialog.dismiss();
            }
        });
        root.addView(ok);
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            final int level = i;
            lists[i] = new ListView(activity);
            lists[i].setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (level == 0) {
                        province = position;
                        city = 0;
                        county = 0;
                    } else if (level == 1) {
                        city = position;
                        county = 0;
                    } else {
                        county = position;
                    }
                    refresh();
                }
            });
            row.addView(lists[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        lists[0].setVisibility(hideProvince ? View.GONE : View.VISIBLE);
        lists[2].setVisibility(hideCounty ? View.GONE : View.VISIBLE);
        root.addView(row);
        refresh();
        dialog.setContentView(root);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void refresh() {
        fill(lists[0], provinces, province);
        fill(lists[1], cities(), city);
        if (!hideCounty) {
            fill(lists[2], counties(), county);
        }
    }

    private void fill(ListView list, List<? extends Area> areas, int selected) {
        List<String> names = new ArrayList<>();
        for (Area area : areas) {
            names.add(area.getAreaName());
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, names));
        list.setItemChecked(selected, true);
        list.setSelection(selected);
    }

    private List<City> cities() {
        return provinces.get(province).getCities();
    }

    private List<County> counties() {
        return cities().get(city).getCounties();
    }

    private static int indexOf(List<? extends Area> areas, String name) {
        for (int i = 0; i < areas.size(); i++) {
            if (areas.get(i).getAreaName().equals(name)) {
                return i;
            }
        }
        return 0;
    }
}
