/*
 * Adapts a list of camera files into rows that show a thumbnail, name, size and two share buttons.
 * Thumbnails are fetched over HTTP from the camera with Universal Image Loader. Names ending in
 * .MOV load from the movie folder and retry the RO subfolder if that fails; all others load from
 * the photo folder. The share buttons pack the row's name, size and path into their tag and post a
 * ClickShareEvent on the default EventBus, tagged with the adapter's type.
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordevia.vlc.VLCApplication;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MyAdapter extends BaseAdapter {
	private List<VideoPhotoModel> mdataList;
	private Context mContext;
	private DisplayImageOptions optionsVideo;
	private DisplayImageOptions optionsPhoto;
	/**
	 * Handed unchanged to every ClickShareEvent so receivers can tell which list the tap came
	 * from.
	 */
	private int type;

	public MyAdapter(Context mContext, List<VideoPhotoModel> mdataList, int type) {
		this.mdataList = mdataList;
		this.mContext = mContext;
		this.type = type;
		initOption();
	}

	@Override
	public int getCount() {
		// A null list shows as zero rows instead of failing.
		return (mdataList == null) ? 0 : mdataList.size();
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
	public View getView(final int position, View Covertview, ViewGroup parent) {
		final ViewHolder2 viewHolder;
		// A recycled row already carries its ViewHolder2 in the tag, so the child views are looked
		// up only when a row is first inflated.
		if (Covertview == null) {
			Covertview = View.inflate(mContext, R.layout.carmera_video_item,
					null);
			viewHolder = new ViewHolder2();
			viewHolder.imageView = (ImageView) Covertview
					.findViewById(R.id.imageView);
			viewHolder.name = (TextView) Covertview.findViewById(R.id.name);
			viewHolder.size = (TextView) Covertview.findViewById(R.id.size);
			viewHolder.share_to_wx = (TextView) Covertview
					.findViewById(R.id.share_to_wx);
			viewHolder.share_to_community = (TextView) Covertview
					.findViewById(R.id.share_to_community);
			Covertview.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder2) Covertview.getTag();
		}

		final VideoPhotoModel model = mdataList.get(position);

		final String name = model.getName();
		// True when the first ".MOV" ends the name. For "A.MOV", index 1 plus 4 equals length 5.
		// The check is case-sensitive, so "a.mov" does not match and loads as a photo.
		if (name.indexOf(".MOV") + 4 == name.length()) {
			String path = "http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/" + name
					+ "?custom=1&cmd=4001";
			final ViewHolder2 holder = viewHolder;
			ImageLoader.getInstance().displayImage(path, viewHolder.imageView,
					optionsVideo, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						// When the movie-folder thumbnail fails, one more try is made from the RO
						// subfolder with no listener, so a second failure just shows the default
						// video icon.
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// 普通目录加载失败时改从加锁目录加载
							ImageLoader.getInstance().displayImage(
									"http://" + VLCApplication.LastConnectIP + "/CARDV/MOVIE/RO/"
											+ name + "?custom=1&cmd=4001",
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
			String path = "http://" + VLCApplication.LastConnectIP + "/CARDV/PHOTO/" + name
					+ "?custom=1&cmd=4001";
			ImageLoader.getInstance().displayImage(path, viewHolder.imageView,
					optionsPhoto);
		}
		viewHolder.name.setText(name);
		viewHolder.size.setText(model.getSize());
		// The tag joins name, size and path with ':', and the click handlers split it apart again.
		viewHolder.share_to_wx
				.setTag(name + ":" + model.getSize() + ":" + model.getPath());
		viewHolder.share_to_community
				.setTag(name + ":" + model.getSize() + ":" + model.getPath());

		viewHolder.share_to_wx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String all = v.getTag().toString();
				System.out.println("all:" + all);
				String[] array = all.split(":");
				String name = array[0];
				String path = "";
				// The path is kept only when the tag splits into exactly three parts, as in
				// "A.MOV:12.5 MB:/x". A ':' inside any field changes the count and leaves the path
				// empty.
				if (array.length != 0 && array.length == 3) {
					path = array[2];
				}
				// The second argument is 0 for share_to_wx and 1 for share_to_community.
				EventBus.getDefault().post(
						new ClickShareEvent(type, 0, name, path, array[1]));

			}
		});
		viewHolder.share_to_community.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String all = v.getTag().toString();
				System.out.println("all:" + all);
				String[] array = all.split(":");
				String name = array[0];
				String path = "";
				if (array.length != 0 && array.length == 3) {
					path = array[2];
				}
				EventBus.getDefault().post(
						new ClickShareEvent(type, 1, name, path, array[1]));

			}
		});

		return Covertview;
	}

	static class ViewHolder2 {
		TextView name, size, share_to_wx, share_to_community;
		ImageView imageView;
	}

	private void initOption() {
		// The two option sets differ only in their placeholder icon. Both skip the memory cache,
		// cache on disk and honour EXIF orientation. Both also downsample by an integer factor,
		// decode as RGB_565 at two bytes per pixel, and clear the view before loading so a
		// recycled row never shows a stale image.
		optionsVideo = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_file_default_video)
				.showImageForEmptyUri(R.drawable.ic_file_default_video)
				.showImageOnFail(R.drawable.ic_file_default_video)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.build();
		optionsPhoto = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_file_default_photo)
				.showImageForEmptyUri(R.drawable.ic_file_default_photo)
				.showImageOnFail(R.drawable.ic_file_default_photo)
				.cacheInMemory(false).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.build();
	}
}
