/*
 * Carries a source and a target, each given by a product id and a rule relation id, plus six
 * string flags for edit, resequence, add, delete, clone and clone-on-update. Every field is a
 * plain getter and setter pair with no checks, so ids and flags stay null until set and any string
 * is accepted as a flag value.
 */
package com.obvivia.design;

public class GlobalChangeInfo
{
	private Double sourceProdId;
	private Double sourceRuleRelationId;
	private Double targetProdId;
	private Double targetRuleRelationId;
	/**
	 * The flags are kept as raw strings and nothing in this class interprets them, so the values
	 * compared against them are not fixed here.
	 */
	private String editFlag;
	private String resequenceFlag;
	private String addFlag;
	private String deleteFlag;
	private String cloneFlag;
	private String cloneOnUpdateFlag;
	
	/**
	 * The empty constructor leaves all ten fields null; callers fill them through the setters.
	 */
	public GlobalChangeInfo()
	{
	}
	
	public Double getSourceProdId() {
		return sourceProdId;
	}

	public void setSourceProdId(Double double1) {
		sourceProdId = double1;
	}

	public Double getSourceRuleRelationId() {
		return sourceRuleRelationId;
	}

	public void setSourceRuleRelationId(Double double1) {
		sourceRuleRelationId = double1;
	}

	public Double getTargetProdId() {
		return targetProdId;
	}

	public void setTargetProdId(Double double1) {
		targetProdId = double1;
	}

	public Double getTargetRuleRelationId() {
		return targetRuleRelationId;
	}

	public void setTargetRuleRelationId(Double double1) {
		targetRuleRelationId = double1;
	}

	public String getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(String string) {
		editFlag = string;
	}

	public String getResequenceFlag() {
		return resequenceFlag;
	}

	public void setResequenceFlag(String string) {
		resequenceFlag = string;
	}

	public String getAddFlag() {
		return addFlag;
	}

	public void setAddFlag(String string) {
		addFlag = string;
	}

	public String getDeleteFlag() {
		return deleteFlag;
	}

	public void setDeleteFlag(String string) {
		deleteFlag = string;
	}

	public String getCloneFlag() {
		return cloneFlag;
	}

	public void setCloneFlag(String string) {
		cloneFlag = string;
	}

	public String getCloneOnUpdateFlag() {
		return cloneOnUpdateFlag;
	}

	public void setCloneOnUpdateFlag(String string) {
		cloneOnUpdateFlag = string;
	}

}
