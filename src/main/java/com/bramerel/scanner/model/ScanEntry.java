/*
 * Holds one scanned document's name, id, thumbnail string, page count and creation text as a
 * Serializable bean. Each string getter passes its field through StringUtils.trimToEmpty, so
 * callers read that form rather than the raw value set, and toString returns the name through the
 * same getter.
 */
package com.bramerel.scanner.model;

import com.bramerel.scanner.util.StringUtils;

import java.io.Serializable;

public class ScanEntry implements Serializable {
	private String name;
	private long id;
	private String thumbnail;
	private int pageCount;
	private String createdAt;

	public String getCreatedAt() {
		return StringUtils.trimToEmpty(createdAt);
	}

	public long getId() {
		return id;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getName() {
		return StringUtils.trimToEmpty(name);
	}

	public String getThumbnail() {
		return StringUtils.trimToEmpty(thumbnail);
	}

	/**
	 * Adds one with no upper bound, so a count already at Integer.MAX_VALUE wraps to a negative
	 * number.
	 */
	public void incrementPageCount() {
		pageCount++;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public String toString() {
		return getName();
	}
}
