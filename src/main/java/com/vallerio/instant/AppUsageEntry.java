/*
 * Plain holder for one app-usage row: label, package name, time and duration as strings, plus an
 * integer count, with setters, some getters and a space-joined toString.
 */
package com.vallerio.instant;

public class AppUsageEntry {
	public String label;
	public String time;
	public String duration;
	public String packageName;
	int count;
	
	public AppUsageEntry() {
		
	}
	
	public String getTime() {
		return time;
	}
	
	public void setCount(int count) {
		this.count = count;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public int getCount() {
		return count;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public String getPackageName() {
		return this.packageName;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setDuration(String text) {
		this.duration = text;
	}

	@Override
	public String toString() {
		// The fields are joined by single spaces in a fixed order, and count is left out. A null
		// field prints as the text "null".
		return label + " " + packageName + " " + time + " "
				+ duration;
	}
	
}
