package com.obvivia.design.content;

import org.jdom.Element;

/*********
The purpose of this interface is to have a common signature for all objects that are written to and read from XML elements.
 */

public interface ObviviaXMLInterface {

	// return this as a dom element
	public Element GetAsXMLElement();

	// need an instantiated object load by reading a dom element
	public void LoadFromXMLElement(Element _ele);
}
