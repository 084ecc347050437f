/*
 * Checks whether a value's text looks like a number during clone or load validation, and flags the
 * value incomplete when it does not. When loading, the text comes from the JDOM element. When
 * cloning, it comes from the entity through ObviviaEntityFactory. The same process-type test later
 * decides where the incomplete flag goes. Failures from the factory or from setting up the regex
 * surface as ObviviaOptionNotFoundException.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import gnu.regexp.RE;

import java.util.Vector;

import org.jdom.Element;

/**
 * This processing option is used to validate that the object is a valid numeric value.
 * The valid digit regular expression pattern is hard coded.
 */
public class validate_numeric extends BaseOption {
  
  /**
   * Constructor
   */
  public validate_numeric() {
  }
  
  /**
   * Calls the Obvivia validate_numeric processing option.
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

    boolean isNumber = false;
    String testText = null;

    Vector supportedProcesses = new Vector (2);
    supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
    supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
    CheckOptionProcessTypeSupport("validate_numeric", supportedProcesses, _data);
    CheckOptionEventSupport("validate_numeric", "validation", _data);


    // Both branches call CheckOptionParameters before reading the text, each with its own numeric
    // code.
    if (_data.getProcessType() == _data.LOAD_PROCESS_TYPE) {
      CheckOptionParameters("validate_numeric", _data, 13);
      Element element = _data.getElement();
      testText = DataUtilities.getTextFromElement(element);
    } else {
      CheckOptionParameters("validate_numeric", _data, 140);
      ObviviaEntity entity = _data.getObviviaEntity();
      ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
      if (vef == null) {
        throw new ObviviaOptionNotFoundException("Could not create ObviviaEntityFactory while calling constrain_charater_length.fireProcessingOption");
      }
      try {
        testText = vef.getTextData(entity);
      }
      catch (ObviviaException ex) {
        throw new ObviviaOptionNotFoundException(ex.getMessage());
      }
    }
    try {
      // A null text leaves isNumber false, so missing text is flagged incomplete just like
      // non-numeric text.
      if (testText != null) {
        try {
          // The pattern is an optional minus, one or more digits, then any dots and digits. For
          // example, "-42" and "3.5" match, while ".5" and "+1" do not, because a digit must come
          // first.
          RE regularExpressionParser = new RE("[-]{0,1}\\d+[.]*\\d*");
          if( regularExpressionParser.isMatch(testText) ) {
            isNumber = true;
          }
        }
        catch (Exception ex) {
            throw new ObviviaException("Could not instantiate regular expression parser. Could not determine status of object in processing option, validate_numeric");
        }
      }
      if (!isNumber) {
        if (_data.getProcessType() == _data.LOAD_PROCESS_TYPE) {
          Element element = _data.getElement();
          // The flag is only ever set to yes here; a value that passes does not clear an earlier
          // flag.
          element.setAttribute("obvivia.incomplete", "yes");
        } else {
          ObviviaEntity entity = _data.getObviviaEntity();
          entity.addAttribute( new Double(-100), new Double(1), "obvivia.incomplete", "yes");
        }
      }
    }
		catch (ObviviaException ex) {
			throw new ObviviaOptionNotFoundException(ex.getMessage());
		}
  }
  
}
