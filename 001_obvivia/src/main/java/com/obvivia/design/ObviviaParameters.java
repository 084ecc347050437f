/*
 * Keeps an ordered Vector of ObviviaParameter objects under an inherited id and looks up values by
 * name, ignoring case. getParameterValueString tries getNewStyleParameterByName first. Only when
 * that finds nothing does it scan the old-style arguments of each parameter, read as JDOM
 * attributes. print writes the list to standard output as nested markup.
 */
package com.obvivia.design;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.jdom.Attribute;

/**
 * Holds an ordered list of ObviviaParameter objects under one identifier, and looks values up by
 * name regardless of case.
 */
public class ObviviaParameters extends ObviviaIdentifier implements Serializable {

	private Vector parameters = new Vector();

	public ObviviaParameters() {
	}

	public ObviviaParameters(Double _id) {
		super.setId(_id);
	}

	public String getParameterValueString(String _name) {
		ObviviaParameter param;
		String value = null;
		Vector victor;
		Enumeration en;
		Attribute attr;
		Vector args;
		int nI;
		// A name match ends the search even when that parameter's value is null; the old-style
		// scan runs only when no parameter has that name.
		param = getNewStyleParameterByName(_name);
		if (param != null)
			value = param.getValue();
		else {
			victor = getParameters();
			if (victor != null) {
				en = victor.elements();
				while (en.hasMoreElements()) {
					param = (ObviviaParameter)en.nextElement();
					if (param == null)
						continue;
					// An exception from one parameter is swallowed and the scan moves on to the
					// next. The first matching attribute in list order wins, so if the second and
					// third parameters both hold an argument 'x', the second one's value is
					// returned.
					try {
						args = param.getOldStyleArgsAsAttributes();
						if (args != null) {
							for (nI = 0; nI < args.size(); nI++) {
								attr = (Attribute)args.get(nI);
								if (attr.getName().equalsIgnoreCase(_name)) {
									value = attr.getValue();
									break;
								}
							}
						}
						if (value != null)
							break;
					} catch (Exception e) {
					}
				}
			}
		}
		return value;
	}

	public ObviviaParameter getNewStyleParameterByName(String _name)
	{
		ObviviaParameter param;
		for (int nI = 0; nI < getParameters().size(); nI++) {
			param = (ObviviaParameter)getParameters().elementAt(nI);
			if (param != null) {
				if (param.getName() != null)
					if (param.getName().equalsIgnoreCase(_name))
						return param;
			}
		}
		return null;
	}

	/**
 	 * getParameters returns the parameters
	 */
	public Vector getParameters() {
		return parameters;
	}

	/**
	 * setParameters sets the parameters
	 */
	public void setParameters(Vector parameters) {
		// Keeps the given Vector itself, so later changes made by the caller show up here.
		this.parameters = parameters;
	}

	public void addParameter(ObviviaParameter _parameter) {
		getParameters().add(_parameter);
	}

	public void print() {
		ObviviaParameter parm = null;

		System.out.println("<ProcessingParameters id='" + getId() + "'>");

		for (int i = 0; i < getParameters().size(); i++) {
			parm = (ObviviaParameter)getParameters().elementAt(i);
			parm.print();
		}
		System.out.println("</ProcessingParameters>" );
	}
}
