/*
 * A ScrollView whose height is capped at 316dp: measurement always passes an AT_MOST spec of that
 * size, so shorter content shrinks the view and taller content scrolls inside it.
 */
package com.melveren.user.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.melveren.user.util.UnitUtil;

public class BuyAttrMaxHeightScrollView extends ScrollView {
    private Context mContext;

    public BuyAttrMaxHeightScrollView(Context context) {
        super(context);
        init(context);
    }

    public BuyAttrMaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BuyAttrMaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.mContext=context;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int height = UnitUtil.dp2px(mContext,316);
            // The parent's height spec is discarded, so the cap applies whatever room the parent
            // offers; if the conversion throws, the original spec is used.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
