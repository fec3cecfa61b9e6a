/*
 * Holds one settings row: a title, an image name, an integer switch value and input text, each
 * with a plain getter and setter. SetupActivity uses the title as a preference key and sets the
 * image name.
 */
package com.briredex.smarttv;

public class SmartRow
{
	private String rowTitle;
	private String rowImageName;
	private int rowSwitch;
	private String rowInputText;
	
	public String getRowTitle() {
		return rowTitle;
	}
	public void setRowTitle(String rowTitle) {
		this.rowTitle = rowTitle;
	}
	public String getRowImageName() {
		return rowImageName;
	}
	public void setRowImageName(String rowImageName) {
		this.rowImageName = rowImageName;
	}
	
	public int getRowSwitch() {
		return rowSwitch;
	}
	public void setRowSwitch(int rowSwitch) {
		this.rowSwitch = rowSwitch;
	}
	public String getRowInputText() {
		return rowInputText;
	}
	public void setRowInputText(String rowInputText) {
		this.rowInputText = rowInputText;
	}
	
}
