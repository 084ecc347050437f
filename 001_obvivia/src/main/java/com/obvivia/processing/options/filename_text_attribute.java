package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

import org.jdom.Attribute;

/**
 * This class will extract the multimedia file name value of this entity
 * and drop it in as a attrbute value for a specfic element in the text of this entity.<BR>
 * NOTE: No other XML formated text should be mixed in this text works best when only 
 * the xml tag is returned and no other text exists.<BR>
 * <BR>
 * <B>"ATTRIBUTE"</B> - This will be the attribute that will get the file name value.<BR>
 * <B>"TAG"</B> - This is the tag that will be lookedup for giving.  The existance of 
 * this tag is up to the user this will extract the first tag with this name found<BR>
 */
public class filename_text_attribute extends BaseOption {

	
	/**
	 * This will extract the multimedia file name value of this entity and drop it in as a attrbute value for a specfic element in the text of this entity.
	 * 
	 * @param _data The <CODE>ProcessingOptionData</CODE object to be processed.
	 * @see com.obvivia.processing.ProcessingOption
	 */
	public void fireProcessingOption(ProcessingOptionData _data) 
		throws
			ObviviaOptionNotFoundException {
		
		CheckOptionEventSupport(getClass().getName(), "extract_component", _data);
		CheckOptionParameters(getClass().getName(), _data, 1160);
		
		try {
			String sInfo = GetInfo(_data);
			if (sInfo != null && sInfo.length() > 0) {
				ObviviaParameters vpParameters = _data.getProcessintOption().getParameters();
				if (vpParameters != null) {
				    Vector vParameters = vpParameters.getParameters();
					if (vParameters != null) {
						ObviviaParameter vParameter = (ObviviaParameter)vParameters.get(0);
						if (vParameter != null) {
						    Vector vAttributes = vParameter.getOldStyleArgsAsAttributes();
							String sTag = null;
							String sAttribute = null;
							if (vAttributes != null) {
								for (int nI=0; nI < vAttributes.size(); nI++) {
									Attribute aAttribute = (Attribute)vAttributes.get(nI);
									// Names are matched case-insensitively, and only the first
									// parameter's old-style arguments are read.
									if (aAttribute.getName().equalsIgnoreCase("ATTRIBUTE"))
										sAttribute = aAttribute.getValue();
									else if (aAttribute.getName().equalsIgnoreCase("TAG"))
										sTag = aAttribute.getValue();
									// Stops at the first pair found, so later duplicates of
									// ATTRIBUTE or TAG are ignored.
									if (sTag != null && sAttribute != null)
										break;
								}
								if (sTag != null && sAttribute != null) {
								    String sText = _data.getText();
									if (sText != null) {
										// Only the first "<" plus tag match is used, so a tag
										// whose name begins with the configured one (e.g. "<imgx"
										// for tag "img") also matches.
										int nTagPos = sText.indexOf(new StringBuffer("<").append(sTag).toString());
										int nAttributePos = -1;
										if (nTagPos > -1)
											nAttributePos = sText.indexOf(sAttribute.toString(), nTagPos);
										// With no tag found, or no attribute found after the tag,
										// a complete new element with the file name as its
										// attribute is appended to the existing text.
										if (nTagPos <= -1 || nAttributePos <= nTagPos) {
											_data.setText(new StringBuffer(sText).append("<").append(sTag).append(" ").append(sAttribute).append("=\"").append(sInfo).append("\">").toString());
										}
										else {
											int nStartAttributeValue = -1;
											// The value is taken as the text between the first two
											// double quotes after the attribute name;
											// single-quoted values are not recognised.
											for (int nJ=nAttributePos; nJ < sText.length(); nJ++) {
												if (sText.charAt(nJ) == '"') {
													nStartAttributeValue = nJ;
													break;
												}
											}
											if (nStartAttributeValue > -1) {
											    int nEndAttributeValue = -1;
												for (int nJ=(nStartAttributeValue+1); nJ < sText.length(); nJ++) {
													if (sText.charAt(nJ) == '"') {
														nEndAttributeValue = nJ;
														break;
													}
												}
												if (nEndAttributeValue > -1) {
													// Keeps everything up to and including the opening
													// quote and from the closing quote on, so for text
													// `<img src="old">` and file "a.gif" the result is
													// `<img src="a.gif">`.
													_data.setText(new StringBuffer(sText.substring(0, (nStartAttributeValue + 1))).append(sInfo).append(sText.substring(nEndAttributeValue)).toString());
													
												}
											}
										}
									}
									else {
										// With null text the new tag is built with a closing
										// ">", like the append branch above.
										_data.setText(new StringBuffer("<").append(sTag).append(" ").append(sAttribute).append("=\"").append(sInfo).append("\">").toString());
									}
									
								}
							}
						}
					}
				}
			}
		}
		catch(ObviviaException ve) {
			// Any lookup failure is rethrown as ObviviaOptionNotFoundException, keeping the
			// message.
			throw(new ObviviaOptionNotFoundException(new StringBuffer("Error in ").append(this.getClass().getName()).append(": ").append(ve.getMessage()).toString()));
		}
	}
	
	/**
	 * This method will extract the necssary information that must be inserted to update this object.
	 * 
	 * @param _data Data neccessary to extract information needed.
	 * @return the multimedia file name of the entity as a string
	 * @exception com.obvivia.exceptions.ObviviaException
	 */
	protected String GetInfo(ProcessingOptionData _data) 
		throws
			ObviviaException {

	    // The factory fills the entity's multimedia info in place before the file name is read
	    // from it.
	    ObviviaEntityFactory vefFactory = new ObviviaEntityFactory(_data.getConnection());
		// A constructor never returns null, so this branch always runs and the null return is
		// unreachable.
		if (vefFactory != null) {
			vefFactory.populateMMInfo(_data.getObviviaEntity());
			return(_data.getObviviaEntity().getMmFilename());
		}
		return(null);
	}

}
