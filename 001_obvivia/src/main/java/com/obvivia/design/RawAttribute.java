/*
 * Holds one attribute value as a string, paired with a raw id and an attribute link id; all three
 * start null and are set through plain accessors.
 */
package com.obvivia.design;

public class RawAttribute
{
	private String value;
	private Double rawId;
	private Double attributeLinkId;
	
	public RawAttribute()
	{
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String string) {
		value = string;
	}

	public Double getRawId() {
		return rawId;
	}

	public void setRawId(Double rawId) {
		this.rawId = rawId;
	}

	public Double getAttributeLinkId() {
		return attributeLinkId;
	}

	public void setAttributeLinkId(Double attributeLinkId) {
		this.attributeLinkId = attributeLinkId;
	}

}
