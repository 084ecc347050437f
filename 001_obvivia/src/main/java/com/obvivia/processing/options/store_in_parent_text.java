/*
 * For a load_attribute event, the direct parent element's text is replaced with the current
 * attribute's value, after the usage and parameter checks pass.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.List;

import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.Text;

public class store_in_parent_text extends BaseOption
{
	public void fireProcessingOption(ProcessingOptionData _data)throws ObviviaOptionNotFoundException {
			// Check usage
		CheckOptionEventSupport("store_in_parent_text", "load_attribute", _data);
		CheckOptionParameters("store_in_parent_text", _data,3);

		Parent rawParent = _data.getElement().getParent();
		if ((rawParent != null) && (rawParent instanceof Element))
		{
			Element pElement = (Element) rawParent;

			List contents = pElement.getContent();
			// A parent with no content at all is left untouched, so the value is written only into
			// parents that already hold some child node.
			if (contents != null && contents.size() > 0)
			{

				//remove the existing text of the parent
				for(int nI = contents.size()- 1; nI >= 0; nI--)
				{
					// Walking from the end keeps the remaining indices valid while detach removes
					// each Text from the live content list; child elements and other nodes stay in
					// place.
					Object obj = contents.get(nI);
					if (obj != null && obj instanceof Text)
					{
						Text txt = (Text) obj;
						txt.detach();
					}
				}

				//create a text
				Text text = new Text(_data.getAttribute().getValue());
				// The new text is appended after whatever non-text content remains, rather than at
				// the old text's position.
				pElement.addContent(text);
			}
		}
	}
}
