/*
 * Binds VideoPhotoModel items into carmera_video_item rows through a ViewHolder2 kept in the row
 * tag. Each thumbnail is loaded with the Universal Image Loader singleton from a URL that puts
 * VLCApplication.LastConnectIP, a fixed path and the name before a query string. LastConnectIP is
 * read at bind time, so a new host shows only in rows bound afterwards. Both share buttons are
 * tagged with the item's fields for their click handlers. The list belongs to the caller, and its
 * changes appear after notifyDataSetChanged.
 */
package com.wellarel.carmera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alririx.dzgz.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tordevia.vlc.VLCApplication;

import java.util.List;

/**
 * Lists video files. Each row's thumbnail URL is built from the item name alone, so the name must
 * be usable as a URL path segment.
 */
public class LockVideoAdapter extends BaseAdapter {
	private List<VideoPhotoModel> mdataList;
	private Context mContext;

	public LockVideoAdapter(Context context, List<VideoPhotoModel> mdataList) {
		super();
		this.mdataList = mdataList;
		this.mContext = context;

		// Must run before the first getView, because optionsVideo is read on every bind.
		initOption();
	}

	@Override
	public int getCount() {

		// A null list yields zero rows, so the list shows empty rather than throwing.
		return mdataList == null ? 0 : mdataList.size();
	}

	@Override
	public Object getItem(int position) {
		// With a null list getCount is 0, so the list view does not ask for items.
		return mdataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder2 viewHolder = null;

		// Rows are inflated only when nothing is recycled. The holder kept in the tag lets reused
		// rows skip the findViewById lookups.
		if (convertView == null) {
			// Inflated with a null parent, so layout params on the XML root are not applied.
			convertView = View.inflate(mContext, R.layout.carmera_video_item,
					null);
			viewHolder = new ViewHolder2();
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.size = (TextView) convertView.findViewById(R.id.size);
			viewHolder.share_to_wx = (TextView) convertView
					.findViewById(R.id.share_to_wx);
			viewHolder.share_to_community = (TextView) convertView
					.findViewById(R.id.share_to_community);

			convertView.setTag(viewHolder);
		} else {
			// The cast assumes that every recycled row came from this adapter and carries a
			// ViewHolder2 tag.
			viewHolder = (ViewHolder2) convertView.getTag();
		}
		// 获取VideoPhotoModel对象
		final VideoPhotoModel videoPhotoModel = mdataList.get(position);

		// 取视频名称
		String name = videoPhotoModel.getName();
		// 视频URL
		String url = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/" + name + "?custom=1&cmd=4001";

		// resetViewBeforeLoading clears a recycled row's previous thumbnail, so a stale image is
		// never shown while the new one loads.
		ImageLoader.getInstance().displayImage(url, viewHolder.imageView,
				optionsVideo);

		// A null size shows as empty text, because TextView treats null as "".
		viewHolder.name.setText(name);
		viewHolder.size.setText(videoPhotoModel.getSize());

		// 视频名字:视频大小:视频路径
		viewHolder.share_to_wx.setTag(name + ":" + videoPhotoModel.getSize()
				+ ":" + videoPhotoModel.getPath());
		// Both buttons carry "name:size:path". The click handlers split this on ':' and read the
		// path only when there are exactly three parts, so a ':' inside any field leaves path
		// null.
		viewHolder.share_to_community.setTag(name + ":"
				+ videoPhotoModel.getSize() + ":" + videoPhotoModel.getPath());

		// Listeners are re-set on every bind and read the tag at click time, so a recycled row
		// acts on its current item.
		viewHolder.share_to_wx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 名称:大小:路径
				String all = v.getTag().toString();
				// Prints the whole tag to System.out.
				System.out.println("all:" + all);
				// "a.mp4:1.50 MB:/sdcard/a.mp4" splits into three parts and gives path
				// "/sdcard/a.mp4". A camera file with path "" splits into only two parts, because
				// split drops trailing empty strings, so path stays null.
				String[] file = all.split(":");
				String fileName = file[0];
				String path = null;
				if (file.length != 0 && file.length == 3) {
					path = file[2];
				}
				
			}
		});

		// Parses the tag exactly as the first button does; both tags hold the same text.
		viewHolder.share_to_community.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String all = v.getTag().toString();
				System.out.println("all:" + all);
				String[] file = all.split(":");
				String fileName = file[0];
				String path = null;
				if (file.length != 0 && file.length == 3) {
					path = file[2];
				}
				
			}
		});
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	static class ViewHolder2 {
		ImageView imageView;
		TextView name;
		TextView size;
		TextView share_to_wx;
		TextView share_to_community;
	}

	// 视频的参数
	private DisplayImageOptions optionsVideo;
	// 图片的参数
	private DisplayImageOptions optionsPhoto;

	/**
	 * Both configs skip the memory cache, keep a disk cache and decode in RGB_565, which uses 2
	 * bytes per pixel instead of 4.
	 */
	private void initOption() {
		// Loading, empty-URL and failure all show the same video drawable, so a missing thumbnail
		// looks like one still loading. IN_SAMPLE_INT lets the decoder shrink an image by a
		// whole-number factor toward the view's size.
		optionsVideo = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_file_default_video)
				.showImageForEmptyUri(R.drawable.ic_file_default_video)
				.showImageOnFail(R.drawable.ic_file_default_video)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();

		// Same settings as optionsVideo except for the photo drawable.
		optionsPhoto = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_file_default_photo)
				.showImageForEmptyUri(R.drawable.ic_file_default_photo)
				.showImageOnFail(R.drawable.ic_file_default_photo)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();
	}
}
