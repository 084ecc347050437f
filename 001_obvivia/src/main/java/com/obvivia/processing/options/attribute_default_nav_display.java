/*
 * Builds navigator text for an entity from one of its attributes, named by the "attribute name"
 * parameter as an attribute link id. fireProcessingOption looks the attribute up on the entity,
 * populating the entity's attributes once if the first lookup misses, and falls back to the
 * default value defined on the entity's mapped component when no value is found.
 * SetDisplayForAttributeValue then merges "name=value", or just the value, with any existing text,
 * before or after it, using the position and delimiter helpers inherited from child_text_display.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

///////////////////////////////////////////////////////////////////////////////////////////////
// WHAT DOES THIS CLASS DO?
//
// This class gets the value of an attribute, or its default value when
// the entity has none, and displays it in the entity's navigator text.
//
// ARGUMENTS FOR THE ATTRIBUTE_DEFAULT_NAV_DISPLAY:
//
// attribute name: the id of the attribute to display
// label: "no" to leave out the attribute name

public class attribute_default_nav_display extends child_text_display {
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		CheckOptionEventSupport("attribute_default_nav_display", "navigator_display", _data);
		CheckOptionParameters("attribute_default_nav_display", _data, 1192);

		ObviviaEntityAttribute attr = GetObviviaEntityAttribute(_data);
		if (attr == null) {
			// The attributes might not have been loaded yet.
			ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
			try {
				// Failures here are ignored; the second lookup then returns null and the component
				// default is tried instead.
				vef.populateAttributes(_data.getObviviaEntity());
			} catch (Exception ex) {
			}
			attr = GetObviviaEntityAttribute(_data);
		}

		String attrName = null;
		String attrValue = null;
		if (attr != null) {
			attrName = attr.getName();
			attrValue = attr.getValue();
		}
		
		// An entity attribute holding an empty string is kept as is, so no default is used and the
		// length check below skips the display.
		if (attrValue == null)
		{
			ObviviaComponent component = _data.getEditView().getMappedItem(_data.getObviviaEntity().getRuleRelationId());
			if (component != null)
			{
				Double attrLinkId = GetAttributeLinkId(_data); 
				if (attrLinkId != null)
				{
					ObviviaAttribute obviviaAttr = component.getAttribute(attrLinkId);
					if (obviviaAttr != null)
					{
						attrName = obviviaAttr.getName();
						attrValue = obviviaAttr.getDefaultValue();
					}
				}
			}
		}

		if (attrValue != null && attrValue.length() > 0) {
			SetDisplayForAttributeValue(_data, attrName, attrValue);
		}
	}

	protected Double GetAttributeLinkId(ProcessingOptionData _data) {
		// Defaults to 0.0 when the parameter is missing, which GetObviviaEntityAttribute treats as
		// no attribute because it needs an id above zero.
		Double attrLinkId = new Double(0.0);

		String attrLinkString = _data.getProcessintOption().getParameters().getParameterValueString("attribute name");
		if (attrLinkString != null) {
			attrLinkId = new Double(attrLinkString);
		}
		return attrLinkId;
	}

	protected String GetLabel(ProcessingOptionData _data) {
		return _data.getProcessintOption().getParameters().getParameterValueString("label");
	}

	protected ObviviaEntityAttribute GetObviviaEntityAttribute(ProcessingOptionData _data) {
		ObviviaEntityAttribute attr = null;

		Double attrLinkId = GetAttributeLinkId(_data);

		if (attrLinkId != null && attrLinkId > 0) {
			attr = (ObviviaEntityAttribute) _data.getObviviaEntity().getAttributes().get(attrLinkId);
		}

		return attr;
	}

	/**
	 * For example, with original text "Box", name "color", value "red" and a delimiter of ", ",
	 * position after gives "Box, color=red" and position before gives "color=red, Box"; with label
	 * "no" the "color=" part is left out.
	 */
	protected void SetDisplayForAttributeValue(ProcessingOptionData _data, String _attrName, String _attrValue) {
		String text = "";
		boolean isAfter = GetIsPostionAfter(_data);
		String delimiter = GetDelimiter(_data);

		String label = GetLabel(_data);

		String originalText = _data.getText();

		if (isAfter && originalText != null && originalText.length() > 0) {
			text += originalText;
			text += delimiter;
		}

		boolean doLabel = true;
		if (label != null && label.equalsIgnoreCase("no")) {
			doLabel = false;
		}
		if (doLabel) {
			text += _attrName + "=";
		}

		text += _attrValue;

		if (!isAfter && originalText != null && originalText.length() > 0) {
			text += delimiter;
			text += originalText;
		}
		_data.setText(text);
	}
}
