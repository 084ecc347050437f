/*
 * For a load_component event, replaces the text of named ancestor elements with the text of the
 * current JDOM element. Each parameter's raw value is split into ancestor names, and for each name
 * the nearest enclosing element with that name is found. That ancestor's text is then cleared and
 * the current element's text is added in its place. The event and parameter checks run before any
 * parameter is read.
 */
package com.obvivia.processing.options;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.Text;

/**
 * ************************************************************************<br>
 * File         : com.obvivia.processing.options.store_in_ancestor.java<br>
 * <br>
 * Processing   : Copies the text of the current element into each ancestor named in the option parameters,
 *                replacing the text of that ancestor.
 *************************************************************************
 */
public class store_in_ancestor extends com.obvivia.processing.options.BaseOption implements com.obvivia.processing.ProcOptInterface{

	
	public store_in_ancestor(){
		
	}

	
	
	
	public void fireProcessingOption(com.obvivia.processing.ProcessingOptionData _data) throws com.obvivia.exceptions.ObviviaOptionNotFoundException{
		com.obvivia.design.ObviviaParameters params;
		
		com.obvivia.design.ObviviaParameter param;
		String ancestorNames;
		
		CheckOptionEventSupport("store_in_ancestor", "load_component", _data);
			
		CheckOptionParameters("store_in_ancestor", _data, ELEMENT);
		
		params = _data.getProcessintOption().getParameters();
		if (params != null){
		       Vector parameterList = params.getParameters();
		       if (parameterList != null){
		 
		    	   int j;
		    	   for (j = 0; j < parameterList.size(); j++){
		    		   param= (com.obvivia.design.ObviviaParameter) parameterList.elementAt(j);
	    		   		if (param!= null){
	    		   		
				  
						   	//get the names of the ancestors to store the text in
	    		   			ancestorNames = param.getRaw();
						    if (ancestorNames.length() > 0){
						    	
						    	// The default StringTokenizer splits on spaces, tabs, newlines,
						    	// carriage returns and form feeds, so a value such as "chapter
						    	// section" targets two ancestors.
						    	StringTokenizer st = new StringTokenizer(ancestorNames);
						    	  while(st.hasMoreTokens()){
						    		  // A name with no matching ancestor yields null and is
						    		  // skipped without error.
						    		  Element ancestorElement = findAncestorNamed(st.nextToken(), _data.getElement());
						    		  
						    		  
						    	
										   // The ancestor's text is cleared before the new text is
										   // added, so an empty child text leaves the ancestor
										   // with no text at all.
										   if (ancestorElement != null){
											   String elementTextAsString;
											   Text text;
											   
											   //remove text from the ancestor element
											   com.obvivia.utilities.DataUtilities.removeTextFromElement(ancestorElement);	
											   
											   
											   //grab all text from the child
											   elementTextAsString = com.obvivia.utilities.DataUtilities.getTextFromElement(_data.getElement());
											   if (elementTextAsString!= null){
												   if (elementTextAsString.length() > 0){
													    text = new Text(elementTextAsString);
													 ancestorElement.addContent(text );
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
	
	
	/**
	 * The search starts at the parent, so the element itself never matches. Non-Element parents
	 * such as the Document are passed over, and null is returned once the root is passed.
	 */
	private Element findAncestorNamed( String _wrapperToFind, Element _elementDescendant){
		Parent parent;
		Element possibleElement;
		//go up the tree looking for an element with the wanted name
		
		
		parent = _elementDescendant.getParent();
		while (parent != null){
			if (parent instanceof Element){
				possibleElement = (Element)parent;
				if (possibleElement.getName().equals(_wrapperToFind)){
						return possibleElement;
				}
			}
			
			parent = parent.getParent();
		}
		
		
		return null;
	}
	
	/**
	 * Only direct Text children are copied, each appended as a new string; nested elements and
	 * their text are ignored.
	 */
	private void copyTextContent(Element _eleTransferFrom, Element _eleTransferTo){
		  List list = _eleTransferFrom.getContent();
		  Text txt;
		  if (list != null){
			  for (int i = 0; i < list.size(); i++){
				  if (list.get(i) instanceof org.jdom.Text){
					  txt = (Text)list.get(i);
				  
					  _eleTransferTo.addContent(txt.getText());
				  }}}
	}
	
		}
