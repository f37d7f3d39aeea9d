/*
 * Shows the signed-in user's message list and lets the user delete every message after confirming.
 * If no user info is present, it starts the login screen and finishes the host activity, yet still
 * inflates and returns its view. The list is rebuilt in onResume, which also creates the TMessage
 * instance that the delete button and the dialog depend on.
 */
package com.wellarel.view.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alririx.dzgz.R;
import com.wellarel.bll.TMessage;
import com.wellarel.core.Global;
import com.wellarel.view.LoginActivity;

public class MessageFragment extends Fragment implements
		android.view.View.OnClickListener {
	private View view;
	/**
	 * Container that TMessage fills with the message list on each load.
	 */
	private LinearLayout scrollLayout;
	private TMessage bll;
	private ListView messageLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When global_UserInfo is null, the login screen is started and the activity finished.
		// Execution still continues below and returns a view.
		if(Global.global_UserInfo==null){
			Intent intent = new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
		}
		view = inflater.inflate(R.layout.view_communityhome, null);
		view.findViewById(R.id.ImageView04).setVisibility(View.GONE);
		view.findViewById(R.id.right_img).setBackgroundResource(R.drawable.delete_msg);
		view.findViewById(R.id.right_layout).setOnClickListener(this);
		TextView titletext = (TextView) view.findViewById(R.id.maintitle);
		titletext.setText(getResources().getString(R.string.message));
		scrollLayout = (LinearLayout) view
				.findViewById(R.id.communityscrollcontent);
		return view;
	}

	/**
	 * A new TMessage is created on every resume, so returning to this screen always reloads the
	 * stored messages.
	 */
	@Override
	public void onResume() {
		super.onResume();
		bll = new TMessage();
		messageLayout = bll.LoadMessageList(getActivity(), scrollLayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_layout:
			// bll is assigned in onResume, so this tap relies on resume having run. With zero
			// items a toast is shown instead of the dialog.
			if(bll.getItemCount()==0){
				Toast.makeText(getActivity(), R.string.no_msg, Toast.LENGTH_SHORT).show();
				break;
			}
			showDeleteDialog();
			break;

		default:
			break;
		}

	}

	private void showDeleteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// This local view shadows the field and holds only the dialog layout.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_msg, null);
		final AlertDialog dialog = builder.create();
		// The custom view is set with zero spacing on all four sides.
		dialog.setView(view, 0, 0, 0, 0);
		Button bt_ok = (Button) view.findViewById(R.id.btn_queding);
		Button bt_cancel = (Button) view.findViewById(R.id.btn_quxiao);
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// All messages are deleted and then the list is reloaded into the same container.
				// Unlike onResume, the returned ListView is not kept here.
				bll.deleteAll();
				bll.LoadMessageList(getActivity(), scrollLayout);
			}
		});
		bt_cancel.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
