/*
 * Reads bitmaps from files and writes them back compressed, creating missing parent directories.
 */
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
		// Returns null when the file cannot be opened or its content is not a decodable image; the
		// stream is closed either way.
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
		FileOutputStream out = null;
		try{
			// The file must have a parent path, otherwise getParentFile returns null here.
			if (!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
			out = new FileOutputStream(file.getAbsolutePath());
			// JPEG is written at quality 80 and other formats at 100; lossless PNG ignores the
			// quality value.
			if(compressFormat == Bitmap.CompressFormat.JPEG){
				bitmap.compress(compressFormat, 80, out);
			}
			else{
				bitmap.compress(compressFormat, 100, out);
			}

		}catch (FileNotFoundException e) {
			// Open failures and other IOExceptions propagate to the caller.
			throw e;
		}
		if (out != null) {
			try {
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
