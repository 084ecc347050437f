package com.obvivia.processing.options;

import java.util.Vector;

/**
 * Holds only a static text conversion helper; firing the option itself does nothing.
 */
public class sgml_empty_to_xml_empty extends com.obvivia.processing.options.BaseOption {

	/**
	 * constructor
	 */
	public sgml_empty_to_xml_empty(){
		
	}
	
	
	/**
	 * This method is the master method that causes the processing option to fire
	 *@param _data = data object containing data to be used
	 *@exception ObviviaOptionNotFoundException = thrown whenever there is a problem
	 */
	public void fireProcessingOption(com.obvivia.processing.ProcessingOptionData _data) throws com.obvivia.exceptions.ObviviaOptionNotFoundException{
		// Firing has no effect because the conversion runs through
		// ConvertSgmlEmptyToXmlEmptyXMLHeader on the raw file text.
		return;
	}
	
	/**
	 * Converts SGML style empty tags to XML empty tags. The tag names are taken from the parameters of the
	 * sgml_empty_to_xml_empty option on the load_file_pre event of the load view. For each tag found,
	 * a "/" is inserted before the closing '>' so that <BR> becomes <BR/>.
	 * @param _xml = text to convert
	 * @param _loadView = load view holding the processing option
	 * @return the converted text
	 */

	public static String ConvertSgmlEmptyToXmlEmptyXMLHeader(String _xml, com.obvivia.design.ObviviaLoadView _loadView){
		// With a null load view, or no option, parameters or list, the input text comes back
		// unchanged.
		String temp = _xml;
	
		if (_loadView != null){
		
			com.obvivia.processing.ObviviaProcessingOption vpo = _loadView.getProcessingOption("sgml_empty_to_xml_empty", "load_file_pre");
			if (vpo != null){
				com.obvivia.design.ObviviaParameters params = vpo.getParameters();
				if (params != null){
				 Vector parameterList = params.getParameters();
			 
				 if (parameterList != null){
					int i = 0;
					for (i = 0; i < parameterList.size(); i++){
						
						int startPosition = 0;
						int endPosition = 0;
				
						
						com.obvivia.design.ObviviaParameter param= (com.obvivia.design.ObviviaParameter) parameterList.get(i);
						if (param!= null){

							
							String valueString = param.getValue();
							String searchString;

							
							if (valueString != null){
						 
							 if (valueString.length() > 0){
												
												// Four passes per tag name cover what may follow the
												// name: a space (attributes), '>', a carriage return
												// or a line feed. For example, "<BR>" becomes
												// "<BR/>" and "<IMG src=x>" becomes "<IMG src=x/>".
												searchString = new StringBuffer("<").append(valueString).append(" ").toString(); 
												startPosition = temp.indexOf(searchString);
												// The '>' is searched from just past the match, so
												// it is the first '>' after the tag opens. If the
												// name is not found, startPosition is -1 and the
												// search runs from 0, but the loop condition still
												// stops on startPosition.
												endPosition = temp.indexOf('>', startPosition + 1);
												while (startPosition > -1 && endPosition > -1){
													temp = new StringBuffer(String.valueOf(temp.substring(0, endPosition))).append("/").append(temp.substring(endPosition)).toString();
													// The next search starts at the old '>' index, which
													// is now the inserted '/', so the same tag is not
													// matched again.
													startPosition = temp.indexOf(searchString, endPosition);
													endPosition = temp.indexOf('>', startPosition + 1);
												}
										
												// A tag already written as "<BR/>" is matched by
												// none of the four patterns, so it is left alone.
												searchString = new StringBuffer("<").append(valueString).append(">").toString(); 
												startPosition = temp.indexOf(searchString);
												endPosition = temp.indexOf('>', startPosition + 1);
												while (startPosition > -1 && endPosition > -1){
													temp = new StringBuffer(String.valueOf(temp.substring(0, endPosition))).append("/").append(temp.substring(endPosition)).toString();
													startPosition = temp.indexOf(searchString, endPosition);
													endPosition = temp.indexOf('>', startPosition + 1);
												}
														
												searchString = new StringBuffer("<").append(valueString).append("\r").toString(); 
												startPosition = temp.indexOf(searchString);
												endPosition = temp.indexOf('>', startPosition + 1);
												while (startPosition > -1 && endPosition > -1){
													temp = new StringBuffer(String.valueOf(temp.substring(0, endPosition))).append("/").append(temp.substring(endPosition)).toString();
													startPosition = temp.indexOf(searchString, endPosition);
													endPosition = temp.indexOf('>', startPosition + 1);
												}
														

														searchString = new StringBuffer("<").append(valueString).append("\n").toString(); 
														startPosition = temp.indexOf(searchString);
														endPosition = temp.indexOf('>', startPosition + 1);
														while (startPosition > -1 && endPosition > -1){	
															temp = new StringBuffer(String.valueOf(temp.substring(0, endPosition))).append("/").append(temp.substring(endPosition)).toString();
															startPosition = temp.indexOf(searchString, endPosition);
															endPosition = temp.indexOf('>', startPosition + 1);
														}
														
							   }
							}
						   }
						}
					   }
					}
				   }
				}
			return temp;
			}
	
	
}
