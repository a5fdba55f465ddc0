/*
 * Describes one page image by three path strings (filtered, cropped and original), the documentId
 * it is linked to, its own id, a sortIndex and creation text. Path getters go through
 * StringUtils.trimToEmpty, and each File getter wraps the matching getter's result, so the string
 * and File views always agree. resolvePath asks the disk on every call and returns the first
 * existing version in its order of preference.
 */
package com.bramerel.scanner.model;

import com.bramerel.scanner.util.StringUtils;

import java.io.File;
import java.io.Serializable;

public class ScanFile implements Serializable {
	private String filteredPath;
	private String croppedPath;
	private String originalPath;
	private String createdAt;
	private long documentId;
	private long id;
	/**
	 * A plain long order key; nothing in this class keeps it unique among the pages of a document.
	 */
	private long sortIndex;

	public String getCreatedAt() {
		return StringUtils.trimToEmpty(createdAt);
	}

	public File getCroppedFile() {
		return new File(getCroppedPath());
	}

	public String getCroppedPath() {
		return StringUtils.trimToEmpty(croppedPath);
	}

	public long getDocumentId() {
		return documentId;
	}

	// Prefers the filtered file, then the cropped copy, then the original path.
	public String resolvePath() {
		// File.exists is checked on each call, so the chosen path changes as soon as a filtered or
		// cropped copy is written or deleted.
		if (getFilteredFile().exists()) {
			return getFilteredPath();
		}
		if (getCroppedFile().exists()) {
			return getCroppedPath();
		}
		// Returned without an exists check, so callers can still receive a path to a missing file.
		return getOriginalPath();
	}

	public File getFilteredFile() {
		return new File(getFilteredPath());
	}

	public String getFilteredPath() {
		return StringUtils.trimToEmpty(filteredPath);
	}

	public long getId() {
		return id;
	}

	public File getOriginalFile() {
		return new File(getOriginalPath());
	}

	public String getOriginalPath() {
		return StringUtils.trimToEmpty(originalPath);
	}

	public long getSortIndex() {
		return sortIndex;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setCroppedPath(String croppedPath) {
		this.croppedPath = croppedPath;
	}

	public void setDocumentId(long documentId) {
		this.documentId = documentId;
	}

	public void setFilteredPath(String filteredPath) {
		this.filteredPath = filteredPath;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}

	public void setSortIndex(long sortIndex) {
		this.sortIndex = sortIndex;
	}
}
