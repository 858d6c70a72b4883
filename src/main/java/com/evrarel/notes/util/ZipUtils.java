/*
 * Packs files into zip archives and unpacks them, using java.util.zip for plain archives and zip4j
 * for archives that may be password-protected. unzip and zip stream each entry through 1 MiB
 * buffers. extractFiles and compress hand the work to zip4j, with resolveZipPath and
 * ensureParentDir choosing and preparing the archive path.
 */
package com.evrarel.notes.util;

import android.text.TextUtils;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * 功能:把zip文件解压到指定的文件夹
	 *
	 * @param zipSrcFile 压缩包文件
	 * @param outPathString 解压到的路径
	 */
	public static void unzip(File zipSrcFile, String outPathString) throws IOException {
		OutputStream outStream = null;
		ZipFile zipFile = null;
		try {
			File outPathDir = new File(outPathString);
			if (!outPathDir.exists()) {
				outPathDir.mkdirs();
			}
			InputStream inputStream;
			zipFile = new ZipFile(zipSrcFile);
			for (Enumeration<? extends ZipEntry> enumeration = zipFile.entries(); enumeration.hasMoreElements();) {
				ZipEntry zipEntry = enumeration.nextElement();
				inputStream = zipFile.getInputStream(zipEntry);
				// Entry names are joined onto the output path, so the entry a/b.txt lands at
				// out/a/b.txt. A name such as ../x resolves outside out and is dropped by the
				// check below.
				String outFileStr = outPathString + File.separator + zipEntry.getName();
				File unzipFile = new File(outFileStr);

				// 跳过指向解压目录之外的条目
				if (!unzipFile.getCanonicalPath().startsWith(outPathDir.getCanonicalPath() + File.separator)) {
					inputStream.close();
					continue;
				}

				if (zipEntry.isDirectory()) {
					unzipFile.mkdirs();
					inputStream.close();
					continue;
				}

				// Parent folders are created here for archives that list a file before its folder,
				// or that have no folder entries at all.
				if (!unzipFile.exists()) {
					File fileDir = unzipFile.getParentFile();
					if (!fileDir.exists())
						fileDir.mkdirs();
					unzipFile.createNewFile();
				}

				// FileOutputStream truncates, so an existing file of the same name is overwritten.
				outStream = new FileOutputStream(unzipFile);
				byte buf[] = new byte[1048576];
				int len;
				while ((len = inputStream.read(buf)) > 0) {
					outStream.write(buf, 0, len);
				}
				inputStream.close();
				outStream.close();
			}

		} catch (IOException e) {
			throw e;
		} finally {
			// Closing the zip file closes the entry streams it gave out as well.
			if (outStream != null) {
				outStream.close();
			}
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

	/**
	 * 将sourceFileList中的文件打包成zip文件zipFile。
	 *
	 * @param sourceFileList
	 *            需要压缩的文件列表
	 * @param zipFile
	 *            压缩文件
	 */
	public static void zip(Collection<File> sourceFileList, File zipFile) throws IOException {
		// Each item of sourceFileList becomes a top-level entry. Closing in finally also writes
		// the archive's central directory for the entries added so far.
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1024 * 1024));
		try {
			for (File file : sourceFileList) {
				addToZip(file, zos, "");
			}
		} finally {
			zos.close();
		}
	}

	/**
	 * A file becomes an entry named by its path under parentPath. A folder is walked recursively
	 * and adds no entry of its own, so an empty folder leaves nothing in the archive. For example,
	 * folder a holding b.txt gives the entry a/b.txt on Android, where File.separator is a slash.
	 */
	private static void addToZip(File file, ZipOutputStream zos, String parentPath) throws IOException {
		String path = parentPath + (parentPath.trim().length() == 0 ? "" : File.separator) + file.getName();

		if (!file.isDirectory()) {
			byte[] buf = new byte[1024 * 1024];
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 1024 * 1024);
			try {
				zos.putNextEntry(new ZipEntry(path));

				int len;
				while ((len = bis.read(buf)) != -1) {
					zos.write(buf, 0, len);
				}
			} finally {
				bis.close();
			}
			zos.flush();
			zos.closeEntry();
		} else {
			for (File f : file.listFiles()) {
				addToZip(f, zos, path);
			}
		}
	}

	/**
	 * A path ending in the separator is itself the folder. Otherwise the part before the last
	 * separator is, so /sdcard/out/x.zip creates /sdcard/out.
	 */
	private static void ensureParentDir(String path) {
		File dir;
		if (path.endsWith(File.separator)) {
			dir = new File(path);
		} else {
			dir = new File(path.substring(0, path.lastIndexOf(File.separator)));
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Extracts the whole archive with zip4j, reading entry names as GBK, and returns the files it
	 * wrote, leaving out directory headers. The password is applied only when the archive is
	 * encrypted.
	 */
	public static File[] extractFiles(File zipSrcPath, String descPath, String password)
			throws ZipException, CloneNotSupportedException {
		net.lingala.zip4j.core.ZipFile zFile = new net.lingala.zip4j.core.ZipFile(zipSrcPath);
		zFile.setFileNameCharset("GBK");
		if (!zFile.isValidZipFile()) {
			throw new ZipException("压缩文件不合法,可能被损坏.");
		}
		File desFolder = new File(descPath);
		if (desFolder.isDirectory() && !desFolder.exists()) {
			desFolder.mkdir();
		}
		if (zFile.isEncrypted()) {
			zFile.setPassword(password.toCharArray());
		}
		zFile.extractAll(descPath);

		@SuppressWarnings("unchecked")
		List<FileHeader> fileHeaderList = zFile.getFileHeaders();
		List<File> unzipedFiles = new ArrayList<>();
		for (FileHeader fileHeader : fileHeaderList) {
			if (!fileHeader.isDirectory()) {
				// Returned files are built from header names under descPath rather than by listing
				// the folder.
				unzipedFiles.add(new File(desFolder, fileHeader.getFileName()));
			}
		}
		File[] result = new File[unzipedFiles.size()];
		unzipedFiles.toArray(result);
		return result;
	}

	/**
	 * Zips src into dest, or next to src when dest is empty, and returns the archive path, or null
	 * when zip4j fails. A non-empty password turns on standard zip encryption. For a folder,
	 * containSrcDir false puts its children at the archive root, while true keeps the folder
	 * itself as the top entry.
	 */
	public static String compress(String src, String dest, boolean containSrcDir, String password)
			throws CloneNotSupportedException {
		File srcFile = new File(src);

		String zipPath = resolveZipPath(srcFile, dest);

		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

		if (!TextUtils.isEmpty(password)) {
			zipParameters.setEncryptFiles(true);
			zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			zipParameters.setPassword(password.toCharArray());
		}

		try {
			net.lingala.zip4j.core.ZipFile zFile = new net.lingala.zip4j.core.ZipFile(zipPath);
			if (srcFile.isDirectory()) {
				if (!containSrcDir) {
					File[] files = srcFile.listFiles();
					ArrayList<File> filesToAdd = new ArrayList<>();
					for (File file : files) {
						filesToAdd.add(file);
					}
					zFile.addFiles(filesToAdd, zipParameters);
				} else {
					zFile.addFolder(srcFile, zipParameters);
				}
			} else {
				zFile.addFile(srcFile, zipParameters);
			}

		} catch (ZipException zipException) {
			zipException.printStackTrace();
			zipPath = null;
		}

		return zipPath;
	}

	/**
	 * With an empty dest, /data/a.txt gives /data/a.zip and folder /data/notes gives
	 * /data/notes.zip. A dest ending in the separator gets the source name plus .zip, so /out/
	 * with a.txt gives /out/a.zip. Any other dest is used as given, after its folder is created.
	 */
	private static String resolveZipPath(File file, String path) {
		if (TextUtils.isEmpty(path)) {
			if (file.isDirectory()) {
				path = file.getParent() + File.separator + file.getName() + ".zip";
			} else {
				String name = file.getName();
				// Only the last extension is stripped, so a.tar.gz becomes a.tar, and a name with
				// no dot is kept whole.
				String fileName = name.lastIndexOf(".") < 0 ? name : name.substring(0, name.lastIndexOf("."));
				path = file.getParent() + File.separator + fileName + ".zip";
			}
		} else {
			ensureParentDir(path);
			if (path.endsWith(File.separator)) {
				String zipName;
				if (file.isDirectory() == true) {
					zipName = file.getName();
				} else {
					String name = file.getName();
					zipName = name.lastIndexOf(".") < 0 ? name : name.substring(0, name.lastIndexOf("."));
				}
				path += (zipName + ".zip");
			}
		}

		return path;
	}
}
