package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.jdom.Attribute;

/*
 * This will give the user the ability to specify a source and destination attribute information and update the Raw Attributes
 * when a component is loaded.
 * Conditional support for whether the attribute should be over-written if it already exists for the component.
 */
public class populate_raw_attribute extends BaseOption
{
    /**
     * @param _data
     * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
     * We allow for the update and/or creation of raw attribute information.
     */
     public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
     {
         //Make sure we support this event.
         CheckOptionEventSupport("populate_raw_attribute","load_component", _data);
         // Writes element attributes into raw attributes when a raw-class 4 component is loaded.
         CheckOptionParameters("populate_raw_attribute",_data,29);

         //By default we have no overwrite support.
         boolean overwrite = false;

         //Check for the overwrite parameter.
         ObviviaParameters params = _data.getProcessintOption().getParameters();
         if (params != null)
         {
             ObviviaParameter param = params.getNewStyleParameterByName("overwrite");
             // A present "overwrite" parameter with a null value would throw a
             // NullPointerException here. Any value other than "yes" keeps overwrite off.
             if (param != null && param.getValue().equalsIgnoreCase("yes"))
             {
                 overwrite = true;
             }
         }

         //We will map our component.
         ObviviaComponent component =
                 (ObviviaComponent)_data.getLoadView().getEditView().findFromElement(_data.getElement());

         // Only components of raw class 4 are handled; all others are skipped.
         if (component != null && component.getRawClass() == ObviviaRawClass.TEXT)
         {

            //Iterate thru the elements configured attribute and load values.
             List listAttrs = _data.getElement().getAttributes();
             if (listAttrs != null)
             {
                 for (int nI=0; nI<listAttrs.size();nI++)
                 {
                     Attribute attr = (Attribute)listAttrs.get(nI);
                     if (attr != null)
                     {
                         // Only element attributes that match a component attribute by name are
                         // considered.
                         ObviviaAttribute obviviaAttr = component.getAttributeByName(attr.getName());
                         if (obviviaAttr != null)
                         {
                             try
                             {
                                 if (obviviaAttr.getIsRawAttribute())
                                 {
                                     // The raw id is found by matching the element's text against
                                     // existing raw text of the component's raw type.
                                     Double rawId = new Double(_data.getDataService().getPersistProcessor().GetDupeRawText(
                                             DataUtilities.getTextFromElement(_data.getElement()),
                                             component.getRawTypeId()));
                                     // No matching raw record (id zero or less) means the
                                     // attribute is neither written nor updated.
                                     if (rawId != null && rawId > 0)
                                     {
                                         //If it has a raw attribute, either overwrite if configured
                                         // or we can do nothing.
                                         if (hasRawAttribute(rawId,obviviaAttr.getId(),_data.getConnection()))
                                         {
                                             // An existing raw attribute is only updated when
                                             // overwrite is enabled; otherwise its value is kept.
                                             if (overwrite)
                                                _data.getDataService().getPersistProcessor().updateRawAttribute(rawId,obviviaAttr.getId(),attr.getValue());
                                         }
                                         else
                                         {
                                             _data.getDataService().getPersistProcessor().writeRawAttribute(rawId,obviviaAttr.getId(),obviviaAttr.getSequence(), attr.getValue());
                                         }
                                     }

                                 }
                             }
                             catch(Exception ex)
                             {
                              // The first failure aborts the remaining attributes, and the
                              // exception keeps only the message.
                              throw new ObviviaOptionNotFoundException(ex.getMessage());
                             }
                         }
                     }
                 }
             }
         }
     }


    /**
     * Returns false both when no row matches and when the query fails, so a failed check leads to
     * a write rather than an update.
     */
    private boolean hasRawAttribute(Double _rawId,Double _attribute_link_id, Connection _connection)
    {
        boolean found = false;
        try
        {
            String selectSql = new String(new StringBuffer("SELECT count(raw_id) as theCount from raw_attribute " )
                                                  .append(" WHERE raw_id = ")
                                                  .append(_rawId)
                                                  .append(" AND attribute_link_id = ")
                                                  .append(_attribute_link_id).toString());

            Statement stmnt = _connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectSql);
            if (rs.next())
            {
                long theCount = rs.getLong("theCount");
                if (theCount > 0)
                    found = true;
            }
            rs.close();
            stmnt.close();
        }
        catch(Exception e)
        {  /* Nothing to do here.*/ }

        return found;
    }


}
