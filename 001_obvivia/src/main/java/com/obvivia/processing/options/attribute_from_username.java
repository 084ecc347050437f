/*
 * Stores the data service's current user name as an entity attribute, the attribute being chosen
 * by the numeric id in the "attribute name" parameter. fireProcessingOption checks that the
 * process is a clone or load and that the event is post_add or clone_post, then picks the entity.
 * On load it uses the component and id found from the XML element; for clone_post usage it uses
 * the clone's target; otherwise it uses the source entity. writeUserNameAttribute then resolves
 * the component attribute, copies the name onto the element when one is given and stores it
 * through the data service.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This option writes the current user's name to the attribute specified
 * as a parameter.
 * 
 * 
 */
public class attribute_from_username extends BaseOption {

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
		CheckOptionProcessTypeSupport("attribute_from_username", 
				supportedProcesses, _data);

		Vector supportedEvents = new Vector(2);
		supportedEvents.add("post_add");
		supportedEvents.add("clone_post");
		CheckOptionEventSupport("attribute_from_username", supportedEvents,
				_data);

		if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
			CheckOptionParameters("attribute_from_username", _data, 45);
			ObviviaComponent component = (ObviviaComponent) _data.getEditView()
					.findFromElement(_data.getElement());

			if (component != null) {
				Double entityID = com.obvivia.utilities.DataUtilities
						.getEntityId(_data.getElement());
				// Null, zero or negative ids are skipped, because the persisted lookup and the
				// store below both key on this id.
				if (entityID != null && entityID > 0)
					writeUserNameAttribute(_data, component, entityID, _data.getElement());
			}
		} else if (_data.getProcessintOption().getUsage().equalsIgnoreCase("clone_post")) {
			// Usage clone_post works on the clone's target side: both the component map and the
			// entity come from the target edit view, unlike the final branch, which uses the
			// source edit view and entity.
			CheckOptionParameters("attribute_from_username", _data, 278540);	
			ObviviaComponent component = _data.getTargetEditView().getMappedItem(
				_data.getTargetObviviaEntity().getRuleRelationId());
			
			if(component != null)
				writeUserNameAttribute(_data, component, 
					_data.getTargetObviviaEntity().getId(), null);
			
		} else {
	
			CheckOptionParameters("attribute_from_username", _data, 172);
			
			ObviviaComponent component = _data.getEditView().getMappedItem(
					_data.getObviviaEntity().getRuleRelationId());
			
			// No element is passed outside load, so only the stored value changes and no XML is
			// touched.
			if(component != null)
				writeUserNameAttribute(_data, component, 
					_data.getObviviaEntity().getId(), null);
		}
	}
	
	/**
	 * This writes the value and stores the attribute.
	 * 
	 * @param _data ProcessingOptionData - represents the containing 
	 * processing options meta data.
	 * @param _component ObviviaComponent - represents the containing component.
	 * @param entityID Double - represents the id of the entity.
	 * @param element Element - represents the destination JDOM element.
	 */
	private void writeUserNameAttribute(ProcessingOptionData _data,
			ObviviaComponent _component,Double entityID, Element element) 
			throws ObviviaOptionNotFoundException {
		
		String userName = _data.getDataService().getUserName();
		// A null or empty user name writes nothing at all, neither to the element nor to storage.
		if (userName != null && userName.length() > 0) {

			ObviviaParameters params = _data.getProcessintOption()
					.getParameters();

			if (params != null) {
				ObviviaParameter paramName = 
					params.getNewStyleParameterByName("attribute name");
				if (paramName != null) {
					String attrIdString = paramName.getValue();
					if (attrIdString != null && attrIdString.length() > 0) {
						// The parameter holds a numeric attribute link id, not a name; a
						// non-numeric value makes this constructor throw NumberFormatException,
						// which is outside the try below.
						Double attributeLinkId = new Double(attrIdString);
						// Add the attribute. First we need the
						// componentattribute.
						ObviviaAttribute obviviaAttribute = _component
								.getAttribute(attributeLinkId);

						if (obviviaAttribute != null) {
							String attrName = obviviaAttribute.getName();
							if (attrName != null && attrName.length() > 0) {
								Attribute attr = new Attribute(attrName,
										userName);
								if (element != null) {
									element.setAttribute(attrName,
											userName);
								}

								try {
									// isNew turns false once the persistence processor already
									// holds a value for this entity and link id; the last
									// storeAttribute argument is true where attribute_from_value
									// passes its overwrite setting.
									boolean isNew = true;
									if(_data.getDataService().getPersistProcessor()
											.getEntityAttributeValue(entityID,
												attributeLinkId) != null) {
										isNew = false;
									}
									
									_data.getDataService().storeAttribute(
										_data.getConnection(),entityID, 
										attr, _component, 
										obviviaAttribute,isNew,true);
								} catch (Exception ex) {
									// Any lookup or store failure is rethrown carrying only the
									// original message.
									throw new ObviviaOptionNotFoundException(ex
											.getMessage());
								}
							}
						}
					}
				}
			}
		}
	}
}
