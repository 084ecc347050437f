package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import gnu.regexp.RE;

import java.util.Vector;

import org.jdom.Element;

/**
 * ************************************************************************<br>
 * File         : com.obvivia.processing.options.special_validations<br>
 * <br>
 * Description  : This class contains a set of specific somewhat common validation functions. The validation being performed
 *                is set using two processing options parameters <br>
 *                <br>
 *                validation_type is used to determine the action being used. option values are <br>
 *                <br>
 *                    Begin With Cap<br>
 *                    Begin With String<br>
 *                    Terminal Punctuation<br>
 *                    Date Validation<br>
 *                    Numeric with decimals<br>
 *                <br>
 *                If Begin With String or Terminal Punctuation are used, the clarifying string used in comparison
 *                is in the param, clarifying_argument<br>
 *                <br>
 *                Finally, if Numeric with Decimals is used then clarifying argument indicates the number of allowed
 *                decimals<br>
 * <br>
 * Processing   : The object checks every load or clone and if the text does not pass the validation it adds an attribute, obvivia.incomplete. <br>
 *                <br>
 *************************************************************************
 */

public class special_validations extends com.obvivia.processing.options.BaseOption {
	
	
	
										  

	/**
	 * constructor
	 */
	public special_validations(){
		
	}
	
	
	/**
	 * This method is the master method that causes the processing option to fire
	 *@param _data = data object containing data to be used
	 *@exception ObviviaOptionNotFoundException = thrown whenever there is a problem
	 */
	public void fireProcessingOption(com.obvivia.processing.ProcessingOptionData _data) throws com.obvivia.exceptions.ObviviaOptionNotFoundException{
	
		Vector supportedProcesses;	
		com.obvivia.processing.ObviviaProcessingOption option;
		com.obvivia.design.ObviviaParameters params;
		String text = null;
		Element element;
		com.obvivia.design.ObviviaEntity entity;

		boolean complete = false;
		//set up the process types
		supportedProcesses = new Vector(2);
		Integer processType = new Integer (com.obvivia.processing.ProcessingOptionData.CLONE_PROCESS_TYPE);
		supportedProcesses.add(processType);
		processType = new Integer(com.obvivia.processing.ProcessingOptionData.LOAD_PROCESS_TYPE);
		supportedProcesses.add(processType);
		
		//check the processing options
		CheckOptionProcessTypeSupport("special_validations", supportedProcesses, _data);
		CheckOptionEventSupport("special_validations", "validation", _data);
		
		
		// The option must already be attached to the data; a null option would fail here, before
		// the parameter check below.
		option = _data.getProcessintOption();
		params = option.getParameters();
		if (params == null){
			throw new ObviviaOptionNotFoundException("special_validations.fireProcessingOption could not find parameters for the processing option");
		}	
			
		// On load the text comes from the JDOM element, and on clone it comes from the stored
		// entity data.
		if (_data.getProcessType() == com.obvivia.processing.ProcessingOptionData.LOAD_PROCESS_TYPE){
			//this requires and element source
			CheckOptionParameters("special_validations", _data, 13);
	
			element = _data.getElement();
			text = com.obvivia.utilities.DataUtilities.getTextFromElement(element); 
		}
		else{
			CheckOptionParameters("special_validations", _data, 140);
			entity = _data.getObviviaEntity();
			//let's get the text from the entity
			ObviviaEntityFactory vef =  new ObviviaEntityFactory(_data.getConnection());
		
			if (vef == null){
				throw new ObviviaOptionNotFoundException("Could not create ObviviaEntityFactory while calling special_validations.fireProcessingOption");
			}
		
			try{
				text = vef.getTextData(entity);
			}
			catch(ObviviaException ex){
				throw new ObviviaOptionNotFoundException(ex.getMessage());
			}
		}
		
		try{

			// When the text is null, or the type is missing or unrecognised, complete stays false
			// and the item is flagged incomplete.
			if (text != null){
				
			
				ObviviaParameter paramValidationType = null;
				paramValidationType = _data.getProcessintOption().getParameters().getNewStyleParameterByName("validation_type");
				if (paramValidationType != null){
			
					String validationType = paramValidationType.getValue();
					if (validationType != null && validationType.length() > 0){
						if (validationType.equalsIgnoreCase("Begin With Cap")){
							complete = beginsWithCap(text);
						}
						else if (validationType.equalsIgnoreCase("Begin With String")){
							
							complete = beginsWithString(_data, text);
									
					}
						else if (validationType.equalsIgnoreCase("Terminal Punctuation")){
						
							complete = endsWithPunctuation(_data, text);
				
						}
						else if (validationType.equalsIgnoreCase("Date Validation")){
						
							complete = isValidDate(_data, text);
						
						}
						else if (validationType.equalsIgnoreCase("Numeric With Decimals")){
						
							complete = isNumericWithDecimals(_data, text);
				
						}
					}
				}
			
			
			}
				
			// The flag is written as an attribute: on the element for load, and on the entity
			// otherwise.
			if (complete == false){
				if (_data.getProcessType() == com.obvivia.processing.ProcessingOptionData.LOAD_PROCESS_TYPE){
					element = _data.getElement();
					element.setAttribute("obvivia.incomplete", "yes");
				}
				else{
					entity = _data.getObviviaEntity();
					// These numeric arguments are passed as given to addAttribute; their meaning
					// lies in that method.
					entity.addAttribute(new Double(-100.0), 
							new Double(1.0), "obvivia.incomplete", "yes");
					
				}	
			}
		}
		catch(com.obvivia.exceptions.ObviviaException ex){
			throw new ObviviaOptionNotFoundException(ex.getMessage());
		}
	}
	
	private boolean beginsWithCap(String _text){
		
		
		if (_text != null){
			if (_text.length() > 0 ){
			// A first character that has no case, such as a digit or punctuation, counts as a
			// capital because toUpperCase leaves it as it is.
			String firstChar = _text.substring(0, 1);
			if (firstChar.toUpperCase().equals(firstChar)){	
				return true;
			}
		 }
		}
		return false;
	}
	
	private boolean isValidDate(ProcessingOptionData _data, String _text) throws ObviviaException{
		try{
		    
			// The pattern matches day-month-two-digit-year, separated by hyphens, as in "7-04-99".
			// It is not a calendar check: the alternations also accept a day of 0 or 29 in any
			// month.
			RE re = new RE("((0?[1-9])|([1-2]?[0-9])|(3?[0-1]))-((0?[1-9])|(1?[0-2]))-(\\d\\d)");
			
			if (re.isMatch(_text)){	
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception ex){
			// The message speaks of the parser, but any exception from building or matching the
			// pattern ends up here.
			throw new ObviviaException("Could not instantiate regular expression parser. Could not determine status of object in processing option, special_validations");
		}
		
		
	}
	
	private boolean beginsWithString(ProcessingOptionData _data, String _text) throws ObviviaException{
		ObviviaParameter paramClarifyingArg = null;
		paramClarifyingArg = _data.getProcessintOption().getParameters().getNewStyleParameterByName("clarifying_argument");
		if (paramClarifyingArg != null){
			String startsWith = paramClarifyingArg.getValue();
			// A parameter with a null value throws a NullPointerException from startsWith, which
			// is not caught here.
			return _text.startsWith(startsWith);
		}
		else{
			throw new ObviviaException("Processing option special_validations of type Begin With String must have a qualifying argument. Contact your Obvivia administrator");
		}
	}
	
	private boolean endsWithPunctuation(ProcessingOptionData _data, String _text) throws ObviviaException{
		ObviviaParameter paramClarifyingArg = null;
		paramClarifyingArg = _data.getProcessintOption().getParameters().getNewStyleParameterByName("clarifying_argument");
		if (paramClarifyingArg != null){
			String endsWith = paramClarifyingArg.getValue(); 
			if (endsWith != null && endsWith.length() != 0){
				int nCount = endsWith.length();
					// Each character of the argument is a separate allowed ending. For example,
					// ".!?" accepts text ending in any one of the three.
					if (nCount == 1){ //quick way if only one punctuation mark is legit
					
					return _text.endsWith(endsWith);
				}
				else{ //if more than one punctuation mark is legit, check each one
					String oneChar;
					int i;
					for (i = 0; i < nCount; i++){
						oneChar = endsWith.substring(i,i+1);
						if (_text.endsWith(oneChar)){
							return true;
						}
					}
					
					return false;
				}
			}
			else{
				throw new ObviviaException("Processing option special_validations of type Terminal Punctuation must have a qualifying argument. Contact your Obvivia administrator");
			}
		}
		else{
			throw new ObviviaException("Processing option special_validations of type Terminal Punctuation must have a qualifying argument. Contact your Obvivia administrator");
		}
	}
	private boolean isNumericWithDecimals(ProcessingOptionData _data, String _text) throws ObviviaException{
		ObviviaParameter paramClarifyingArg = null;
		paramClarifyingArg = _data.getProcessintOption().getParameters().getNewStyleParameterByName("clarifying_argument");
		if (paramClarifyingArg != null){
			String numberOfDecimalsString = paramClarifyingArg.getValue();
			// A value that is not an integer throws NumberFormatException, which escapes the
			// ObviviaException handling.
			Integer nDecimals = new Integer(numberOfDecimalsString);
			
			String regex  = null;
			
			// Text with no '.' must be digits only, whatever the decimal count.
			if (nDecimals.intValue() == 0 || _text.indexOf(".") == -1){
				regex = new String("\\d+");
				
			}
			else{
				// With 2 decimals the pattern is \d+[.]\d{0,2}, so "12." and "12.34" are accepted
				// and "12.345" depends on whether isMatch requires the whole text to match.
				regex = new String("\\d+[.]\\d{0,"+ nDecimals +"}");
			}	
			
			try{
				RE re = new RE(regex);
				if (re.isMatch(_text)){	
					return true;
				}
				else{
					return false;
				}
			}
			catch(Exception ex){
				throw new ObviviaException("Could not instantiate regular expression parser. Could not determine status of object in processing option, special_validations");
			}
		
		}
		else{
			throw new ObviviaException("Processing option special_validations of type Numeric With Decimals must have a qualifying argument. Contact your Obvivia administrator");
		}
	}

}
