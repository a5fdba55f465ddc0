package com.bramerel.scanner.model;

import com.bramerel.scanner.util.StringUtils;

import java.io.Serializable;

/**
 * String getters pass stored values through StringUtils.trimToEmpty on read; setters store them as
 * given.
 */
public class ScanEntry implements Serializable {
	private String path;
	private long timestamp;
	private String title;
	private int pageCount;
	private String name;

	public String getName() {
		return StringUtils.trimToEmpty(name);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getPath() {
		return StringUtils.trimToEmpty(path);
	}

	public String getTitle() {
		return StringUtils.trimToEmpty(title);
	}

	/**
	 * No upper bound: past Integer.MAX_VALUE the int count wraps to a negative value.
	 */
	public void incrementPageCount() {
		pageCount++;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return getPath();
	}
}
