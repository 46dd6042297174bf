package com.galnovex.bpm.core.entity;

import com.galnovex.bpm.core.org.Org;

/**
 * Stand-in for the BPM server's OrgEntity: an organisation record; pic is the id of the base organisation behind it.
 */
public class OrgEntity implements Org {

	private String id;
	private String code;
	private String name;
	private String parent;
	private String pic;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}
}
