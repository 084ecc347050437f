/*
 * Records one change between a source entity and a target entity: the two entity ids, an old and a
 * new raw id, a transaction id, a creation timestamp, three user names, a change-applied marker
 * and a JDOM Element. It is a mutable holder only; every field starts null and each setter stores
 * the given reference as is.
 */
package com.obvivia.design;

import org.jdom.Element;

public class GlobalChangeRecord
{
	private Double targetEntityID;
	/**
	 * java.sql.Timestamp keeps a nanosecond part that a plain java.util.Date would not carry.
	 */
	private java.sql.Timestamp createDate;
	private Double sourceEntityID;
	/**
	 * changeApplied is a string rather than a boolean, and no value of it is interpreted here.
	 */
	private String changeApplied;
	private String checkoutUser;
	private Double oldRawID;
	private Double newRawID;
	private String sourceUserName;
	private Double transactionID;
	private String changeUserName;
	/**
	 * The Element is held by reference, so changes made to it after setElement are visible through
	 * getElement.
	 */
	private Element element;

	public Double getTargetEntityID() {
		return targetEntityID;
	}

	public void setTargetEntityID(Double id) {
		targetEntityID = id;
	}

	public java.sql.Timestamp getCreateDate() {
		return createDate;
	}

	public void setCreateDate(java.sql.Timestamp timestamp) {
		createDate = timestamp;
	}

	public Double getSourceEntityID() {
		return sourceEntityID;
	}

	public void setSourceEntityID(Double id) {
		sourceEntityID = id;
	}

	public String getChangeApplied() {
		return changeApplied;
	}

	public void setChangeApplied(String string) {
		changeApplied = string;
	}

	public String getCheckoutUser() {
		return checkoutUser;
	}

	public void setCheckoutUser(String string) {
		checkoutUser = string;
	}

	public Double getOldRawID() {
		return oldRawID;
	}

	public void setOldRawID(Double olddouble) {
		oldRawID = olddouble;
	}

	public Double getNewRawID() {
		return newRawID;
	}

	public void setNewRawID(Double newdouble) {
		newRawID = newdouble;
	}

	public String getSourceUserName() {
		return sourceUserName;
	}

	public void setSourceUserName(String string) {
		sourceUserName = string;
	}

	public Double getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(Double id) {
		transactionID = id;
	}

	public String getChangeUserName() {
		return changeUserName;
	}

	public void setChangeUserName(String string) {
		changeUserName = string;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

}
