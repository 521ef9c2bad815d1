/*
 * Streams the body into a ".tmp" file next to the target path, then deletes any old target and
 * renames the temp file into place. The target path itself is the result. Missing parent
 * directories are created first.
 */
package com.talvalia.lib.net.callback;

import com.talvalia.lib.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 把服务器返回的内容下载到setFilePath给定的文件，完成后以该路径回调onCallback。
 * 下载时先写入"路径.tmp"，写完再改名，所以目标文件存在即表示已完整下载。
 */
public abstract class PathCallback extends AbstractCallback<String> {

	private String filePath;

	/**
	 * 设置下载保存的文件路径
	 * 
	 * @return this，便于链式调用
	 */
	public PathCallback setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	@Override
	public String parseResponse(InputStream in) throws AppException {
		if (filePath == null) {
			throw new AppException("PathCallback未设置filePath");
		}
		File target = new File(filePath);
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		File temp = new File(filePath + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			// Set to null after a clean close, so the finally block neither closes it again nor
			// deletes the written temp file.
			out = null;
			// The old file is removed first so the rename has a free target; a failed rename
			// becomes an AppException.
			if (target.exists()) {
				target.delete();
			}
			if (!temp.renameTo(target)) {
				throw new AppException("保存文件失败: " + filePath);
			}
			return filePath;
		} catch (IOException e) {
			temp.delete();
			throw new AppException("下载文件失败: " + e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				temp.delete();
			}
		}
	}
}
