/*
 * Pairs a navigation order with a parent entity id; both are nullable wrappers that start null and
 * change only through their setters.
 */
package com.obvivia.design;

public class ResortRecord
{
	private Integer navOrder; // the nav order we wish to resort
	private Double parentEntityId;
	
	public Integer getNavOrder() {
		return navOrder;
	}

	public void setNavOrder(Integer navOrder) {
		this.navOrder = navOrder;
	}

	public Double getParentEntityId() {
		return parentEntityId;
	}

	public void setParentEntityId(Double parentEntityId) {
		this.parentEntityId = parentEntityId;
	}

}
