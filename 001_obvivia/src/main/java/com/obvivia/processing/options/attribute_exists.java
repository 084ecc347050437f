package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Enumeration;
import java.util.Vector;

import org.jdom.Attribute;

///////////////////////////////////////////////////////////////////////////////////////////////
// WHAT DOES THIS CLASS DO?
//
// This class checks to see if a attribute with a value exists,
// and if it does, it sets 'no' on the text data for the given
// entity -- which excludes this entity from the resulting xml.
// 
// ARGUMENTS FOR THE ATTRIBUTE_EXISTS:
//
// attribute name="" attribute value="" 

public class attribute_exists extends BaseOption {

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		CheckOptionEventSupport(this.getClass().getName(), "extract_exclude", _data);
		CheckOptionParameters(this.getClass().getName(), _data, 1152);

		// So we know not to set the text value if it currently exists
		String test = _data.getText();
		if (test != null && test.length() > 0) {
			return;
		}


		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			Vector paramList = params.getParameters();
			if (paramList != null) {

				// Only the first parameter is used.
				ObviviaParameter param = (ObviviaParameter) paramList.get(0);
				if (param != null) {
					try {
						Vector victor = param.getOldStyleArgsAsAttributes();
						String attributeName = null;
						String attributeValue = null;

						// With no old-style arguments the raw parameter is the attribute name and
						// any value matches; otherwise the first argument gives both name and
						// value.
						if (victor == null || victor.size() == 0) {
							attributeName = param.getRaw();
						} else {
							Attribute attr = (Attribute) victor.get(0);
							attributeName = attr.getName();
							attributeValue = attr.getValue();
						}

						if (attributeName != null) {
							boolean found = false;

							Enumeration en = _data.getObviviaEntity().getAttributes().elements();
							while (en != null && en.hasMoreElements()) {
								ObviviaEntityAttribute vea = (ObviviaEntityAttribute) en.nextElement();
								// Names and values are compared ignoring case.
								if (!vea.getName().equalsIgnoreCase(attributeName)) {
									continue;
								}

								if (attributeValue == null) {
									found = true;
									break;
								}
								if (vea.getValue().equalsIgnoreCase(attributeValue)) {
									found = true;
									break;
								}
							}

							// Text "no" excludes the entity from the extracted xml.
							if (found) {
								_data.setText("no");
							}

							return;
						}
					} catch (Exception ex) {
						throw new ObviviaOptionNotFoundException("Error while calling attribute_exists.fireProcessingOption: " + ex.getMessage());
					}
				}
			}
		}
	}
}
