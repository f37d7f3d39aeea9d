/*
 * Static fields hold the file locations, so the calling activity can find the photo or the crop
 * once its onActivityResult runs. The caller starts the crop with the Uri of the picked or taken
 * image.
 */
package com.wellarel.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.wellarel.core.AppConfig;

import java.io.File;

/**
 * Takes a picture (1001), picks one from the gallery (1002) and crops one (1003) for a post. The
 * crop is written to HEAD_PATH, which the post screen shows and sends.
 */
public class SystemTools {
	public static String HEAD_PATH;
	public static Uri imageUri;

	public static void takePicture(Activity activity, String name) {
		// The camera writes the full picture to this file, named name plus .jpg. With EXTRA_OUTPUT
		// set, the result intent carries no image, so imageUri is how the caller finds it.
		imageUri = Uri.fromFile(new File(AppConfig.appImagePath, name + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		activity.startActivityForResult(intent, 1001);
	}

	public static void getImageUrlFromPhone(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, 1002);
	}

	public static void cropImageUri(Activity activity, Uri uri, int outputX, int outputY) {
		// The path is joined by plain concatenation, so appImagePath must end with a path
		// separator; every crop overwrites the same head.jpg.
		HEAD_PATH = AppConfig.appImagePath + "head.jpg";
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(HEAD_PATH)));
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", "JPEG");
		activity.startActivityForResult(intent, 1003);
	}
}
