/*
 * Pages through a list of ready-made views. A page is added to the container when the pager asks
 * for it and removed when the pager drops it, and the view itself serves as the page key.
 */
package com.zaldario.user.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MyViewPagerAdapter extends PagerAdapter {

	private List<View> viewList;

	@Override
	public int getCount() {
		// A null list gives zero pages.
		if(viewList!=null) {
			return viewList.size();
		}
		return 0;
	}

	public MyViewPagerAdapter(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Returning the view as the key lets isViewFromObject match by identity. Each view must
		// have no parent when it is added.
		container.addView(viewList.get(position));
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
