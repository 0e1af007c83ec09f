/*
 * Holds one app entry: its id, URL, package name, app name and file path, a string field for each
 * download stage, each install stage and app activation, an int notify, a day-of-year number and
 * an owner. Every field except owner is public, so it can be read or set directly or through the
 * getters and setters, which add no checks. owner is private and reachable only through its
 * accessors.
 */
package com.tormevex.video.utils;

public class Record {

	public long id;
	public String url;
	public String pkgName;
	public String appname;
	public String filePath;

	/**
	 * These stage fields are free-form strings; nothing here fixes their format or checks their
	 * order.
	 */
	public   String downstart;
    public   String downsucc;
    public   String installstart;
    public   String installsucc;
    public   String appactive;
    public   int notify;
	public   int dayofyear; 
    
	private   String owner;


	public String getAppactive() {
		return appactive;
	}
	public String getAppname() {
		return appname;
	}
	public int getDayofyear() {
		return dayofyear;
	}
	public String getDownstart() {
		return downstart;
	}


	public String getDownsucc() {
		return downsucc;
	}
	public String getFilePath() {
		return filePath;
	}
	public long getId() {
		return id;
	}
	public String getInstallstart() {
		return installstart;
	}
	public String getInstallsucc() {
		return installsucc;
	}
	public int getNotify() {
		return notify;
	}
	public String getOwner() {
		return owner;
	}

	public String getPkgName() {
		return pkgName;
	}
	public String getUrl() {
		return url;
	}
	
	public void setAppactive(String appactive) {
		this.appactive = appactive;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}


	public void setDayofyear(int dayofyear) {
		this.dayofyear = dayofyear;
	}
	public void setDownstart(String downstart) {
		this.downstart = downstart;
	}

	public void setDownsucc(String downsucc) {
		this.downsucc = downsucc;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setInstallstart(String installstart) {
		this.installstart = installstart;
	}
	
	
	public void setInstallsucc(String installsucc) {
		this.installsucc = installsucc;
	}
	public void setNotify(int notify) {
		this.notify = notify;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	  @Override
	    public String toString() {
	        return "Record [id=" + id + ", url=" + url + ", pkgName="
	                + pkgName + ", filePath=" + filePath + ", downsucc="
	                + downsucc + ", installsucc=" + installsucc
	                + ", appactive=" + appactive + ", appname="
	                + appname  + ", notify=" + notify + ", dayofyear=" + dayofyear 
	                + ", owner="
	                + owner + "]";
	    }
}
