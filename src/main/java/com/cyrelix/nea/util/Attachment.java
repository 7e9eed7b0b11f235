package com.cyrelix.nea.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Description of an uploaded file: the folder it belongs to (parent path such as
 * domain/schema/table/column), its name in that folder (object id or time), the version and what
 * the uploader sent (original file name, extension, size).
 */
@Getter
@Setter
public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Parent and name are set only by the constructor.
	 */
	@Setter(AccessLevel.NONE)
	private String parent;
	@Setter(AccessLevel.NONE)
	private String name;
	/**
	 * -1 means no version, and toString then leaves out "#version". Parent "d/s/t/c", name "12"
	 * and version 3 give "d/s/t/c/12#3".
	 */
	private int version = -1;
	private String origFileName;
	/** extension of the file, without the dot */
	private String extension;
	private long size;
	/**
	 * A plain HashMap, so it is not synchronized. Values must be serializable for the attachment
	 * to serialize.
	 */
	@Getter(AccessLevel.NONE)
	private final Map<String, Object> attributes = new HashMap<>();

	/**
	 * @param parent relative folder of the attachment
	 * @param name   object id (or time folder) of the attachment
	 */
	public Attachment(String parent, String name) {
		this.parent = parent;
		this.name = name;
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
