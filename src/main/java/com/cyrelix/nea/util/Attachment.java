package com.cyrelix.nea.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Description of an uploaded file: the folder it belongs to (parent path such as
 * domain/schema/table/column), its name in that folder (object id or time), the version and what
 * the uploader sent (original file name, extension, size).
 */
public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String parent;
	private String name;
	private int version = -1;
	private String origFileName;
	private String extension;
	private long size;
	private final Map<String, Object> attributes = new HashMap<>();

	/**
	 * @param parent relative folder of the attachment
	 * @param name   object id (or time folder) of the attachment
	 */
	public Attachment(String parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public String getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getOrigFileName() {
		return origFileName;
	}

	public void setOrigFileName(String origFileName) {
		this.origFileName = origFileName;
	}

	/**
	 * @return extension of the file, without the dot
	 */
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return parent + "/" + name + (version >= 0 ? "#" + version : "");
	}
}
