package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This option writes the "value" parameter to an attribute. The parameters
 * contain the attribute id and an overwrite indicator. If overwite is not set
 * to "NO" then any existing value for the attribute will be overwriten.
 * 
 * 
 */
public class attribute_from_value extends BaseOption {

	/**
	 * 
	 * @see BaseOption.java
	 * 
	 */
	public void fireProcessingOption(ProcessingOptionData _data)
			throws ObviviaOptionNotFoundException {

		Vector supportedProcesses = new Vector(2);
		supportedProcesses.add(new Integer(
				ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(
				ProcessingOptionData.LOAD_PROCESS_TYPE));
		CheckOptionProcessTypeSupport("attribute_from_value", supportedProcesses,
				_data);

		Vector supportedEvents = new Vector(2);
		supportedEvents.add("post_add");
		supportedEvents.add("post_edit");
		CheckOptionEventSupport("attribute_from_value", supportedEvents, _data);

		if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {

			// The load path persists through the data service, while the clone path below only
			// changes the in-memory entity.
			CheckOptionParameters("attribute_from_value", _data, 37);

			// get the component for this element
			ObviviaComponent component = (ObviviaComponent) _data.getEditView()
					.findFromElement(_data.getElement());

			Double entityID = com.obvivia.utilities.DataUtilities
					.getEntityId(_data.getElement());

			if (component != null && entityID != null && entityID > 0)
				writeValueAttribute(_data, component, entityID, _data.getElement());
		} else {

			CheckOptionParameters("attribute_from_value", _data, 164);
			
			// The component is taken straight from the edit view map and may be null;
			// addValueAttribute checks for null itself.
			ObviviaComponent component = (ObviviaComponent) _data.getEditView()
					.getMap().get(_data.getObviviaEntity().getRuleRelationId());
			
			addValueAttribute(_data, component);
		}
	}
	
	/**
	 * Gets the attribute id from the "attribute name" parameter.
	 * 
	 * 
	 * @param _data ProcessingOptionData - represents the processing option.
	 * 
	 * @return Double - represents the attribute's link reference id.
	 */
	protected Double getAttributeLinkId(ProcessingOptionData _data) {
		Double attributeLinkId = null;
		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			ObviviaParameter paramName = params
					.getNewStyleParameterByName("attribute name");
			if (paramName != null) {
				String attrIdString = paramName.getValue();
				// A non-numeric parameter value throws NumberFormatException here.
				if (attrIdString != null && attrIdString.length() > 0)
					attributeLinkId = new Double(attrIdString);
			}
		}

		return attributeLinkId;
	}

	/**
	 * Determines if the existing value should be overwritten. 
	 * The default is yes.
	 * 
	 * 
	 * @param _data ProcessingOptionData - represents the
	 * current processing data.
	 * 
	 * @return boolean - returns yes or no
	 */
	protected boolean getOverwrite(ProcessingOptionData _data) {
		// Only the exact text "no", in any case, turns overwriting off; a missing or any other
		// value keeps it on.
		boolean overwrite = true;

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			ObviviaParameter paramOverwrite = 
				params.getNewStyleParameterByName("overwrite");
			if (paramOverwrite != null) {
				String overwriteString = paramOverwrite.getValue();
				if (overwriteString != null
						&& overwriteString.equalsIgnoreCase("no")) {
					overwrite = false;
				}
			}
		}

		return overwrite;
	}
	
	/**
	 * Used to get the "value" parameter.
	 * 
	 * 
	 * @param _data ProcessingOptionData - represents the containing 
	 * processing data and option data.
	 * 
	 * @return String - represents the text value of the "value" parameter.
	 */
	private String getValueParameter(ProcessingOptionData _data) {
		String value = null;
		
		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null) {
			ObviviaParameter paramValue = params.getNewStyleParameterByName("value");
			if(paramValue != null)
				value = paramValue.getValue();
		}
		return value;
	}
	
	/**
	 * This adds for an entity with an in-memory representation. It does not write
	 * for persistance.
	 * 
	 * @param _data ProcessingOptionData - represents the processing option.
	 * @param _component ObviviaComponent - represents the containing component.
	 */
	private void addValueAttribute(ProcessingOptionData _data, 
			ObviviaComponent _component) 
		throws ObviviaOptionNotFoundException  {
		Double attributeLinkId = getAttributeLinkId(_data);
		if (attributeLinkId != null && attributeLinkId > 0 && _component != null) {

			String value = getValueParameter(_data);

			if (value != null && value.length() > 0) {
				boolean overwrite = getOverwrite(_data);
				ObviviaEntityAttribute existingAttr = 
					(ObviviaEntityAttribute) _data.getObviviaEntity().getAttributes()
						.get(attributeLinkId);

				// An attribute that is present but has an empty value counts as missing, so it is
				// replaced with a new entry whatever the overwrite setting.
				if (existingAttr != null
						&& existingAttr.getValue() != null
						&& existingAttr.getValue().length() > 0) {
					// When overwrite is off, a non-empty existing value is left unchanged.
					if (overwrite)
						existingAttr.setValue(value);
				} else {
					ObviviaAttribute obviviaAttr = 
						_component.getAttribute(attributeLinkId);
					if (obviviaAttr != null) {
						// The new attribute takes the component attribute's sequence as its order
						// value.
						_data.getObviviaEntity()
								.addAttribute(attributeLinkId,
										new Double(obviviaAttr.getSequence()),
										obviviaAttr.getName(), value);
						// The entry is read back from the hashtable because addAttribute does not
						// return it, and it must be flagged so persistence inserts it.
						Hashtable attrHash = _data.getObviviaEntity()
								.getAttributes();
						if (attrHash != null) {
							ObviviaEntityAttribute _entityAttr = 
								(ObviviaEntityAttribute) attrHash.get(attributeLinkId);
							if (_entityAttr != null) {
								_entityAttr.setStatus(ObviviaEntityAttribute.STATUSADDED);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * This writes the value and stores the attribute.
	 * 
	 * @param _data ProcessingOptionData - represents the containing 
	 * processing options meta data.
	 * @param _component ObviviaComponent - represents the containing component.
	 * @param _entityID Double - represents the id of the entity.
	 * @param _element Element - represents the destination JDOM element.
	 */
	private void writeValueAttribute(ProcessingOptionData _data,
			ObviviaComponent _component,Double _entityID, Element _element) 
			throws ObviviaOptionNotFoundException {

		Double attributeLinkId = getAttributeLinkId(_data);

		if (attributeLinkId != null && attributeLinkId > 0) {
			String value = getValueParameter(_data);
			// An empty or missing "value" parameter means no write, so this option can never clear
			// an attribute.
			if (value != null && value.length() > 0) {
				boolean overwrite = getOverwrite(_data);

				// Add the attribute. First we need the componentattribute.
				ObviviaAttribute obviviaAttribute = 
					_component.getAttribute(attributeLinkId);

				if (obviviaAttribute != null) {

					try {
						String attrName = obviviaAttribute.getName();
						
						if (attrName != null && attrName.length() > 0) {
							// The XML element is set even when overwrite is off; only
							// storeAttribute takes the overwrite flag.
							if (_element != null) {
								_element.setAttribute(attrName, value);
							}
							Attribute attr = new Attribute(attrName, value);

							// An existing stored value makes this an update rather than an insert.
							boolean isNew = true;
							if(_data.getDataService().getPersistProcessor()
									.getEntityAttributeValue(_entityID,
											attributeLinkId) != null) {
								isNew = false;
							}
							
							_data.getDataService().storeAttribute(
									_data.getConnection(),_entityID, attr, 
									_component, 
									obviviaAttribute,isNew, overwrite);
						}

					} catch (Exception ex) {
						// Any failure, including one from the lookup, surfaces as the option
						// exception, keeping only the message.
						throw new ObviviaOptionNotFoundException(ex
								.getMessage());
					}
				}
			}
		}
	}
}
