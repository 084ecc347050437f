package com.obvivia.processing.options;

import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaMoveElementPair;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.Parent;

/**
 * Pre-load option that queues a move of the element under the last earlier sibling whose rule
 * relation id matches the chosen component.
 */
public class make_child_of_prior extends BaseOption
{
	public make_child_of_prior()
	{
	} // end of constructor

	public void fireProcessingOption(ProcessingOptionData _data)throws ObviviaOptionNotFoundException
	{
		// check processing option event support
		this.CheckOptionEventSupport("make_child_of_prior", "load_component_pre", _data);		
		CheckOptionParameters("make_child_of_prior", _data, 21);

		ObviviaElement obviviaElement = _data.getLoadView().find(_data.getElement());
		if (obviviaElement != null)
		{
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if ( params != null )
			{
				ObviviaParameter paramComponent = params.getNewStyleParameterByName("sibling_component");
				if ( ( paramComponent != null) &&
					 ( paramComponent.getValue() != null ) &&
					 ( paramComponent.getValue().length() > 0 ))
				{
					// get the component that the user chose
					Double siblingRuleRelationId = new Double(paramComponent.getValue());
					// Ids of zero or less mean no component was chosen.
					if (siblingRuleRelationId > 0)
					{
						// get the parent
						Parent parent = _data.getElement().getParent();
						if ( parent != null && parent instanceof Element )
						{
							// look through the prior siblings for the last one of the chosen component
							// and queue a move of this element under it
							Element parentElement = (Element)parent;
							// Siblings are scanned in document order up to this element, so only
							// earlier siblings count.
							Iterator itr = parentElement.getChildren().iterator();

							Element newParentElement = null;
							while ( itr.hasNext() )
							{
								Element siblingElement = (Element)itr.next();
								if ( siblingElement == null )
								{
									continue;
								}

								// The element itself is found by hash code; an earlier sibling
								// with an equal hash would stop the scan early.
								if ( siblingElement.hashCode() == _data.getElement().hashCode() )
								{
									break;
								}
								// we haven't hit ourself yet, means we are a sibling

								ObviviaElement obviviaSiblingElement = _data.getLoadView().find(siblingElement);
								if (obviviaSiblingElement != null)
								{
									// if we are the rule relation id of our choosen prior sibling
									// set the element to our new parent
									if ( obviviaSiblingElement.getRuleRelationId().doubleValue() == siblingRuleRelationId.doubleValue() )
									{
										// No break, so the last matching earlier sibling wins;
										// e.g. matches at positions 1 and 3 before self at 5 give
										// position 3.
										newParentElement = siblingElement;
									}
								} // end of if we could get an element
							} // end of while loop (looking for our siblings)

							// if we got our new element after that while loop,
							// then we add it to the map move
							if ( newParentElement != null )
							{
								// The move is only queued here; the element stays where it is
								// until the queued moves are applied.
								ObviviaMoveElementPair pair = new ObviviaMoveElementPair(_data.getElement(), newParentElement);

								// Keys are 1-based and sequential: with 2 queued moves, this one
								// gets key 3. Removing entries from the map would let keys
								// collide.
								Integer nPosition = new Integer(_data.getDataService().mapMoveElements.size() + 1);

								_data.getDataService().mapMoveElements.put(nPosition, pair);
							}

						} // if the parent is an element type
					} // if we have a valid sibling component
				} // if we have the parameter
			} // end of if we have parameters
		} // end of if we have a valid obvivia element
	} // end method
}
