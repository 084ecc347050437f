/*
 * Abstract base for a design that holds a public free-form Hashtable map and offers name lookups
 * over the processing options of an element or a component, while subclasses supply
 * findFromElement. Both lookups compare names with case-sensitive equals, so an option with a null
 * name throws NullPointerException.
 */
package com.obvivia.design;

import com.obvivia.processing.ProcessingOptionUser;
import com.obvivia.processing.ObviviaProcessingOption;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ObviviaDesign extends ProcessingOptionUser implements Serializable {

	public Hashtable map = new Hashtable();

	/**
	 * Default constructor
	 */
	public ObviviaDesign() {
		super();
	}

	/**
	 * Constructor that sets Id
	 * 
	 * @param _id
	 */
	public ObviviaDesign(Double _id) {
		setId(_id);
	}

	public Hashtable getMap() {
		return map;
	}

	public void setMap(Hashtable map) {
		this.map = map;
	}

	/**
	 * Returns every matching option in list order, or null rather than an empty Vector when the
	 * element has no options or none match, so callers must check for null.
	 */
	public Vector getProcessingOptionsByName(String _name,
			ObviviaElement _obviviaElement) {
		ObviviaProcessingOption processingOption = null;
		Vector victor = null;
		Enumeration en = null;

		// Collect every ProcessingOption on the element with the given name
		Vector allOptions = _obviviaElement.getAllProcessingOptions();
		if (allOptions != null) {
			en = allOptions.elements();
			if (en != null) {
				while (en.hasMoreElements()) {
					processingOption = (ObviviaProcessingOption) en
							.nextElement();
					if (processingOption.getName().equals(_name)) {
						if (victor == null)
							victor = new Vector();
						victor.add(processingOption);
					}
				}
			}
		}
		return victor;
	}

	/**
	 * Stops at the first match, so with duplicate names only the earliest option in
	 * getAllProcessingOptions order is returned, and the result is null when none match.
	 */
	public ObviviaProcessingOption getProcessingOptionByName(String _name,
			ObviviaComponent _obviviaComponent) {
		ObviviaProcessingOption processingOption = null;
		Enumeration en = null;

		// Return the first ProcessingOption on the component with the given name
		Vector allOptions = _obviviaComponent.getAllProcessingOptions();
		if (allOptions != null) {
			en = allOptions.elements();
			if (en != null) {
				while (en.hasMoreElements()) {
					processingOption = (ObviviaProcessingOption) en
							.nextElement();
					if (processingOption.getName().equals(_name)) {
						return processingOption;
					}
				}
			}
		}
		return null;
	}

	public abstract Object findFromElement(Object object);

}
