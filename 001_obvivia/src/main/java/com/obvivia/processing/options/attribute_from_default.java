package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////////////////////
// WHAT DOES THIS CLASS DO?
//
// This class gets the default value for an attribute, and
// if the entity does not have the attribute set, then it
// gets added.
//
// ARGUMENTS FOR THE ATTRIBUTE_FROM_DEFAULT:
//
// attribute name: the id of the attribute

public class attribute_from_default extends BaseOption implements ProcOptInterface {

	public attribute_from_default() {
		super();
	}

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		Vector supportedProcesses = new Vector(2);
		supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));

		CheckOptionProcessTypeSupport("attribute_from_default", supportedProcesses, _data);
		CheckOptionEventSupport("attribute_from_default", "post_add", _data);

		// Get the component for this entity
		ObviviaComponent component = null;
		// Load runs find the component from the element; clone runs map it from the entity's rule
		// relation id, and each checks its own parameters.
		if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
			CheckOptionParameters("attribute_from_default", _data, 45);
			component = (ObviviaComponent) _data.getEditView().findFromElement(_data.getElement());
		} else {
			CheckOptionParameters("attribute_from_default", _data, 172);
			component = _data.getEditView().getMappedItem(_data.getObviviaEntity().getRuleRelationId());
		}

		if (component == null)
			return;

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params == null)
			return;

		// Get the attribute name from the parameters
		ObviviaParameter param = params.getNewStyleParameterByName("attribute name");
		if (param == null)
			return;

		String attributeIdString = param.getValue();
		// An empty or non-numeric id fails in the Double conversion below.
		if (attributeIdString == null)
			return;

		// Get the edit view
		ObviviaEditView editView = _data.getEditView();
		if (editView == null)
			return;

		// Find the attribute
		ObviviaAttribute obviviaAttribute = component.getAttribute(new Double(attributeIdString));
		if (obviviaAttribute == null)
			return;

		// Add the default value to the entity based on the type of load.
		String defaultValue = obviviaAttribute.getDefaultValue();
		// A null default value adds nothing.
		if (defaultValue != null) {
			if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
				ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
				ObviviaEntity entity = null;
				Double entityID = null;
				try {
					// Load runs read the entity back from the database to see whether the
					// attribute is already stored.
					entityID = DataUtilities.getEntityId(_data.getElement());
					entity = vef.getEntityFromId(entityID);
				} catch (Exception ex) {
					throw new ObviviaOptionNotFoundException("Error while trying to get ObviviaEntity in attribute_from_default : " + ex.getMessage());
				}

				if (entity != null) {
					ObviviaEntityAttribute vea = (ObviviaEntityAttribute) entity.getAttributes().get(obviviaAttribute.getId());
					// Only an attribute with no stored row gets the default; an existing value is
					// never replaced.
					if (vea == null) {
						// The entity does not have this attribute set -- so we'll write it to the table
						try {
							// The default is written directly to the database with the data
							// service's create date.
							_data.getDataService().getPersistProcessor().writeAttribute(entityID, obviviaAttribute.getId(), defaultValue,
									_data.getDataService().getCreateDate());
						} catch (Exception ex) {
							throw new ObviviaOptionNotFoundException("Error while trying to write attribute to database in attribute_from_idefault : "
									+ ex.getMessage());
						}
					}
				}
			} else {
				ObviviaEntityAttribute vea = (ObviviaEntityAttribute) _data.getObviviaEntity().getAttributes().get(obviviaAttribute.getId());
				if (vea == null) {
					//The entity does not have this attribute set -- so we'll add it
					vea = new ObviviaEntityAttribute(obviviaAttribute.getId(), new Double(1), obviviaAttribute.getName(), defaultValue);
					vea.setStatus(ObviviaEntityAttribute.STATUSADDED);
					_data.getObviviaEntity().addAttribute(vea);
				}
			}
		}
	}
}
