/*
 * Replaces navigator text with the value of the entity attribute named by the "attr" parameter.
 * The value is joined to the original text by the parent's delimiter, on the side set by its
 * position setting. When the entity holds no attributes, they are first loaded through an
 * ObviviaEntityFactory.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class overrides the default implementation. It displays the value of
 * the entity attribute named by the "attr" parameter together with the
 * navigator text.
 * 
 * 
 */
public class attribute_nav_display extends attribute_default_nav_display {
	/**
	 * 
	 * @see BaseOption.java
	 * 
	 */
	public void fireProcessingOption(ProcessingOptionData _data)
			throws ObviviaOptionNotFoundException  {

		CheckOptionEventSupport("attribute_nav_display", "navigator_display", _data);
		CheckOptionParameters("attribute_nav_display", _data, 1192);

		String attrName = _data.getProcessintOption().getParameters()
				.getParameterValueString("attr");

		if (attrName != null) {
			Hashtable attrHash = _data.getObviviaEntity().getAttributes();
			// A load failure is swallowed; if the table is still empty, the text stays unchanged.
			if (attrHash == null || attrHash.isEmpty()) {
				ObviviaEntityFactory vef = new ObviviaEntityFactory(_data
						.getConnection());
				try {
					vef.populateAttributes(_data.getObviviaEntity());
				} catch (Exception ex) {
					// attributes stay empty if they cannot be loaded
				}
				attrHash = _data.getObviviaEntity().getAttributes();
				if (attrHash == null || attrHash.isEmpty())
					return;
			}

			String attrValue = null;

			Enumeration en = attrHash.elements();
			ObviviaEntityAttribute vea = null;
			while (en != null && en.hasMoreElements()) {
				vea = (ObviviaEntityAttribute) en.nextElement();
				// The first name match wins, and Hashtable enumeration order is not defined, so
				// duplicate names give no fixed choice.
				if (vea != null && vea.getName().equals(attrName)) {
					attrValue = vea.getValue();
					break;
				}
			}

			if (attrValue != null && attrValue.length() > 0) {
				String text = "";

				boolean isAfter = GetIsPostionAfter(_data);
				String delimiter = GetDelimiter(_data);

				_data.getProcessintOption().getParameters()
						.getParameterValueString("attr");

				String originalText = _data.getText();
				// With isAfter true, original "Smith", delimiter " - " and value "42", the result
				// is "Smith - 42"; with isAfter false it is "42 - Smith"; with no original text it
				// is just "42".
				if (isAfter && originalText != null && originalText.length() > 0) {
					text += originalText;
					text += delimiter;
				}
				text += attrValue;

				if (!isAfter && originalText != null && originalText.length() > 0) {
					text += delimiter;
					text += originalText;
				}

				_data.setText(text);
			}
		}
	}
}
