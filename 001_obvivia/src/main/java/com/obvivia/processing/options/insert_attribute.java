/*
 * Stamps a configured attribute with the current date whenever an entity is added or edited. The
 * option first passes its supported process types (clone and load) and events (post_add,
 * post_edit) to the BaseOption check helpers. On the load path the component and entity id come
 * from the incoming XML element. On the other path they come from the edit view's mapping of the
 * entity's rule relation and from the entity itself. Both paths read the attr_link_id parameter
 * and call storeAttributeValue only when the link id and the entity id are both positive.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.jdom.Attribute;

public class insert_attribute extends BaseOption
{

    public insert_attribute() {}

    public void fireProcessingOption(ProcessingOptionData _data)
        throws ObviviaOptionNotFoundException
    {
        Vector supportedProcesses = new Vector(2);
        supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
        supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
        CheckOptionProcessTypeSupport("insert_attribute", supportedProcesses, _data);
        Vector supportedEvents = new Vector(2);
        supportedEvents.add("post_add");
        supportedEvents.add("post_edit");
        CheckOptionEventSupport("insert_attribute", supportedEvents, _data);
        if(_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
        {
            CheckOptionParameters("insert_attribute", _data, 45);
            ObviviaComponent component = (ObviviaComponent)_data.getEditView().findFromElement(_data.getElement());
            DataUtilities.getTextFromElement(_data.getElement());
            // If the element maps to no component in the edit view, the option ends without
            // storing anything.
            if(component == null)
                return;
            Double attributeLinkId = getAttributeLinkId(_data);
            Double entityID = DataUtilities.getEntityId(_data.getElement());
            // A missing attr_link_id parameter gives a null link id, and a zero or negative id
            // fails the positive test, so in both cases nothing is stored and no error is raised.
            if(entityID != null && attributeLinkId != null && attributeLinkId.doubleValue() > 0.0D && entityID.doubleValue() > 0.0D)
                storeAttributeValue(_data, component, entityID, attributeLinkId);
        } else
        {
            CheckOptionParameters("insert_attribute", _data, 164);
            ObviviaComponent component = _data.getEditView().getMappedItem(_data.getObviviaEntity().getRuleRelationId());
            if(component == null)
                return;
            Double attributeLinkId = getAttributeLinkId(_data);
            Double entityID = _data.getObviviaEntity().getId();
            if(entityID != null && attributeLinkId != null && attributeLinkId.doubleValue() > 0.0D && entityID.doubleValue() > 0.0D)
                storeAttributeValue(_data, component, entityID, attributeLinkId);
        }
    }

    /**
     * Returns null when the option has no parameters or attr_link_id is absent or empty;
     * non-numeric text makes the Double constructor throw NumberFormatException, which is not
     * caught here.
     */
    private Double getAttributeLinkId(ProcessingOptionData _data)
    {
        Double attributeLinkId = null;
        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if(params != null)
        {
            String attributeIdString = params.getParameterValueString("attr_link_id");
            if(attributeIdString != null && attributeIdString.length() > 0)
                attributeLinkId = new Double(attributeIdString);
        }
        return attributeLinkId;
    }

    /**
     * Does nothing when the component has no attribute for the link id; any storage failure is
     * rethrown as ObviviaOptionNotFoundException carrying only the message.
     */
    private void storeAttributeValue(ProcessingOptionData _data, ObviviaComponent _component, Double _entityID, Double _attributeLinkId)
        throws ObviviaOptionNotFoundException
    {
        ObviviaAttribute obviviaAttr = _component.getAttribute(_attributeLinkId);
        if(obviviaAttr != null)
            try
            {
                boolean isNew = true;
                // An existing stored value for this entity and link id sets isNew to false, and
                // that flag is passed on to storeAttribute.
                if(_data.getDataService().getPersistProcessor().getEntityAttributeValue(_entityID, _attributeLinkId) != null)
                    isNew = false;
                // The pattern gives a two-digit month, a two-digit day and a four-digit year
                // separated by slashes, taken from the JVM's default time zone and clock.
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                String rightNow = format.format(new Date());
                // The attribute takes its name from the component's attribute definition and its
                // value from the formatted date string.
                Attribute attr = new Attribute(obviviaAttr.getName(), rightNow);
                _data.getDataService().storeAttribute(_data.getConnection(), _entityID, attr, _component, obviviaAttr, isNew, true);
            }
            catch(Exception ex)
            {
                throw new ObviviaOptionNotFoundException(ex.getMessage());
            }
    }
}
