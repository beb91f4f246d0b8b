/*
 * Shows an about screen whose view is inflated once and cached in root, so later onCreateView
 * calls only detach it from its previous parent and return it. initView fills the version label,
 * then initListener routes taps on the three rows to onClick. For the introduce and contact rows,
 * onClick opens TextActivity with an article_id and a title extra. The version row reaches the
 * default branch and does nothing.
 */
package com.melveren.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melveren.user.R;
import com.melveren.user.TextActivity;
import com.melveren.user.version.UpdateAppUtil;

public class AboutFragment extends BaseFragment implements View.OnClickListener{

    private View root;
    private RelativeLayout rlIntroduce, rlContactUs, rlVersion;
    private TextView tvVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null){
            root = inflater.inflate(R.layout.fragment_about,container,false);
            initView(root);
            initListener();
        }else{
            // A view can have only one parent, and adding one that is still attached throws
            // IllegalStateException. The cached root is therefore removed from the container it
            // last sat in before it is returned again.
            ViewGroup p = (ViewGroup) root.getParent();
            if (p != null){
                p.removeView(root);
            }
        }
        return root;
    }

    private void initView(View root){
        rlIntroduce = (RelativeLayout) root.findViewById(R.id.about_rlIntroduce);
        rlContactUs = (RelativeLayout) root.findViewById(R.id.about_rlContactUs);
        rlVersion = (RelativeLayout) root.findViewById(R.id.about_rlVersion);
        tvVersion = (TextView) root.findViewById(R.id.about_tvVersion);

        // Puts "v" in front of the installed version name. For example, a version name of 1.2.0 is
        // shown as v1.2.0.
        tvVersion.setText("v" + UpdateAppUtil.getAppLocalVersionName(getActivity()));
    }

    private void initListener(){
        rlIntroduce.setOnClickListener(this);
        rlContactUs.setOnClickListener(this);
        rlVersion.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()){
            case R.id.about_rlIntroduce:
                // TextActivity receives both article_id and the title as string extras, so the two
                // rows differ only in those values, "1" here and "2" below.
                intent.setClass(getContext(), TextActivity.class).putExtra("article_id", "1").putExtra("title", "平台简介");
                startActivity(intent);
                break;
            case R.id.about_rlContactUs:
                intent.setClass(getContext(), TextActivity.class).putExtra("article_id", "2").putExtra("title", "联系我们");
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
