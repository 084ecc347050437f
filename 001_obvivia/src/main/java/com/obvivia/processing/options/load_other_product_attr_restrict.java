package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;

import org.jdom.Element;

/**
 * Load option that fires only when the element's linked attribute is present and differs from the
 * configured value, ignoring case.
 */
public class load_other_product_attr_restrict extends load_other_product implements ProcOptInterface
{
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
	{
		// check processing option event support
		this.CheckOptionEventSupport(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), "load_component", _data);		
		CheckOptionParameters(this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1), _data, 29);
		
		if ( DoesProcOptFire(_data.getDataService(), _data.getProcessintOption(), _data.getLoadView(), _data.getElement()) )
		{
			doOtherProductLoad(_data.getProcessintOption(),
							   _data.getLoadView(),
							   _data.getElement(),
							   _data.getConnection(),
							   _data.getDataService());
		}
	}
	
	/**
	 * Unlike the required variant, an empty or missing "value" parameter is allowed here, but then
	 * the option never fires.
	 */
	public boolean DoesProcOptFire(DataService _dataAPI, ObviviaProcessingOption _vpo, ObviviaLoadView _loadView, Element _element)
	{
		ObviviaParameters params = _vpo.getParameters();

		if ( params != null )
		{
			String attrLinkIdString = params.getParameterValueString("attribute name");
			String attrValueToMatch = params.getParameterValueString("value");

			// Only the attribute id is required; the match value is checked case by case below.
			if (( attrLinkIdString != null ) && (attrLinkIdString.length() > 0))
			{
				// look up the element's definition in the load view
				ObviviaElement obviviaElement = _loadView.find(_element);
				if (obviviaElement != null)
				{
					// The "attribute name" parameter holds a numeric attribute id; a non-numeric
					// value throws NumberFormatException here.
					ObviviaAttribute obviviaAttr = obviviaElement.getAttribute(new Double(attrLinkIdString));
					if ( obviviaAttr != null )
					{
						String attrName = obviviaAttr.getName();
						if ((attrName != null) && (attrName.length() > 0))
						{
							String attrValue = _element.getAttributeValue(attrName);
							// Both null, both empty, or only one side null all count as no reason
							// to load.
							if (( attrValue == null) && (attrValueToMatch == null))
							{
								// means nothing further to do
								return false;
							}
							else if (( attrValue != null) && (attrValueToMatch != null) && ( attrValue.length() == 0 ) && (attrValueToMatch.length() == 0))
							{
								// means nothing further to do
								return false;
							}
							else if ((( attrValue == null ) && (attrValueToMatch != null)) ||
									 (( attrValue != null ) && (attrValueToMatch == null )) )
							{
								// one side is null, the other is not
								return false;
							}							
							// all values should now be not null.. next section is true or false
							else if (( attrValue != null ) && attrValueToMatch != null && ( attrValue.equalsIgnoreCase(attrValueToMatch)) )
							{
								// matching value restricts the load
								return false;

							}
							else if ((( attrValue != null ) && (attrValueToMatch != null)) && ( ! (attrValue.equalsIgnoreCase(attrValueToMatch)) ))
							{
								// value differs, so the load fires
								return true;
							}
						}
					}						
				}
			} // end of if attribute linked to
		} // end of if we can get param list
		
		// Reached when a lookup fails or the attribute has no name.
		return false;

	}
	
	
}
