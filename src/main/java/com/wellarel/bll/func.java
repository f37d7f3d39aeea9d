/*
 * File helpers for the folder AppConfig.appImagePath. They save a Bitmap as a PNG there, create a
 * folder when it is missing, and show the signed-in user's profile picture from that folder in an
 * ImageView. When the picture is the default, empty, or no user is set, the ImageView gets
 * R.drawable.default2 instead.
 */
package com.wellarel.bll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.alririx.dzgz.R;
import com.wellarel.core.AppConfig;
import com.wellarel.core.Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class func {
	//保存bitmap文件
	public void saveBitmap(String picName,Bitmap bm)
	{	
		// hasDir creates the folder when missing and returns true. Any failure to create it only
		// shows up as the FileNotFoundException below.
		if (hasDir(AppConfig.appImagePath)) //应用文件夹存在，直接保存
		{
			File f=new File(AppConfig.appImagePath,picName);
			if (f.exists())
			{
				// The existing file is deleted first, so the new image fully replaces it.
				f.delete();
			}
			
			try {
				FileOutputStream out=new FileOutputStream(f);
				// PNG is lossless, so Android ignores the quality value of 90.
				bm.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();						
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	

	//判断本地是否存在该路径,没有的话新建
	public boolean hasDir(String Dir)
	{
		boolean flag=true;
		File destDir= new File(Dir);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		return flag;
	}
	

	/**
	 * 绑定头像
	 * @param Context context
	 * @param ImageView iv_file             
	 */
	public void setProfile(Context context,ImageView iv_file)
	{
		if (iv_file != null) {
			if (Global.global_UserInfo != null) {
				if (!Global.global_UserInfo.profile.equals("default.png")
						&& !Global.global_UserInfo.profile.equals("")) // 加载头像
				{
					// 创建文件夹
					File destDir = new File(AppConfig.appImagePath);
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					// 文件路径
					String fpathString = AppConfig.appImagePath
							+ Global.global_UserInfo.profile;
					File file = new File(fpathString);
					// If the file is absent, the ImageView is left unchanged and does not get the
					// default drawable.
					if (file.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(fpathString);
						iv_file.setImageBitmap(bitmap);
					}
				} else							
					iv_file.setImageDrawable(context.getResources().getDrawable(R.drawable.default2));
			} else
				iv_file.setImageDrawable(context.getResources().getDrawable(R.drawable.default2));		
		}
	}
	
	
	
}
