package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;

import gnu.regexp.RE;

import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;

/******************************************************************************
 * Validates that a text value matches a regular expression, and sets
 * the obvivia.incomplete attribute if neccessary. <br>
 * 
 * Parameters:<br>
 * [1] : attribute name (optional) : Attribute in the element/entity that
 *                                   contains the value to be validated. If
 *                                   not filled in, the text of the component
 *                                   is used instead. <br>
 * 
 * [2] : regular_expression : A regular expression which must be matched
 *                            during validation. <br>
 ******************************************************************************/
public class regular_expression_validation extends BaseOption 
{
public regular_expression_validation(){};

/**
 * Runs only for clone and load processing on the validation event. A value that is missing, or
 * that fails to match, marks the component incomplete. A match leaves it unchanged.
 */
public void fireProcessingOption(ProcessingOptionData _data)
	throws ObviviaOptionNotFoundException
	{
	boolean 		bIsComplete = false;
	
	Vector supportedProcesses = new Vector(2);
	supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
	supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));	
	CheckOptionProcessTypeSupport("regular_expression_validation", supportedProcesses, _data);

	CheckOptionEventSupport("regular_expression_validation", "validation", _data);

	//******************************************************************
	//	Check to see if the paramaters exist
	//******************************************************************
	ObviviaProcessingOption option = _data.getProcessintOption();
	ObviviaParameters params = option.getParameters();
	if (params == null)
		throw new ObviviaOptionNotFoundException("regular_expression_validation.fireProcessingOption could not find parameters for the processing option");
  
  String attributeLinkId = null;
  // The attribute parameter is optional. When it is absent, the component text is validated
  // instead.
  ObviviaParameter attribParam = params.getNewStyleParameterByName("attribute name");
  if (attribParam != null)
    attributeLinkId = attribParam.getValue();

  String regExp = null;
	ObviviaParameter regExpParam = params.getNewStyleParameterByName("regular_expression");
	if (regExpParam == null)
		throw new ObviviaOptionNotFoundException("regular_expression_validation.fireProcessingOption could not find parameters for the processing option");
  regExp = regExpParam.getValue();
  // An empty expression is rejected like a missing one, so every run has a pattern to test
  // against.
  if (regExp == null || regExp.length() < 1)
    throw new ObviviaOptionNotFoundException("regular_expression_validation.fireProcessingOption could not find parameters for the processing option");

	String value = null;

	if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
	{
    //*************************************************************
    //  For load processing, get the string to check from either
		//  the element text or an attribute
    //*************************************************************
		CheckOptionParameters("regular_expression_validation", _data, 29);
		Element ele = _data.getElement();
    if (attributeLinkId == null)
    {
      //**************************
      //  Get value from the text
      //**************************
      value = DataUtilities.getTextFromElement(ele);
    }
		else
    {
			//*********************************
			//  Get the value from the attribute
			//*********************************
      ObviviaLoadView loadView = _data.getLoadView();
			ObviviaElement mappedItem = loadView.getMappedItem(ele.getName());
			if (mappedItem != null)
      {
				// The parameter value is parsed as a Double link id, so a non-numeric value throws
				// NumberFormatException here.
				ObviviaAttribute attr = mappedItem.getAttribute(new Double(attributeLinkId));
				if (attr != null)
        {
					String attrName = attr.getName();
					// If the element has no mapping or the attribute is not found, value stays
					// null and the component is marked incomplete.
					value = ele.getAttributeValue(attrName);
				}
			}
		}
  }
  else
  {
    //*****************************************************************
    //  For clone processing, validate either the entity text or attribute
    //*****************************************************************
    CheckOptionParameters("regular_expression_validation", _data, 140);
		ObviviaEntity obviviaEntity = _data.getObviviaEntity();
    if (attributeLinkId == null)
    {
      //**********************
      //  Get entity text
      //**********************
			ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
			if (vef == null)
  			throw new ObviviaOptionNotFoundException("Could not create ObviviaEntityFactory while calling constrain_charater_length.fireProcessingOption");

      try 
      {
        value = vef.getTextData( obviviaEntity );
      } 
      catch ( ObviviaException e ) 
      {
  	    throw new ObviviaOptionNotFoundException(e.getMessage());
      }
    }
		else
    {
			//*******************************
			//  Get value from the attribute
			//*******************************
			Hashtable hash = obviviaEntity.getAttributes();
			// Entity attributes are keyed by Double link id, so the lookup key must be built as a
			// Double to match.
			ObviviaEntityAttribute vea = (ObviviaEntityAttribute)hash.get(new Double(attributeLinkId));
			if (vea != null)
				value = vea.getValue();
		}
  }
  
  try 
  {
  	//**********************************************
    //  See if the string matches the expression
		//**********************************************
    if (value != null)
    {
      try 
      {
        // The pattern is compiled on every call. A bad pattern is reported through the outer catch
        // as a ObviviaOptionNotFoundException.
        RE regExpValidator = new RE(regExp);
        // isMatch tests the whole string, so "1" against "[0-9]" matches but "12" does not.
        if (regExpValidator.isMatch(value)) 
          bIsComplete = true;
      } 
      catch ( Exception ex ) 
      {
        throw new ObviviaException("Could not instantiate regular expression parser. Could not determine status of object in processing option, validate_numeric");
      }
    }
    
    // A null value skips matching, so bIsComplete stays false and the component is flagged.
    if (!bIsComplete)
    {
      if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
      {
        //******************************************
        //  Add the obvivia.incomplete attribute in load parse
        //******************************************
        Element ele = _data.getElement();
        ele.setAttribute("obvivia.incomplete", "yes");
      }
      else
      {
    	  //**********************************************
			  //  Add the obvivia.incomplete attribute in entity table
			  //**********************************************
			  ObviviaEntity entity = _data.getObviviaEntity();
			  // The incomplete flag is added under the fixed link id -100.
			  entity.addAttribute( new Double(-100.0), new Double(1.0), "obvivia.incomplete", "yes" );
      }
    }
  }
  catch (ObviviaException ex)
  {
    throw new ObviviaOptionNotFoundException(ex.getMessage());
  }
}
}
