package com.bramerel.scanner.model;

import com.bramerel.scanner.util.StringUtils;

import java.io.File;
import java.io.Serializable;

/**
 * Path getters normalise through StringUtils.trimToEmpty on each read; setters store raw values.
 */
public class ScanFile implements Serializable {
	private String filePath;
	private String cachePath;
	private String originalPath;
	private String displayName;
	private long size;
	private long lastModified;
	private long createdTime;

	public String getDisplayName() {
		return StringUtils.trimToEmpty(displayName);
	}

	/**
	 * A new File is built on every call, and nothing checks that it exists.
	 */
	public File getCacheFile() {
		return new File(getCachePath());
	}

	public String getCachePath() {
		return StringUtils.trimToEmpty(cachePath);
	}

	public long getSize() {
		return size;
	}

	// Prefers the main file, then the cached copy, then the original path.
	public String resolvePath() {
		// Each branch checks the file system. The original path is returned without an existence
		// check, so the result may name a missing file.
		if (getFile().exists()) {
			return getFilePath();
		}
		if (getCacheFile().exists()) {
			return getCachePath();
		}
		return getOriginalPath();
	}

	public File getFile() {
		return new File(getFilePath());
	}

	public String getFilePath() {
		return StringUtils.trimToEmpty(filePath);
	}

	public long getLastModified() {
		return lastModified;
	}

	public File getOriginalFile() {
		return new File(getOriginalPath());
	}

	public String getOriginalPath() {
		return StringUtils.trimToEmpty(originalPath);
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setDisplayName(String str) {
		displayName = str;
	}

	public void setCachePath(String str) {
		cachePath = str;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setFilePath(String str) {
		filePath = str;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setOriginalPath(String str) {
		originalPath = str;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
}
