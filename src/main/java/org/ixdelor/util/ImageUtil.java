package org.ixdelor.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.ixdelor.App;

public class ImageUtil {
	
	public static final int MAX_IMAGE_SIZE = 1024;
	
	private static final String TAG = "ImageUtil";

	public static Bitmap getThumbnail(String imagePath, int size) {
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath), size, size);
	}
	
	public static byte[] reduceBitmapToArray(String path) throws Exception{
		byte[] bytes =reduceBitmapToArray(processExif(path));
		Log.d(TAG, "La imagen reducida tiene tamaño: " + bytes.length);
		return bytes;
	}
	
	public static byte[] reduceBitmapToArray(Bitmap bm_ini) throws Exception{
		Bitmap bm;
		if (bm_ini.getWidth() > ImageUtil.MAX_IMAGE_SIZE || bm_ini.getHeight() > ImageUtil.MAX_IMAGE_SIZE){
			int original_width = bm_ini.getWidth() ;
			int original_height =  bm_ini.getHeight();
			int bound_width = ImageUtil.MAX_IMAGE_SIZE;
			int bound_height = ImageUtil.MAX_IMAGE_SIZE;
			int new_width = original_width ;
		    int new_height = original_height;

		    // first check if we need to scale width
		    if (original_width > bound_width) {
		        //scale width to fit
		        new_width = bound_width;
		        //scale height to maintain aspect ratio
		        new_height = (new_width * original_height) / original_width;
		    }  

		    // then check if we need to scale even with the new height
		    if (new_height > bound_height) {
		        //scale height to fit instead
		        new_height = bound_height;
		        //scale width to maintain aspect ratio
		        new_width = (new_height * original_width) / original_height;
		    }
			bm = Bitmap.createScaledBitmap(bm_ini, new_width, new_height, true);
			bm_ini.recycle();
		}else{
			bm = bm_ini;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 70, out);
		bm.recycle();
		return out.toByteArray();
	}
	
	public static Bitmap getScaledBitmapByWidth(String path, int width){
		Bitmap ini = BitmapFactory.decodeFile(path);
		Bitmap res = Bitmap.createScaledBitmap(ini, width, calculateHeightByWidth(ini.getWidth(), ini.getHeight(), width), false);
		if (res != ini) ini.recycle();
		return res;
	}
	
	private static int calculateHeightByWidth(int original_width, int original_height, int new_width){
		    //scale height to maintain aspect ratio
		   return  (new_width * original_height) / original_width;
	}
	
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > reqHeight || width > reqWidth) {

		        // Calculate ratios of height and width to requested height and width
		        final int halfHeight = height / 2;
		        final int halfWidth = width / 2;

		        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
		        // height and width larger than the requested height and width.
		        while ((halfHeight / inSampleSize) > reqHeight
		                && (halfWidth / inSampleSize) > reqWidth) {
		            inSampleSize *= 2;
		        }
		    }

		    return inSampleSize;
	}

	public static Bitmap processExif(String path){
		return processExif(BitmapFactory.decodeFile(path), path);
	}
	
	public static Bitmap processExif(Bitmap bm_ini, String path){
		return ExifUtil.rotateBitmap(path, bm_ini);
	}

	// Reads the orientation column from the content provider; -1 when no provider answers or not
	// exactly one row
	public static int getExifRotation(File imgFile){
		String[] projection = {"orientation"};
		Cursor cursor = App.getContext().getContentResolver().query(Uri.parse(imgFile.getAbsolutePath()), projection, null, null, null);

		if(cursor == null || cursor.getCount() != 1)
		{
			if(cursor != null) cursor.close();
			return -1;
		}

		cursor.moveToFirst();

		int rotation = cursor.getInt(0);
		cursor.close();
		return rotation;
	}

}
