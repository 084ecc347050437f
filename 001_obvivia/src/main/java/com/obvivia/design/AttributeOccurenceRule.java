/*
 * Adds an attribute link id to the inherited group, rule type, product and rule relation ids, so a
 * rule can be tied to one attribute link.
 */
package com.obvivia.design;

import java.io.Serializable;

public class AttributeOccurenceRule extends OccurenceRule implements Serializable
{
    protected Double attributeLinkId;
    
    
    public Double getAttributeLinkId()
    {
        return attributeLinkId;
    }

    public void setAttributeLinkId(Double attributeLinkId)
    {
        this.attributeLinkId = attributeLinkId;
    }

}
