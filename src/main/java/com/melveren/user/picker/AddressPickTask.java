/*
 * Loads the province, city and county tree from the asset city.json off the main thread. Back on
 * the main thread it either shows an AddressPicker, configured from this task's fields, or reports
 * failure through the callback. The hide flags and the callback are read in onPostExecute, so they
 * must be set before execute.
 */
package com.melveren.user.picker;

import android.app.Activity;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;
import cn.addapp.pickers.listeners.OnLinkageListener;
import cn.addapp.pickers.picker.AddressPicker;

/**
 * 后台读取省市区数据（assets/city.json），再弹出地址选择器；execute的参数为默认选中的省、市、区名称。
 */
public class AddressPickTask extends AsyncTask<String, Void, ArrayList<Province>> {
    private Activity activity;
    private Callback callback;
    private String selectedProvince = "", selectedCity = "", selectedCounty = "";
    private boolean hideProvince = false;
    private boolean hideCounty = false;

    public AddressPickTask(Activity activity) {
        this.activity = activity;
    }

    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<Province> doInBackground(String... params) {
        if (params != null) {
            // Intentional fall-through: three params set county, city and province, two set city
            // and province, and one sets only the province. Zero or more than three leave all
            // three as empty strings.
            switch (params.length) {
                case 3:
                    selectedCounty = params[2];
                case 2:
                    selectedCity = params[1];
                case 1:
                    selectedProvince = params[0];
                    break;
            }
        }
        ArrayList<Province> data = new ArrayList<>();
        try {
            // The whole asset is copied into memory in 4 KB reads, then decoded as UTF-8 and
            // handed to fastjson as one string.
            InputStream in = activity.getAssets().open("city.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            data.addAll(JSON.parseArray(out.toString("UTF-8"), Province.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPostExecute(ArrayList<Province> result) {
        // An empty list, whether from a failed load or an empty array, shows no picker and calls
        // onAddressInitFailed instead.
        if (result.size() > 0) {
            AddressPicker picker = new AddressPicker(activity, result);
            picker.setHideProvince(hideProvince);
            picker.setHideCounty(hideCounty);
            picker.setSelectedItem(selectedProvince, selectedCity, selectedCounty);
            picker.setOnLinkageListener(callback);
            picker.show();
        } else {
            callback.onAddressInitFailed();
        }
    }

    /**
     * The callback is installed as the picker's OnLinkageListener, so picks arrive through it,
     * while onAddressInitFailed is called only by this task.
     */
    public interface Callback extends OnLinkageListener {

        void onAddressInitFailed();

        void onAddressPicked(Province province, City city, County county);
    }
}
