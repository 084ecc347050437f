package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Hashtable;

/******************************************************************************
 * This option fires on the extract_wrapper event to change the actual tag of a component
 * and replace the attribute data specified in the processing options with the attribute 
 * that has been loaded onto the object in the database. This would be used when custom tags
 * are unsupported by a conversion utility but a specific attribute value can be mapped to 
 * the component. </p>
 * NOTE: The attribute is determined by the get attributes from the entity.
 * 
 ******************************************************************************/
public class replace_tag_att_value extends change_tag_name_attribute_value
	{
	public replace_tag_att_value()
		{}

	/**
	 * Replaces the first occurrence of replace_text in the wrapper tag with the entity's attribute
	 * value. For example, "<X>" with replace_text "X" and value "title" gives "<title>".
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException
		{
		CheckOptionEventSupport("replace_tag_att_value", "extract_wrapper", _data);
		CheckOptionParameters("replace_tag_att_value", _data, 131200);

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null)
			{
      String attrLinkIdString = params.getParameterValueString("attribute name");
      String replaceText = params.getParameterValueString("replace_text");
			// Both parameters must be non-empty. Otherwise the tag is left as it is.
			if (attrLinkIdString != null && attrLinkIdString.length() > 0 && replaceText != null && replaceText.length() > 0)
				{
				// get the entities
				Hashtable hash = _data.getObviviaEntity().getAttributes();
				if (hash != null)
					{
					// The attribute name parameter holds a numeric link id, which is parsed here
					// as a Double key.
					ObviviaEntityAttribute vea = (ObviviaEntityAttribute)hash.get(new Double(attrLinkIdString));
					if (vea != null)
						{
						String newTagText = vea.getValue();
						if (newTagText != null && newTagText.length() > 0)
							{
							// now we have a new tag value
							// see if the tag contains the replaceText
							String oldTag = _data.getWrapperData().getTagText();
							if (oldTag != null && oldTag.length() > 0)
								{
								// the old tag must contain the replace text for us to continue
								int nStart = oldTag.indexOf(replaceText);
								// The length check always holds after a successful indexOf. The
								// three branches only differ in whether text sits before or after
								// the match.
								if (nStart > -1 && oldTag.length() >= nStart + replaceText.length())
									{
									// go ahead and create the new tag and set the new value
									String newTag = null;
									if (nStart == 0)
										{
										newTag = newTagText + oldTag.substring(replaceText.length());
										}
									else
										if (nStart + replaceText.length() == oldTag.length())
											{
											newTag = oldTag.substring(0, nStart) + newTagText;
											}
										else
											{
											newTag = oldTag.substring(0, nStart) + newTagText + oldTag.substring(nStart + replaceText.length());
											}
									_data.getWrapperData().setTagText(newTag);
									}
								}
							}
						}
					}
				}
			}
		}

	}
