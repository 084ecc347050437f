/*
 * Base occurrence rule holding a group, a rule type id, a product id and a rule relation id as
 * nullable Double values with plain accessors; AttributeOccurenceRule extends it.
 */
package com.obvivia.design;

import java.io.Serializable;

public class OccurenceRule implements Serializable
{
    /**
     * The fields are protected, so subclasses can read and write them directly without the
     * setters.
     */
    protected Double group;
    protected Double occurenceRuleType;
    protected Double prodId;
    protected Double ruleRelationId;
    
    public OccurenceRule()
    {
    }
    
    public Double getGroup()
    {
        return group;
    }

    public void setGroup(Double group)
    {
        this.group = group;
    }

    public Double getOccurenceRuleType()
    {
        return occurenceRuleType;
    }

    public void setOccurenceRuleType(Double occurenceRuleType)
    {
        this.occurenceRuleType = occurenceRuleType;
    }

    public Double getProdId()
    {
        return prodId;
    }

    public void setProdId(Double prodId)
    {
        this.prodId = prodId;
    }

    public Double getRuleRelationId()
    {
        return ruleRelationId;
    }

    public void setRuleRelationId(Double ruleRelationId)
    {
        this.ruleRelationId = ruleRelationId;
    }

}
