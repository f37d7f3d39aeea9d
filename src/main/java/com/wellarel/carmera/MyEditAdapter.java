/*
 * Binds a list of VideoPhotoEditModel entries to list rows. Each row shows a thumbnail fetched
 * over HTTP from the device at VLCApplication.LastConnectIP, along with a name, a size, selection
 * marks, download progress and a cancel button. getView reuses rows through ViewHolder2 and resets
 * every per-row view on each bind, so recycled rows carry no stale state. The constructor builds
 * both image option sets before any row is bound. The caller's click listener is shared by all
 * rows and gets the row position from the clicked view's tag.
 */
package com.wellarel.carmera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordevia.vlc.VLCApplication;

import java.util.List;

public class MyEditAdapter extends BaseAdapter {
	private List<VideoPhotoEditModel> mdataList;
	private Context mContext;
	// 点击监听器
	private View.OnClickListener listener;
	// 那个页面
	private int type = 0;

	public MyEditAdapter(Context context, List<VideoPhotoEditModel> mdataList,
			View.OnClickListener listener, int type) {
		super();
		this.mdataList = mdataList;
		this.mContext = context;
		this.listener = listener;
		this.type = type;

		// The options must exist before the first getView call, which passes them to ImageLoader.
		initOption();
	}

	@Override
	public int getCount() {

		// A null list counts as empty, so the list view never asks getItem or getView for a row.
		return mdataList == null ? 0 : mdataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mdataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder2 viewHolder = null;

		// A new row is inflated and its child views are looked up once; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.carmera_video_edit_item, null);
			viewHolder = new ViewHolder2();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.size = (TextView) convertView.findViewById(R.id.size);

			viewHolder.unselect = (ImageView) convertView
					.findViewById(R.id.unselect);
			viewHolder.select = (ImageView) convertView.findViewById(R.id.select);
			viewHolder.progress = (TextView) convertView
					.findViewById(R.id.progress);
			viewHolder.select_layout = (RelativeLayout) convertView
					.findViewById(R.id.select_layout);
			viewHolder.btn_cancel_download = (Button) convertView
					.findViewById(R.id.btn_cancel_download);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder2) convertView.getTag();
		}

		// 获取VideoPhotoModel对象
		final VideoPhotoEditModel videoPhotoModel = mdataList.get(position);
		{
			// 如果删除了,隐藏布局
			if (videoPhotoModel.isDelete()) {
				// 设置布局的高和宽
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 1));
				// Deleted entries stay in the list and in getCount, so positions do not shift; the
				// row is collapsed to 1 pixel and hidden instead.
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
				// Both settings are applied again here because a recycled row may have been
				// collapsed while showing a deleted entry.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}

			// The tag is rewritten on each bind because the recycled view may have served another
			// position; the shared listener reads it to find the entry.
			viewHolder.select_layout.setTag(position);
			viewHolder.select_layout.setOnClickListener(listener);

			viewHolder.btn_cancel_download.setTag(position);
			viewHolder.btn_cancel_download.setOnClickListener(listener);

			// 处理选择
			if (videoPhotoModel.isSelect()) {
				viewHolder.select.setVisibility(View.VISIBLE);
				viewHolder.unselect.setVisibility(View.GONE);
			} else {
				viewHolder.select.setVisibility(View.GONE);
				viewHolder.unselect.setVisibility(View.VISIBLE);
			}

			if (videoPhotoModel.isDownload()) {
				viewHolder.btn_cancel_download.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the button's space, so the row layout does not
				// move when downloading starts or stops.
				viewHolder.btn_cancel_download.setVisibility(View.INVISIBLE);
			}

			if (videoPhotoModel.isProgressVisable()) {
				viewHolder.progress.setVisibility(View.VISIBLE);
				// For example, a progress of 45 shows as 45%.
				viewHolder.progress.setText(videoPhotoModel.getProgress() + "%");
			} else {
				viewHolder.progress.setVisibility(View.GONE);
			}

			// 取视频名称
			final String name = videoPhotoModel.getName();
			
			// 视频URL
			String url = "";
			
			boolean isVideo = false;
			// A name counts as video when .MOV ends it. For FILE.MOV the index is 4, and 4 + 4
			// equals the length 8. For FILE.JPG the index is -1, giving 3, so it takes the photo
			// path. The match is case-sensitive, so names ending in .mov are treated as photos.
			int index = name.indexOf(".MOV");
			int length = index + 4;
			
			// 判断后缀,,是.MOV的就是视频,其他都是图片
			if (length == name.length()) {
				isVideo = true;
			} else {
				isVideo = false;
			}
			
			// 视频
			if (isVideo) {
				// With type 2 the first request already uses the RO folder, so the failure
				// fallback below requests the same address again.
				if (type == 2) {
					url = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/" + name
							+ "?custom=1&cmd=4001";
				} else {
					url = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/" + name
							+ "?custom=1&cmd=4001";
				}
				// A final copy lets the anonymous listener reach the holder after getView returns.
				final ViewHolder2 holder = viewHolder;
				ImageLoader.getInstance().displayImage(url,
						viewHolder.imageView, optionsVideo,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// 加载失败时改用只读目录下的缩略图
								String url2 = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/" + name
										+ "?custom=1&cmd=4001";
								// The retry passes no listener, so a second failure simply leaves
								// the fail placeholder from optionsVideo.
								ImageLoader.getInstance().displayImage(url2,
										holder.imageView, optionsVideo);

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}

						});
				

			} else {
				// 图片
				url = "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/" + name
						+ "?custom=1&cmd=4001";
				// Photos get no fallback request; on failure the photo placeholder stays.
				ImageLoader.getInstance().displayImage(url,
						viewHolder.imageView, optionsPhoto);
			}

			viewHolder.name.setText(name);
			viewHolder.size.setText(videoPhotoModel.getSize());
		}
		return convertView;
	}

	/**
	 * Holds a row's child views so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder2 {
		ImageView imageView;
		TextView name;
		TextView size;
		ImageView unselect;
		ImageView select;
		RelativeLayout select_layout;
		TextView progress;
		Button btn_cancel_download;
	}

	// 视频的参数
	private DisplayImageOptions optionsVideo;
	// 图片的参数
	private DisplayImageOptions optionsPhoto;

	/**
	 * Unlike LockVideoAdapter, these configs also cache in memory.
	 */
	private void initOption() {
		// The two option sets differ only in their placeholder drawables. RGB_565 uses two bytes
		// per pixel, and resetViewBeforeLoading clears a recycled row's old thumbnail before the
		// new one arrives.
		optionsVideo = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_file_default_video)
				.showImageForEmptyUri(R.drawable.ic_file_default_video)
				.showImageOnFail(R.drawable.ic_file_default_video)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();

		optionsPhoto = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_file_default_photo)
				.showImageForEmptyUri(R.drawable.ic_file_default_photo)
				.showImageOnFail(R.drawable.ic_file_default_photo)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();
	}
}
