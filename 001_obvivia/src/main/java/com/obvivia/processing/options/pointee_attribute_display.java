package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * This will allow you to display an attribute from a pointers pointee.
 */
 public class pointee_attribute_display extends attribute_default_nav_display
 {

     /**
      * This will allow you display a pointee attribute via the pointer.
      * @param _data
      * @throws com.obvivia.exceptions.ObviviaOptionNotFoundException
      */
    @Override
 	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
     {
         //Make sure we support this event
         CheckOptionEventSupport("pointee_attribute_display","navigator_display", _data);
         // Shows an attribute of the entity the pointer refers to.
         CheckOptionParameters("pointee_attribute_display",_data,1160);

         ObviviaEntity pointee = GetPointee(_data);
         if (pointee != null)
         {
             ObviviaEntityAttribute attr = null;
             Double attrLinkId = GetAttributeLinkId(_data);
             // A missing or zero attribute link id means nothing is displayed.
             if (attrLinkId != null && attrLinkId > 0)
             {
                attr = (ObviviaEntityAttribute)pointee.getAttributes().get(attrLinkId);
                if (attr != null)
                {
                    String attrValue = attr.getValue();
                    // Empty values are skipped, so the display only changes for attributes that
                    // have content.
                    if (attrValue != null && attrValue.length() > 0)
                        SetDisplayForAttributeValue(_data,attr.getName(),attrValue);
                }
             }
         }
     }

     //Get entity information for the pointee of the pointer.
     ObviviaEntity GetPointee(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
     {
         // Returns null when the entity is not a pointer or has no pointee; callers must check for
         // null.
         ObviviaEntity pointee = null;
         ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
         if (vef != null)
         {
             try
             {
                //Remap the entity
                ObviviaEntity pointerEntity = vef.getEntityFromId(_data.getObviviaEntity().getId());
                if (pointerEntity != null)
                {
                    //This should only work for a pointer, so check the raw class.
                    int rawClass = pointerEntity.getRawClass();
                    // Raw class 1 is treated as a pointer; any other class yields no pointee.
                    if (rawClass == ObviviaRawClass.POINTER)
                    {
                        //Get the pointee entity id from the pointer data.
                        Double pointeeEntityId = vef.getPointerData(pointerEntity);
                        // A missing or non-positive pointee id means no pointee is reloaded.
                        if (pointeeEntityId != null && pointeeEntityId > 0)
                        {
                            //Remap the pointee using its entity id.
                            pointee = vef.getEntityFromId(pointeeEntityId);
                        }
                    }
                }
             }
             catch(Exception ex)
             {
                // Factory errors surface as the option exception instead of being logged.
                throw new ObviviaOptionNotFoundException("Error while trying to get pointee info for display: "+ex.getMessage());
             }
         }
         return pointee;
     }

 }
