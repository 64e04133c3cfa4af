/*
 * School descriptor with id, name, school type, area id and open type. Some fields have only
 * setters and others only getters, so schoolType and areaId cannot be read back through methods.
 */
package cn.soldalix.groups.logic.transport.data;

public class SchoolInfo {
	
	private Long id;
	private String name;
	private String schoolType;
	private Long areaId;
	/**
	 * Read-only through getOpenType; no setter exists, so only reflection such as deserialization
	 * fills it.
	 */
	private String openType;

	public Long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSchoolType(String schoolType) {
		this.schoolType = schoolType;
	}

	public String getName() {
		return name;
	}

	public String getOpenType() {
		return openType;
	}

	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}
}
