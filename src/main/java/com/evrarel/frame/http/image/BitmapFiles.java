package com.evrarel.frame.http.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrarel.frame.util.KeyboardUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapFiles {

	public static final String cacheDir = KeyboardUtils.cacheDir;

	/**
	 * 根据文件获取图片
	 */
	public static final Bitmap decodeFile(File file){
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis);
		}
		catch (Exception e){}
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		return bitmap;
	}

	/**
	 * 保存图片
	 */
	public static final void saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat compressFormat) throws IOException{
		FileOutputStream out1 = null;
		try{
			if (!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			out1 = new FileOutputStream(file.getAbsolutePath());
			// JPEG is written at quality 80. Other formats use 100.
			if(compressFormat == Bitmap.CompressFormat.JPEG){
				bitmap.compress(compressFormat, 80, out1);
			}
			else{
				bitmap.compress(compressFormat, 100, out1);
			}

		}catch (FileNotFoundException e1) {
			throw e1;
		}
		if (out1 != null) {
			try {
				out1.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				out1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
