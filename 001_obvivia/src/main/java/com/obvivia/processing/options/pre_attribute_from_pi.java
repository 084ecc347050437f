/*
 * Copies values from processing instructions written just before an element onto that element as
 * XML attributes during a load. fireProcessingOption reads the PI name from the "value" parameter.
 * It walks the parent's content backwards to the element and collects the values of the run of PIs
 * directly above it. It then resolves each "Attribute Name" parameter to an attribute of the
 * element's component and sets that attribute on the element. Pairing is positional, so the
 * topmost PI feeds the first "Attribute Name" parameter.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.ProcessingInstruction;

public class pre_attribute_from_pi extends BaseOption
{
  // load 
  public pre_attribute_from_pi() 
  {
  }    
  
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
    final String OPTION_NAME = "pre_attribute_from_pi";
    CheckOptionEventSupport(OPTION_NAME,"load_component_pre",_data);
    CheckOptionParameters(OPTION_NAME,_data,(17));
    try
    { 
      // pre-attribute name
      ObviviaParameters params = _data.getProcessintOption().getParameters();
      if (params != null)
      {
        // the "value" parameter is the PI name
        ObviviaParameter paramPIName = params.getNewStyleParameterByName("value");
        if (paramPIName != null)
        {
          String piName = paramPIName.getValue();
          // A null or empty PI name leaves the element untouched.
          if ((piName != null) && (piName.length() > 0))
          {
            Element thisElement = _data.getElement();
            if (thisElement != null)
            {
              // iterate preceding siblings, collecting the processing instructions
              Parent parent = thisElement.getParent();
              // Only an element parent is searched; the root element, whose parent is the
              // document, gets no attributes.
              if ((parent != null) && (parent instanceof Element))
              {
                Element parentElement = (Element) parent;
                java.util.List listContent = parentElement.getContent();
                if ((listContent != null) && (listContent.size() > 0))
                {
                  // Values are stored nearest-first: index 0 holds the PI directly above the
                  // element and the last index holds the topmost PI of the run.
                  java.util.Vector listPiValues = new java.util.Vector();
                  boolean foundThisElement = false;
                  // Scanning from the end of the content list means that, once the element's own
                  // entry is passed, each later item is an earlier sibling, in nearest-first
                  // order.
                  for (int nI=listContent.size()-1; nI >=0 ; nI--)
                  {
                    Content content = (Content)listContent.get(nI);
                    if (!foundThisElement)
                    {
                      if (content instanceof Element)
                      {
                        // Content that comes after the element in the list is skipped until the
                        // element's own entry is reached.
                        if (thisElement.equals((Element)content))
                        {
                          foundThisElement = true;
                        }
                      }
                    }
                    else
                    {
                      // Any non-PI content, including whitespace text or a comment between PIs,
                      // ends the run at the break below.
                      if (content instanceof ProcessingInstruction)
                      {
                        ProcessingInstruction pi = (ProcessingInstruction) content;
                        String wholePI = pi.getValue();
                        // have to squeeze out name, treat following text as value
                        if (wholePI.indexOf(piName) > -1)
                        {
                          // length must be greater than name plus a separator
                          if (wholePI.length() > piName.length()+1)
                          {
                            // The value is everything after the first name-length-plus-one
                            // characters; for name "color" and PI value "color red", substring(6)
                            // gives "red". A PI that contains the name but has nothing after the
                            // name and separator is skipped.
                            String piXmlValue = wholePI.substring(piName.length()+1);
                            listPiValues.add(piXmlValue);
                          }
                        }
                      }
                      else
                      {
                        // stop at the first sibling that is not a PI
                        break;
                      }
                    }
                  }
                  // A null edit view or no component for the element ends the option without
                  // setting attributes, even when PIs were found.
                  ObviviaEditView editView = _data.getLoadView().getEditView();
                  if (editView != null)
                  {	
                    ObviviaComponent component = (ObviviaComponent) editView.findFromElement(_data.getElement());
                    if (component != null)
                    {
                      // now we need to iterate parameters to get the attribute names
                      java.util.Vector listAttrNameParams = new java.util.Vector();
                      // Parameters named "Attribute Name", in any case, are gathered in list
                      // order, and that order decides which PI each one receives.
                      for (int nJ=0; nJ < params.getParameters().size(); nJ++)
                      {
                        ObviviaParameter param = (ObviviaParameter)params.getParameters().get(nJ);
                        if ((param != null) && (param.getName().equalsIgnoreCase("Attribute Name")))
                        {
                          listAttrNameParams.add(param);
                        }
                      }
                      for (int nK=0; nK < listAttrNameParams.size(); nK++)
                      {
                        ObviviaParameter param = (ObviviaParameter)listAttrNameParams.get(nK);
                        // PI's are iterated from bottom to top
                        // top corresponds to last pre-attribute
                        // check if we have a PI for this name
                        int nIdx = listPiValues.size()-1-nK;
                        // Example: PIs A, B, C above the element give listPiValues [C, B, A], so
                        // the first parameter gets index 2 (A), the second B and the third C. With
                        // only two PIs, a third parameter gets index -1 and is skipped.
                        if (nIdx > -1)
                        {
                          String attributeIdString = param.getValue();
                          if (attributeIdString != null)
                          {
                            // The parameter value must be a numeric attribute id of the component;
                            // the attribute's name, not the id, becomes the XML attribute name.
                            ObviviaAttribute obviviaAttribute = component.getAttribute(new Double(attributeIdString));
                            if (obviviaAttribute != null)
                            {
                              // If two parameters resolve to the same attribute name, the later
                              // parameter's PI value replaces the earlier one.
                              thisElement.setAttribute(obviviaAttribute.getName(), (String)listPiValues.get(nIdx));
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
    catch (Exception ex)
    {
      // Any failure, including a cast or number-format error, comes out as
      // ObviviaOptionNotFoundException carrying only the message.
      throw new ObviviaOptionNotFoundException(ex.getMessage());
    }	
  }
  
}
