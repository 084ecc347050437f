/*
 * Describes a pointer from one rule relation to a pointee rule relation and pointee product, with
 * link criteria text and a same-primary flag; every value is stored as given with no checks.
 */
package com.obvivia.design;

import java.io.Serializable;

public class PointerInfo implements Serializable
{	
	private Double ruleRelationId = null;
	private Double pointeeRuleRelationId = null;
	private Double pointeeProductId = null;
	private String linkCriteria = null;
	/**
	 * samePrimary is a primitive and so defaults to false, while the other four fields start null.
	 */
	private boolean samePrimary;
	
	public void setRuleRelationId(Double id)
	{
		ruleRelationId = id;
	}
	
	public void setPointeeRuleRelationId(Double id)
	{
		pointeeRuleRelationId = id;
	}
	
	public void setPointeeProductId(Double id)
	{
		pointeeProductId = id;
	}
	
	/**
	 * Stores the link criteria string exactly as passed, including null.
	 */
	public void setLinkCriteria(String id)
	{
		linkCriteria = id;
	}
	
	public Double getPointeeRuleRelationId()
	{
		return pointeeRuleRelationId;
	}
	
	public Double getRuleRelationId()
	{
		return ruleRelationId;
	}
	
	public Double getPointeeProductId()
	{
		return pointeeProductId;
	}
	
	public String getLinkCriteria()
	{
		return linkCriteria;
	}

    /**
     * @return Returns the samePrimary.
     */
    public boolean isSamePrimary()
    {
        return samePrimary;
    }
    /**
     * @param samePrimary The samePrimary to set.
     */
    public void setSamePrimary(boolean samePrimary)
    {
        this.samePrimary = samePrimary;
    }
}
