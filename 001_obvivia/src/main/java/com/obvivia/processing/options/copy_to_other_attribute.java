package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 *
 * This class processes the copy_to_other_attribute processing option
 * <p>Title: CopyToOtherAttribute</p>
 * <p>Description: This processing option is a load option as opposed to an output option. It requires the
 * following parameters:
 *
 * </p>
 * <p>from_attribute: The linked attribute whose value is to be copied to the "To_Attribute"</p>
 * <p>to_attribute: The linked attribute whose value is to reflect the value of the "from_attribute"</p>
 * <p>overwrite: The legal values are "Yes" and "No". This parameter dictates whether or not the contents the "to_attribute" should be
 * overwritten if present. Legal values are Yes_No.</p>
 */

public class copy_to_other_attribute extends BaseOption implements com.obvivia.processing.ProcOptInterface {

    public copy_to_other_attribute() {
    }

    /**
     * The parameters hold attribute link ids, which are resolved to attribute names through the
     * load view's element definition before values are read or written.
     */
    public void fireProcessingOption( ProcessingOptionData _data ) throws ObviviaOptionNotFoundException {

    			//make sure we are on the correct event
    			CheckOptionEventSupport("copy_to_other_attribute", "load_component", _data);

    			//see if all parameters are available
    			CheckOptionParameters("copy_to_other_attribute", _data, ELEMENT);

        String fromAttributeLinkId=null;

        String toAttributeLinkId = null;

        String overwriteToAttribute = null;

        //get the parameters from the property panel
        com.obvivia.design.ObviviaParameters params = _data.getProcessintOption().getParameters();

        if(params != null)
        {
            //get the from attribute parameter
            ObviviaParameter param = params.getNewStyleParameterByName("from_attribute");

            if(param != null)
            {
                //from the param get the attribute
                fromAttributeLinkId = param.getValue();

                if(fromAttributeLinkId != null )
                {

                    //get the to attribute parameter
                    param = params.getNewStyleParameterByName("to_attribute");

                    if(param != null)
                    {
                        //set the link id of the to attribute
                        toAttributeLinkId  = param.getValue();

                        if(toAttributeLinkId != null)
                        {

                            //get the overwrite attribute parameter
                             param = params.getNewStyleParameterByName("overwrite");

                             // A missing overwrite parameter leaves the value null, and null
                             // behaves as "no" in the comparison below.
                             if(param != null) overwriteToAttribute  = param.getValue();

                            //first get the element
                            com.obvivia.design.ObviviaElement element = _data.getLoadView().find(_data.getElement());

                            //make sure we have this element defined
                            if(element != null){

                                //get the the attribute with the id that corresponds to the fromAttribute
                                Double fromAttributeLinkIdDouble = new Double(fromAttributeLinkId);
                                // A non-numeric link id throws NumberFormatException out of this
                                // method.
                                com.obvivia.design.ObviviaAttribute va = element.getAttribute(fromAttributeLinkIdDouble);

                                //test to make sure the attribute exists
                                if(va != null)
                                {

                                    //save the new "fromAttribute NAME"
                                    String fromAttributeName = va.getName();

                                    // An empty or missing source value means nothing is copied, so
                                    // the target is never cleared.
                                    if( fromAttributeName != null && fromAttributeName.length()> 0 )
                                    {

                                        //get the value of the fromAttribute
                                        String currentFromAttribute = _data.getElement().getAttributeValue(fromAttributeName);

                                        // An empty source value is treated the same as a missing
                                        // one.
                                        if(currentFromAttribute != null && currentFromAttribute.length() > 0 )
                                        {

                                            //get the value of the toAttribute
                                            Double toAttributeLinkIdDouble = new Double(toAttributeLinkId);
                                            va = element.getAttribute(toAttributeLinkIdDouble);

                                            if(va != null)
                                            {
                                                //set the toAttributeName
                                                String toAttributeName = va.getName();

                                                //save the to attibute's name
                                                if(toAttributeName != null && toAttributeName.length() > 0)
                                                {
                                                    //get the value of the toAttribute
                                                    String currentToAttribute = _data.getElement().getAttributeValue(toAttributeName);

                                                    //test for overwrite
                                                    if(currentToAttribute != null && currentToAttribute.length() >0)
                                                    {
                                                        // An existing non-empty target is replaced only when
                                                        // overwrite equals "yes", ignoring case. An empty or
                                                        // absent target is always filled.
                                                        if("YES".equalsIgnoreCase(overwriteToAttribute)) _data.getElement().setAttribute(toAttributeName,currentFromAttribute);
                                                    }
                                                    else
                                                    {
                                                        //finally-- we have validated the to attribute--set its value
                                                        _data.getElement().setAttribute(toAttributeName,currentFromAttribute);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }

                            }

                        }

                    }

                }
            }

        }

    }
}
