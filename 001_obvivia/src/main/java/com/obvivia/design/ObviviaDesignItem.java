/*
 * Abstract base for design items that keeps their attributes in a Hashtable keyed by attribute id
 * and finds them by id, by name or by the processing options they carry; subclasses supply print
 * and may read the protected table directly.
 */
package com.obvivia.design;

import com.obvivia.processing.ProcessingOptionUser;
import com.obvivia.processing.ObviviaProcessingOption;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ObviviaDesignItem extends ProcessingOptionUser implements
		Serializable {

	// Obvivia Attributes of this item, keyed by id
	protected Hashtable attributesByIdHash = new Hashtable();

	public ObviviaDesignItem() {
		super();
	}

	public ObviviaDesignItem(Double _id) {
		setId(_id);
	}

	public Hashtable getAttributesByIdHash() {
		return attributesByIdHash;
	}

	public ObviviaAttribute getAttributeByName(String _name) {
		// Return the Attribute that matches the passed name
		ObviviaAttribute attrib = null;
		// The name match is case-sensitive and scans in Hashtable order, so if two attributes
		// share a name, which one comes back is not fixed.
		Enumeration en = attributesByIdHash.elements();
		while (en.hasMoreElements()) {
			attrib = (ObviviaAttribute) en.nextElement();
			if (attrib != null) {
				if (attrib.getName().equals(_name))
					return attrib;
			}
		}
		return null;
	}

	public void addAttribute(ObviviaAttribute _attribute) {
		// A null attribute is ignored, an attribute with an existing id replaces the earlier one,
		// and an attribute whose id is null makes Hashtable.put throw NullPointerException.
		if (_attribute != null)
			attributesByIdHash.put(_attribute.getId(), _attribute);
	}

	public ObviviaAttribute getAttribute(Double _id) {
		return (ObviviaAttribute) attributesByIdHash.get(_id);
	}

	public abstract void print();

	public Vector getAttributesWithProcessingOption(String procOptName) {
		Vector victor = null;
		// Collect the Attributes that carry the named ProcessingOption
		ObviviaAttribute attrib = null;
		Enumeration en = attributesByIdHash.elements();
		while (en.hasMoreElements()) {
			attrib = (ObviviaAttribute) en.nextElement();
			if (attrib != null) {
				Vector listAll = attrib.getAllProcessingOptions();
				if (listAll != null) {
					Enumeration enumAll = listAll.elements();
					if (enumAll != null) {
						while (enumAll.hasMoreElements()) {
							ObviviaProcessingOption option = (ObviviaProcessingOption) enumAll
									.nextElement();
							// Unlike the name lookups in ObviviaDesign, this match ignores case.
							// The break adds each attribute once even if several of its options
							// match, and the result is null when no attribute qualifies.
							if (option.getName().equalsIgnoreCase(procOptName)) {
								if (victor == null)
									victor = new Vector();
								victor.add(attrib);
								break;
							}
						}
					}
				}
			}
		}
		return victor;
	}

}
