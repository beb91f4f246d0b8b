/*
 * Shows one page of a flat category list in a paged grid. Each instance covers page mIndex, of at
 * most mPargerSize cells. Positions are offset by mIndex * mPargerSize to reach the shared list,
 * and each cell shows cat_name plus the icon from pic.
 */
package com.zaldario.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.user.R;
import com.melveren.user.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class HomeGridViewAdpter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> lists;

    // 格子对应的页面
    private int mIndex;

    // 每个页面最多显示的GridView的格子数
    private int mPargerSize;

    public HomeGridViewAdpter(Context context, List<Map<String, Object>> lists, int mIndex, int mPargerSize) {

        this.context = context;
        this.lists = lists;
        this.mIndex = mIndex;
        this.mPargerSize = mPargerSize;
    }

    @Override
    public int getCount() {
        // With 10 items and a page size of 8, page 0 has 10 > 8, so it gets 8 cells. Page 1 has 10
        // > 16 false, so it gets 10 - 8 = 2 cells.
        return lists.size() > (mIndex + 1) * mPargerSize ? mPargerSize : (lists.size() - mIndex
                * mPargerSize);
    }

    @Override
    public Object getItem(int position) {
        // Converts a page-local position into an index in the shared list.
        return lists.get(position + mIndex * mPargerSize);
    }

    @Override
    public long getItemId(int position) {
        return (position + mIndex * mPargerSize);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_home_nav_item, null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.homeNav_tvName);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.homeNav_imgIcon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // This is the same absolute index that getItem computes.
        int index = position + mIndex * mPargerSize;
        if(viewHolder!=null && lists.get(index)!=null) {
            if(viewHolder.tvName!=null) {
                viewHolder.tvName.setText(lists.get(index).get("cat_name").toString());
            }
        }

        // The icon loads only when pic is present. Otherwise a recycled cell keeps the image it
        // showed before.
        if(lists.get(index).containsKey("pic")) {
            Picasso.with(context).load(ImageUtil.initUrl(lists.get(index).get("pic").toString()))
                    .fit()
                    .centerCrop()
                    .config(Bitmap.Config.RGB_565)
                    .placeholder(R.drawable.app_default_user)
                    .into(viewHolder.imgIcon);
        }
        return convertView;
    }

    private class ViewHolder {
        private TextView tvName;
        private ImageView imgIcon;
    }
}
