/*
 * Feeds a ViewPager from a fixed list of ready-made views. A page's view is added to the container
 * when shown and removed when destroyed. A null list gives zero pages.
 */
package com.melveren.user.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MyViewPagerAdapter extends PagerAdapter {
    private List<View> viewList;
    @Override
    public int getCount() {
        return viewList != null ? viewList.size() : 0;
    }

    public MyViewPagerAdapter(List<View> list) {
        viewList = list;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        // The view itself is returned as the page key, which isViewFromObject then compares by
        // identity.
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
