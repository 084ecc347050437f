package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

///////////////////////////////////////////////////////////////////////////////////////////////
// WHAT DOES THIS CLASS DO?
//
// This class checks a loaded element, and if it has no value for a set
// attribute it loads that attribute with a set value.
//
// ARGUMENTS FOR THE ATTRIBUTE_DEFAULT_LOAD:
//
// attribute name: the id of the attribute to load
// value: the value to load the attribute with (the attribute's default
//           value is used when not given)
public class attribute_default_load extends BaseOption implements ProcOptInterface {
	public attribute_default_load() {
		super();
	}

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		CheckOptionEventSupport("attribute_default_load", "load_component", _data);
		CheckOptionParameters("attribute_default_load", _data, 29);

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params == null)
			return;

		ObviviaParameter param = params.getNewStyleParameterByName("attribute name");
		if (param == null)
			return;

		String attributeIdString = param.getValue();
		// Only a missing value stops here; an empty or non-numeric id fails when converted to a
		// Double below.
		if (attributeIdString == null)
			return;

		// Get the edit view
		ObviviaEditView editView = _data.getLoadView().getEditView();
		if (editView == null)
			return;

		// Find the component.
		ObviviaComponent component = (ObviviaComponent) editView.findFromElement(_data.getElement());
		if (component == null)
			return;

		// Find the attribute
		ObviviaAttribute obviviaAttribute = component.getAttribute(new Double(attributeIdString));
		if (obviviaAttribute == null)
			return;

		// Assign it the default value if it is not already assigned to a
		// value.
		String value = _data.getElement().getAttributeValue(obviviaAttribute.getName());
		// An attribute that already holds a non-empty value is left as it is.
		if (value != null && value.length() > 0)
			return;

		String defaultValue = null;

		// The "value" parameter takes precedence; the attribute's own default value is used only
		// when it is absent or null.
		param = params.getNewStyleParameterByName("value");
		if (param != null)
			defaultValue = param.getValue();

		if (defaultValue == null) {
			defaultValue = obviviaAttribute.getDefaultValue();
		}

		// With neither value available the element is left unchanged.
		if (defaultValue != null) {
			_data.getElement().setAttribute(obviviaAttribute.getName(), defaultValue);
		}
	}
}
