/*
 * An identified link from a parent wrapper to a child wrapper, each referenced by its Double id
 * rather than by object.
 */
package com.obvivia.design;

public class WrapperRelation extends ObviviaIdentifier {

	private Double parentWrapperId;
	private Double childWrapperId;

	public Double getParentWrapperId() {
		return parentWrapperId;
	}

	public void setParentWrapperId(Double parentWrapperId) {
		this.parentWrapperId = parentWrapperId;
	}

	public Double getChildWrapperId() {
		return childWrapperId;
	}

	public void setChildWrapperId(Double childWrapperId) {
		this.childWrapperId = childWrapperId;
	}
}
