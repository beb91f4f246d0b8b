/*
 * Shows the about screen: it inflates its layout once, shows the installed version name with a "v"
 * prefix, and sends taps on the introduction and contact rows to TextActivity. The inflated root
 * is kept in a field, so a later onCreateView hands back the same view tree after detaching it
 * from any old container.
 */
package com.zaldario.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldario.user.R;
import com.zaldario.user.TextActivity;
import com.melveren.user.version.UpdateAppUtil;

public class AboutFragment extends BaseFragment implements View.OnClickListener {
    private View root;
    private RelativeLayout rlIntroduce, rlContactUs, rlVersion;
    private TextView tvVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and its listeners are set only on the first call; later calls reuse
        // the same tree and keep its state.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_about, container, false);
            initView(root);
            initListener();
        } else {
            // Adding a view that already has a parent throws, so the cached root is removed from
            // its previous container before it is returned.
            ViewGroup viewGroup = (ViewGroup) root.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(root);
            }
        }

        return root;
    }

    private void initView(View v) {
        //各个组件
        rlIntroduce = (RelativeLayout) v.findViewById(R.id.about_rlIntroduce);
        rlContactUs = (RelativeLayout) v.findViewById(R.id.about_rlContactUs);
        rlVersion = (RelativeLayout) v.findViewById(R.id.about_rlVersion);
        tvVersion = (TextView) v.findViewById(R.id.about_tvVersion);

        // onCreateView runs after the fragment is attached, so getActivity() gives a usable
        // context for reading the local version name here.
        tvVersion.setText("v" + UpdateAppUtil.getAppLocalVersionName(getActivity()));

    }

    //初始化事件监听
    private void initListener() {
        rlIntroduce.setOnClickListener(this);
        rlContactUs.setOnClickListener(this);
        rlVersion.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // Both text rows open the same activity and differ only in the title extra; TextActivity
        // receives an article_id and a title.
        switch (v.getId()) {
            case R.id.about_rlIntroduce:
                intent.putExtra("article_id", "1").putExtra("title", "平台简介");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
            case R.id.about_rlContactUs:
                intent.putExtra("article_id", "1").putExtra("title", "联系我们");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
            case R.id.about_rlVersion:
                break;
        }
    }
}
