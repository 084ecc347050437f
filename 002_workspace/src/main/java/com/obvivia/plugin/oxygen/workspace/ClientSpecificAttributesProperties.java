/*
 * Mutable holder of string settings for change tracking, read-only marking, the save button,
 * confirmation, review and debug, plus one boolean menu flag. Nothing in the class reads,
 * validates or combines these values. Callers store and fetch each one through its own getter and
 * setter pair, in any order.
 */
package com.obvivia.plugin.oxygen.workspace;

/**
 * Holds information client properties such as attribute names and 
 * values related to change tracking, read only attributes, etc.
 *
 */
public class ClientSpecificAttributesProperties {
	/**
	 * Every string field starts as an empty string, not null, so a getter called before its setter
	 * returns an empty string. A setter stores whatever it is given, including null.
	 */
	private String changeTrackingAttributeName = "";
	private String unchangedAttributeValue = "";
	private String changedAttributeValue = "";
	private String readOnlyAttributeName = "";
	private String readOnlyAttributeValue = "";
	private String saveButtonValue = "";
	private String confirmationValue = "";
	private String reviewValue = "";
	private String debugValue = "";
	/**
	 * Defaults to false. Its getter, getMenu_DisplayKeyref, sits among the read-only accessors,
	 * while its setter is the last method in the class.
	 */
	private boolean menu_DisplayKeyref = false;
	
	public String getChangeTrackingAttributeName() {
		return changeTrackingAttributeName;
	}
	
	public void setChangeTrackingAttributeName(String changeTrackingAttributeName) {
		this.changeTrackingAttributeName = changeTrackingAttributeName;
	}
	
	public String getUnchangedAttributeValue() {
		return unchangedAttributeValue;
	}
	
	public void setUnchangedAttributeValue(String unchangedAttributeValue) {
		this.unchangedAttributeValue = unchangedAttributeValue;
	}

	
	public String getChangedAttributeValue() {
		return changedAttributeValue;
	}
	
	public void setChangedAttributeValue(String changedAttributeValue) {
		this.changedAttributeValue = changedAttributeValue;
	}
	
	public String getReadOnlyAttributeName() {
		return readOnlyAttributeName;
	}
	
	public boolean getMenu_DisplayKeyref()
	{
		return this.menu_DisplayKeyref ;
	}
	
	public void setReadOnlyAttributeName(String readOnlyAttributeName) {
		this.readOnlyAttributeName = readOnlyAttributeName;
	}
	
	public String getReadOnlyAttributeValue() {
		return readOnlyAttributeValue;
	}
	
	public void setReadOnlyAttributeValue(String readOnlyAttributeValue) {
		this.readOnlyAttributeValue = readOnlyAttributeValue;
	}

	public void setSaveButtonValue(String saveButtonValue) {
		this.saveButtonValue = saveButtonValue;
	}

	public String getSaveButtonValue() {
		return saveButtonValue;
	}

	public void setReviewValue(String reviewValue) {
		this.reviewValue = reviewValue;
	}

	public String getReviewValue() {
		return reviewValue;
	}

	public void setDebugValue(String debugValue) {
		this.debugValue = debugValue;
	}

	public String getDebugValue() {
		return debugValue;
	}
	
	/**
	 * The parameter name differs from the field name, so the assignment does not need this to tell
	 * them apart.
	 */
	public void setConfirmationValue(String in_ConfirmValue) {
		this.confirmationValue = in_ConfirmValue;
	}

	public String getConfirmationValue() {
		return confirmationValue;
	}
	
	public void setMenu_DisplayKeyref( boolean _menu_DisplayKeyref )
	{
		this.menu_DisplayKeyref = _menu_DisplayKeyref; 
	}

}
