package com.obvivia.design;

import org.jdom.Element;

/**
 * Holds an element together with the parent it is meant to be moved under; neither is checked for
 * null.
 */
public class ObviviaMoveElementPair {
	private Element child = null;
	private Element parent = null;
	
	/**
	 * Constructor.
	 */
	public ObviviaMoveElementPair(Element _child, Element _parent){
		this.parent = _parent;
		this.child = _child;
	}
	
	/**
	 * Gets the child in this pair.
	 */
	public Element GetChild(){
		return this.child;
	}
	
	/**
	 * Sets the child in this pair.
	 */
	public void SetChild(Element _ele){
		this.child = _ele;
	}

	/**
	 * Gets the parent in this pair.
	 */
	public Element GetParent(){
		return this.parent;
	}
	
	/**
	 * Sets the parent in this pair.
	 */
	public void SetParent(Element _ele){
		this.parent = _ele;
	}
}
