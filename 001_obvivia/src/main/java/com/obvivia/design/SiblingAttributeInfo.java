/*
 * Holds a parent entity id, a rule relation id, an attribute id and an attribute's string value.
 * Every field starts null and each setter stores its argument unchanged, so all four must be set
 * before a caller reads them.
 */
package com.obvivia.design;

public class SiblingAttributeInfo
{
	private Double parentEntityId;
	private Double ruleRelationId;
	private Double attributeId;
	private String attributeValue;

	public Double getParentEntityId()
	{
		return parentEntityId;
	}

	public void setParentEntityId(Double id)
	{
		parentEntityId = id;
	}

	public Double getRuleRelationId()
	{
		return ruleRelationId;
	}

	public void setRuleRelationId(Double id)
	{
		ruleRelationId = id;
	}

	public Double getAttributeId()
	{
		return attributeId;
	}

	public void setAttributeId(Double id)
	{
		attributeId = id;
	}

	public String getAttributeValue()
	{
		return attributeValue;
	}

	public void setAttributeValue(String string)
	{
		attributeValue = string;
	}

}
