package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.Text;

/**
 * This processing option takes the text in the element and the tag name given in the "tag" parameter. It
 * looks for that tag in the text and extracts the text inside it. It then removes the text of the parent element
 * and puts the found text there instead.
 */
public class store_descendant_in_parent  extends BaseOption {
	
	
	public store_descendant_in_parent(){
		
	}	
	
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException{
		ObviviaParameters vps;
		// Runs on load_component only; the tag name comes from the "tag" parameter.
		CheckOptionEventSupport("store_descendant_in_parent", "load_component", _data);
			
		CheckOptionParameters("store_descendant_in_parent", _data, ELEMENT);
		vps = _data.getProcessintOption().getParameters();
		
		
		if (vps != null){
			String componentTagName = vps.getParameterValueString("tag");
			if (componentTagName != null){
				if (!componentTagName.equals("")){
				
					String componentTag = new StringBuffer("<").append(componentTagName).append(">").toString(); 
				
				
					String componentTagEnd = new StringBuffer("</").append(componentTagName).append(">").toString(); 
				//now we have to grab it out of our own text
				Element currentElement = _data.getElement();
				// getText returns only this element's direct text, so the tag must appear
				// literally in that text and not as a child element.
				String currentText = currentElement.getText();
				String textToGrab = null;
				int startOfTag = currentText.indexOf(componentTag);
				int endOfTag  = currentText.indexOf(componentTagEnd);
				//no nice error for this one. no tag then just do nothing. it is not an error in the code
				if (startOfTag > -1 && endOfTag > 0){
				
					//add to the start of tag to move past it to grab just the text
					int startOfTagText = startOfTag + componentTag.length();
					textToGrab = currentText.substring(startOfTagText, endOfTag);
				
					//the text goes into the immediate parent element
					Parent parent = _data.getElement().getParent();
					if (parent != null && parent instanceof Element){
						Element parentElement = (Element)parent;
						// The parent's existing text is removed first, so the grabbed text
						// replaces it instead of being added to it.
						DataUtilities.removeTextFromElement(parentElement);
						//put the text into a text
						Text newText = new Text(textToGrab);
					
						parentElement.addContent(newText);
					}
				}
			}
		}
		}
	}

}
