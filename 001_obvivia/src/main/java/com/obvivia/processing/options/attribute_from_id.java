package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.utilities;

import java.util.Vector;

import org.jdom.Element;

/**
 * This option writes the entity's id as the value of the attribute named by
 * the "attribute" parameter, unless the entity already has that attribute.
 * 
 * 
 */
public class attribute_from_id extends BaseOption {

	/**
	 * 
	 * @see BaseOption.java
	 * 
	 */
	public void fireProcessingOption(ProcessingOptionData _data)
			throws ObviviaOptionNotFoundException {

		// Only clone and load processes are accepted; any other process type is rejected by the
		// base check before any work is done.
		Vector supportedProcesses = new Vector(2);
		supportedProcesses.add(new Integer(
				ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(
				ProcessingOptionData.LOAD_PROCESS_TYPE));
		CheckOptionProcessTypeSupport("attribute_from_id", supportedProcesses,
				_data);

		// This option only runs on the post_add event.
		CheckOptionEventSupport("attribute_from_id", "post_add", _data);

		if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {

			// The load path reads the entity id from the XML element and writes straight to the
			// database, unlike the clone path, which only changes the in-memory entity.
			CheckOptionParameters("attribute_from_id", _data, 45);

			// get the component for this element
			ObviviaComponent component = (ObviviaComponent) _data.getEditView()
					.findFromElement(_data.getElement());

			Double entityID = com.obvivia.utilities.DataUtilities
					.getEntityId(_data.getElement());

			// A null or non-positive id means the element has no stored entity yet, so nothing is
			// written.
			if (component != null && entityID != null && entityID > 0)
				getAndWriteValue(_data, component, entityID, _data.getElement());
		} else {
			// Clone Process.

			CheckOptionParameters("attribute_from_id", _data, 172);

			ObviviaComponent component = 
				_data.getEditView().getMappedItem(_data.getObviviaEntity()
					.getRuleRelationId());
			
			if (component != null) {
				
				String attributeName = getAttributeName(_data, "attribute");

				if (attributeName != null && attributeName.length() > 0) {

					ObviviaAttribute va = component
							.getAttributeByName(attributeName);
					if(va != null) {
						// Entity attributes are keyed by the attribute's id, not by its name.
						ObviviaEntityAttribute vea = 
							(ObviviaEntityAttribute)_data.getObviviaEntity().getAttributes().get(va.getId());
						// An existing attribute is never overwritten, even if its value differs
						// from the id.
						if(vea == null) {
							// Add the attribute.
							String value = utilities.toIntegerString(_data.getObviviaEntity().getId().toString());
							// The id is written as an integer string, so a Double id of 42.0
							// becomes "42".
							vea = new ObviviaEntityAttribute(va.getId(),new Double(1),va.getName(),value);
							// Marking the attribute as added lets later persistence insert it
							// rather than update it.
							vea.setStatus(ObviviaEntityAttribute.STATUSADDED);
							_data.getObviviaEntity().addAttribute(vea);
						}
					}
				}
			}
		}
	}

	/**
	 * Given the processing option data look up the attribute name from the
	 * given parameter name.
	 * 
	 * 
	 * 
	 * @param _data
	 *            ProcessingOptionData - represents the procession option data.
	 * @param _argumentName
	 *            String - represents the processing parameter for the
	 *            attribute's name.
	 */
	protected String getAttributeName(ProcessingOptionData _data,
			String _argumentName) {
		String value = null;
		// Returns null when the option has no parameters or the parameter is absent; callers treat
		// null and empty alike.
		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null)
			value = params.getParameterValueString(_argumentName);

		return value;

	}

	/**
	 * Given the entity's id (N_ID in database) look up the entity from the
	 * database and then write the attribute.
	 * 
	 * 
	 * 
	 * @param _data
	 *            ProcessingOptionData - represents the procession option data.
	 * @param _component
	 *            ObviviaComponent - represents the contained component for the
	 *            topic's section.
	 * @param _entityID
	 *            Double - represents the database id of the entity.
	 * @param _element
	 *            Element - represents the destination element in the XML.
	 * @throw ObviviaOptionNotFoundException - Throws an exception to the caller.
	 *        The processing background handles the exception.
	 */
	protected void getAndWriteValue(ProcessingOptionData _data,
			ObviviaComponent _component, Double _entityID, Element _element)
			throws ObviviaOptionNotFoundException {

		String attributeName = getAttributeName(_data, "attribute");

		if (attributeName != null && attributeName.length() > 0) {

			ObviviaAttribute obviviaAttribute = _component
					.getAttributeByName(attributeName);

			if (obviviaAttribute != null) {
				ObviviaEntityFactory vef = new ObviviaEntityFactory(_data
						.getConnection());

				ObviviaEntity entity = null;

				try {
					// The entity is reloaded from the database so its current attributes can be
					// checked before writing.
					entity = vef.getEntityFromId(_entityID);
				} catch (Exception ex) {
					// Any lookup failure is rethrown as the option exception, keeping only the
					// message and dropping the cause.
					throw new ObviviaOptionNotFoundException(
							"Error while trying to get ObviviaEntity in attribute_from_id.getAndWriteValue : "
									+ ex.getMessage());
				}

				if (entity != null) {

					ObviviaEntityAttribute vea = (ObviviaEntityAttribute) entity
							.getAttributes().get(obviviaAttribute.getId());
					// An existing value is kept as is, so running this option again on the same
					// entity writes nothing.
					if (vea != null) {
						return;
					}

					// Write the attribute to database
					try {
						// The value is the entity's own id written as an integer string, stamped
						// with the data service's create date.
						_data
								.getDataService()
								.getPersistProcessor()
								.writeAttribute(
										_entityID,
										obviviaAttribute.getId(),
										com.obvivia.utilities.utilities
												.toIntegerString(_entityID),
										_data.getDataService().getCreateDate());
					} catch (Exception ex) {
						throw new ObviviaOptionNotFoundException(
								"Error while trying to write attribute to database in attribute_from_id.getAndWriteValue : "
										+ ex.getMessage());
					}

				}
			}
		}

	}
}
