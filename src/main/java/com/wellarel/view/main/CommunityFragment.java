/*
 * Shows the community feed: a title bar whose right button opens a capture menu, one shared
 * XListView, and three radio tabs that each fill that list by building a new loader object. On
 * creation the first tab is checked and communityXiangce is built, while later taps on that tab
 * build communitychomeXiangCe instead. Each tab branch sets all three check states itself, and
 * only the rb_fujin branch adds a header and passes the root view to its loader. The capture menu
 * starts the camera and pickers through getActivity(), so their results reach
 * DazaMainActivity.onActivityResult, not this fragment.
 */
package com.wellarel.view.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.wellarel.social.communityXiangce;
import com.wellarel.social.communitychomeFuJin;
import com.wellarel.social.communitychomeNew;
import com.wellarel.social.communitychomeXiangCe;
import com.wellarel.utils.SystemTools;
import com.view.xlistview.XListView;

/**
 * Community page with three tabs (rb_xiangce, rb_fujin, rb_zuixin) that share one XListView. Each
 * tap builds a new loader object bound to that list. Only the rb_fujin tab keeps an extra header,
 * fujinHeader, on the list.
 */
public class CommunityFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach, which the framework calls before onCreateView; used only to inflate
     * fujinHeader.
     */
    private Activity mContext;
    /**
     * The root view is kept so onClick can hide iv_no_shuju and hand it to communitychomeFuJin;
     * fujinHeader keeps the exact header instance that removeHeaderView must be given later.
     */
    private View view, fujinHeader;
    private XListView listView;
    private RadioButton rb_xiangce, rb_fujin, rb_zuixin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_community_page, null);
        // Hides ImageView04 and sets the title, then turns right_img into a camera icon whose
        // parent right_layout opens showChoiceDialog.
        view.findViewById(R.id.ImageView04).setVisibility(View.GONE);
        TextView titletext = (TextView) view.findViewById(R.id.maintitle);
        titletext.setText(getResources().getString(R.string.community));  
        view.findViewById(R.id.right_img).setBackgroundResource(R.drawable.camera1);  
        view.findViewById(R.id.right_layout).setOnClickListener(this);
        listView = (XListView) view.findViewById(R.id.list_view);
        rb_xiangce = (RadioButton) view.findViewById(R.id.rb_xiangce);
        rb_xiangce.setOnClickListener(this);
        rb_fujin = (RadioButton) view.findViewById(R.id.rb_fujin);
        rb_fujin.setOnClickListener(this);
        rb_zuixin = (RadioButton) view.findViewById(R.id.rb_zuixin);
        rb_zuixin.setOnClickListener(this);
        rb_xiangce.setChecked(true);
        if (rb_xiangce.isChecked()) {
            new communityXiangce(getActivity(), listView);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.right_layout:

            showChoiceDialog();
            break;
        case R.id.rb_xiangce:
            // The rb_xiangce and rb_zuixin branches set the list visible; the rb_fujin branch does
            // not touch its visibility.
            listView.setVisibility(View.VISIBLE);
            // Every branch sets all three check states itself, so adding a tab means clearing it
            // in each existing branch too.
            rb_xiangce.setChecked(true);
            rb_fujin.setChecked(false);
            rb_zuixin.setChecked(false);
            // the nearby tab's "no posts" tip does not belong to this tab
            view.findViewById(R.id.iv_no_shuju).setVisibility(View.GONE);
            // A count of 2 means fujinHeader sits on top of the list's single own header. Removing it
            // returns the list to one header before another tab loads.
            if (listView.getHeaderViewsCount() == 2) {
                listView.removeHeaderView(fujinHeader);
            }
            // A new loader object is built on every tap, even on the tab already shown, and no
            // reference to it is kept here.
            new communitychomeXiangCe(getActivity(), listView);
            break;
        case R.id.rb_fujin:
            rb_xiangce.setChecked(false);
            rb_fujin.setChecked(true);
            rb_zuixin.setChecked(false);
            // Same test as a count of 1. fujinHeader is inflated and added only when absent, so repeated
            // taps on this tab never stack headers.
            if ("1".equals(listView.getHeaderViewsCount() + "")) {
                fujinHeader = View.inflate(mContext, R.layout.fujin_header, null);
                listView.addHeaderView(fujinHeader);
            }
            
            

            // Unlike the other loaders this one also gets the root view, and it is built after the
            // header is in place.
            new communitychomeFuJin(getActivity(),listView,view);
            break;
        case R.id.rb_zuixin:
            listView.setVisibility(View.VISIBLE);
            rb_xiangce.setChecked(false);
            rb_fujin.setChecked(false);
            rb_zuixin.setChecked(true);
            view.findViewById(R.id.iv_no_shuju).setVisibility(View.GONE);
            // Same cleanup as the rb_xiangce branch: with fujinHeader on top the count is 2, and
            // removing it leaves 1, so a later rb_fujin tap inflates and adds a fresh header.
            if (listView.getHeaderViewsCount() == 2) {
                listView.removeHeaderView(fujinHeader);
            }
            new communitychomeNew(getActivity(), listView);
            break;

        }
    }

    /**
     * Request codes for pickers started through the host activity, so results arrive in
     * DazaMainActivity.onActivityResult.
     */
    protected final static int SMALL_VIDEO = 22;
    /**
     * Both values are case labels in DazaMainActivity.onActivityResult beside
     * MainFragment.BLE_CODE and 1001 to 1003, so each must stay distinct from those or that switch
     * will not compile.
     */
    protected final static int REC_VIDEO = 1;

    /**
     * Builds a fresh dialog on each call; every action row dismisses it and starts one capture
     * route, and the cancel row only dismisses it.
     */
    private void showChoiceDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(
                R.layout.view_dialog4, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setContentView(dialogView);
        RelativeLayout pic = (RelativeLayout) dialogView
                .findViewById(R.id.rl_pic);
        RelativeLayout camera = (RelativeLayout) dialogView
                .findViewById(R.id.rl_video);

        RelativeLayout rl_small_video = (RelativeLayout) dialogView
                .findViewById(R.id.rl_small_video);

        RelativeLayout rl_rec_video = (RelativeLayout) dialogView
                .findViewById(R.id.rl_rec_video);

        RelativeLayout cancel = (RelativeLayout) dialogView
                .findViewById(R.id.rl_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        rl_small_video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // The activity's SMALL_VIDEO case reads the picked video's file path and opens
                // PostVideoActivity with it.
                getActivity().startActivityForResult(intent, SMALL_VIDEO);
                dialog.dismiss();

            }
        });

        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SystemTools.takePicture(getActivity(), "photo");

                dialog.dismiss();

            }
        });
        pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

                SystemTools.getImageUrlFromPhone(getActivity());
            }
        });

        rl_rec_video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // An EXTRA_VIDEO_QUALITY of 1 asks the camera app for high quality; 0 would ask
                // for low.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 值从0/1，默认0
                // The activity's REC_VIDEO case looks up the recorded video's file path from the
                // returned Uri and opens PostVideoActivity with it.
                getActivity().startActivityForResult(intent, REC_VIDEO);

            }
        });
        dialog.show();

    }

    
}
