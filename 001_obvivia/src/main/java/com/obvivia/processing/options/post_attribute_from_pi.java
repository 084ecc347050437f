package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.List;
import java.util.Vector;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.ProcessingInstruction;

/*
 * Process all the PIs directly following the element and use the content to update local attributes
 */

public class post_attribute_from_pi extends BaseOption
{

    /*
     * This processing option will copy the values of the processing instructions with the configured name
     * to the configured attributes.
     */
    public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
    {
          //Make sure we support this event.
         CheckOptionEventSupport("post_attribute_from_pi","load_component", _data);
         // Reads the processing instructions that directly follow the element and copies their
         // values onto element attributes.
         CheckOptionParameters("post_attribute_from_pi",_data,29);

         try
         {
            //First get the parameter that specifies what PI value to look for for this post-process element.
            ObviviaParameters params = _data.getProcessintOption().getParameters();
            if (params != null)
            {
                ObviviaParameter paramPIName = params.getNewStyleParameterByName("value");
                if (paramPIName != null)
                {
                    String piName = paramPIName.getValue();
                    if (piName != null && piName.length() > 0)
                    {
                        Element thisElement = _data.getElement();
                        if (thisElement != null)
                        {
                            //Get the parent so we can iterate through all the content.
                            Parent parent = thisElement.getParent();
                            // A root element, whose parent is the document, is not processed.
                            if (parent != null && parent instanceof Element)
                            {
                                Element parentElement = (Element)parent;
                                List listContent = parentElement.getContent();
                                if (listContent != null && listContent.size() > 0)
                                {
                                    //Iterate through the content.
                                    //Process only the PI content that follows this element
                                    Vector listPiValues = new Vector(); //These values will be in the order that the PIs follow the element.

                                    //Boolean to look for the thisElement and only processing the PIs that follow this element up until the next non-PI content.
                                    boolean foundThisElement = false;

                                    // PIs are gathered only after this element is found, and only
                                    // until the first content that is not a PI. Whitespace text
                                    // between them also ends the run.
                                    for (int nI=0;nI<listContent.size();nI++)
                                    {
                                        Content content = (Content)listContent.get(nI);
                                        if (!foundThisElement)
                                        {
                                            if (content instanceof Element)
                                            {
                                                if (thisElement.equals((Element)content))
                                                    foundThisElement = true;
                                            }
                                        }
                                        else
                                        {
                                            //Stop processing once we find content that is not a PI.
                                            if (!(content instanceof ProcessingInstruction))
                                                break;

                                            ProcessingInstruction pi = (ProcessingInstruction)content;

                                            //Get the data from the PI.
                                            //There is no way to get the data as name/value, so we get the whole
                                            //Thing and retrieve the data part based on the index.
                                            String wholePI = pi.getValue();
                                            // The check only tests that the name occurs anywhere
                                            // in the PI. The value is taken from the position
                                            // after the name's length plus one, for example name
                                            // "id" and data "id=42" give "42".
                                            if (wholePI.indexOf(piName) > -1 && wholePI.length() > piName.length()+1) //Look for at least one character for a value
                                            {
                                                //piName+'=', hence the plus one.
                                                String piXmlValue = wholePI.substring(piName.length()+1);
                                                listPiValues.add(piXmlValue);
                                            }

                                        }
                                    }

                                    //Now use our params to figure out what to update.
                                    //Try to map our component for the attribute.
                                    ObviviaEditView editView = _data.getLoadView().getEditView();
                                    if (editView != null)
                                    {
                                        ObviviaComponent component =
                                               (ObviviaComponent)editView.findFromElement(_data.getElement());
                                        if (component != null)
                                        {
                                            // PI values are matched in order to the "Attribute
                                            // Name" parameters that resolve to a component
                                            // attribute. Parameters that do not resolve do not use
                                            // up a value.
                                            int nCounter = 0;  //Index of the next PI value to use.
                                            for (int nJ =0; nJ < params.getParameters().size(); nJ++)
                                            {
                                                //Once we run out of PI values, it does not matter what else we do.
                                                if (nCounter >= listPiValues.size())
                                                    break;

                                               //Only the Attribute Name parameters are used.
                                               ObviviaParameter param = (ObviviaParameter)params.getParameters().get(nJ);
                                               if (param != null && param.getName().equalsIgnoreCase("Attribute Name"))
                                               {
                                                   //Attempt to get the attribute via its id
                                                   String attributeIdString = param.getValue();
                                                   if (attributeIdString != null)
                                                   {
                                                       // The parameter value must be a numeric attribute
                                                       // id; otherwise NumberFormatException ends the
                                                       // option.
                                                       ObviviaAttribute obviviaAttribute = component.getAttribute(Double.valueOf(attributeIdString));
                                                       if (obviviaAttribute != null)
                                                       {
                                                           // Sets the XML element attribute, not the stored
                                                           // value, so it takes effect for later load
                                                           // processing of the element.
                                                           thisElement.setAttribute(obviviaAttribute.getName(),(String)listPiValues.get(nCounter));
                                                           nCounter++;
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
        catch(Exception ex)
        {
            // Every failure, including bad ids, is reported as the option exception with only the
            // message kept.
            throw new ObviviaOptionNotFoundException(ex.getMessage());
        }
    }
}
