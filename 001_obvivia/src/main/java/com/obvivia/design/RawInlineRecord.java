/*
 * Holds a sequence number, a rule id, an inline raw id and a parent raw id. seqNo is an Integer
 * and the ids are Double, so all four may be null until set, and a caller unboxing an unset value
 * gets a NullPointerException.
 */
package com.obvivia.design;

public class RawInlineRecord
{
	private Integer seqNo;
	private Double ruleId;
	private Double rawInlineId;
	private Double parentRawId;

	public Integer getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(Integer integer) {
		seqNo = integer;
	}

	public Double getRuleId() {
		return ruleId;
	}

	public void setRuleId(Double ruleId) {
		this.ruleId = ruleId;
	}

	public Double getRawInlineId() {
		return rawInlineId;
	}

	public void setRawInlineId(Double rawInlineId) {
		this.rawInlineId = rawInlineId;
	}

	public Double getParentRawId() {
		return parentRawId;
	}

	public void setParentRawId(Double parentRawId) {
		this.parentRawId = parentRawId;
	}

}
