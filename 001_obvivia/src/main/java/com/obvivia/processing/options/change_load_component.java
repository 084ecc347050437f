package com.obvivia.processing.options;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaLoadController;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.utilities;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.Text;

//----------------------------------------------------------------------- 
// Purpose 	Change the load component ruleID of the current element to the 
//			component with ruleID matching the specified component and the 
//			ancestors.  Optionally this applies only for a certain value of 
//			an attribute of the current element or bypasses the processing 
//			of the element children (defaults to processing children).
//
//			This only works for components with 1 to 1 mapping (i.e. a
//			source component maps to 1 target component).
// Events Used  Load Component Pre
//-----------------------------------------------------------------------
public class change_load_component extends BaseOption {
	
	/**
	 * Renames the element to the chosen component's tag and records its rule relation id; then
	 * either remaps child tracking or strips all non-text children.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		
		CheckOptionEventSupport("change_load_component",
							"load_component_pre",_data);
		
		CheckOptionParameters("change_load_component", _data, 21);
		
		// locate the loaded component for the data
		ObviviaElement obviviaElement = _data.getLoadView().find(_data.getElement());
		
		// did we find the loaded component?
		if(obviviaElement != null) {
		
		
		
			// obtain parameters
			ObviviaParameters params = _data.getProcessintOption().getParameters();
			if(params != null)
			{
				// get all of our parameters
				ObviviaParameter paramAttribute = params.getNewStyleParameterByName("attribute name");
				ObviviaParameter paramBypass = params.getNewStyleParameterByName("bypass_children");
				ObviviaParameter paramValue = params.getNewStyleParameterByName("value");
				ObviviaParameter paramComponent = params.getNewStyleParameterByName("component");					
				
				// need to have an attribute and component specified
				if(paramAttribute != null && paramAttribute.getValue() != null && paramAttribute.getValue().length() > 0 &&
						paramComponent != null && paramComponent.getValue() != null && paramComponent.getValue().length() > 0)
				{
					// locate the component of interest
					ObviviaComponent component = _data.getLoadView().getEditView().getMappedItem(new Double(paramComponent.getValue()));
					
					if(component != null)
					{
						// get the attribute
						String attrIdString = paramAttribute.getValue();
						
						if(attrIdString != null && attrIdString.length() > 0)
						{
							// The id resolves to the attribute's name, which is then looked up on
							// the XML element; the attribute must be present even when no value is
							// given.
							ObviviaAttribute obviviaAttr = obviviaElement.getAttribute(new Double(attrIdString));
							if(obviviaAttr != null)
							{
								Attribute attr = _data.getElement().getAttribute(obviviaAttr.getName());
								if(attr != null)
								{	
									// do we need to match on attribute value?	
									boolean matches = true;
									// No match value means any attribute value is accepted;
									// otherwise the comparison ignores case.
									if(paramValue != null && paramValue.getValue() != null && paramValue.getValue().length() > 0)
									{
										// get attribute value
										String attributeValue = attr.getValue();
										
										// is it a match?
										if(!attributeValue.equalsIgnoreCase(paramValue.getValue()))
											matches = false;
											
									}
										
									
									// see if the attribute value matches the match value
									//   if our attribute and match values have been specified
									if(matches)
									{
										// Prefers the component that pairs the parent's component
										// with the configured one; falls back to the configured
										// component when the parent gives no usable id or no
										// pairing exists.
										ObviviaComponent newComponent = null;
										
										// see if we can locate a matching component based
										//  on parent's ruleRelationID and component's ruleRelationID
										Parent parent = _data.getElement().getParent();
										if(parent != null && parent instanceof Element)
										{
											Element parentElement = (Element)parent;
											
											// retrieve the ruleRelationID from the data element
											Double parentRRID = DataUtilities.getRuleRelationId(parentElement);
											
											// no good, try to get from change_load_component process
											if(parentRRID == null || parentRRID.doubleValue() < 1)
												parentRRID = DataUtilities.GetChangeLoadComponentRuleRelationID(parentElement);
											
											if(parentRRID != null && parentRRID.doubleValue() > 0)
											{
												ObviviaComponent parentComponent = _data.getLoadView().getEditView().getMappedItem(parentRRID);
												if(parentComponent != null)
												{
													newComponent = _data.getLoadView().getEditView().
																	findComponentByRuleIDs(parentComponent.getRuleId(), component.getRuleId());
												} // end parentComponent
											} // end parentRRID									
										} // end getParent
																			
										if(newComponent == null)
											newComponent = component;	
													
										
										// set the name to the parameterized one
										String originalName = _data.getElement().getName();
										// The new tag carries the rule relation id as an integer
										// string, e.g. id 42.0 gives "obvivia.change.comp.42".
										String newWrapperTag = new String("obvivia.change.comp." + utilities.toIntegerString(newComponent.getRuleRelationId()));
										_data.getElement().setName(newWrapperTag);
										
										// add in an attribute so we can tell which component it was associated with (and the original name)
										_data.getElement().setAttribute("obvivia.original.tagname", originalName);
										_data.getElement().setAttribute("obvivia.ruleRelationId", newComponent.getRuleRelationId().toString());
										
										// must not be bypassing children
										if(paramBypass == null || paramBypass.getValue() == null || 
												paramBypass.getValue().length() == 0 ||
												!paramBypass.getValue().equalsIgnoreCase("yes"))
										{	
											// if this is the valid component for the particular elements value
											processChildComponents(_data, _data.getElement(), newComponent);
										}
										else
										{	
											// remove all child content except text (even ones with tracking stuff)
											List list = _data.getElement().getContent();
											if(list != null)
											{	
												// go backwards so we don't mess up our reference
												for(int nI = list.size() - 1; nI >= 0; nI--)
												{	
													// casts we need to check for
													Content content = (Content)list.get(nI);
													
													// Text nodes are kept so the element's own character
													// data survives; child elements and all other
													// content go.
													if(content != null && !(content instanceof Text) )
													{	//  we remove the entire thing
														content.detach();
														
													}
												} // end for nI loop
											}	// end list not null
										} // end bypass not specified or not yes
									} // end attribute value matches or is not specified							
								} // end attr not null
							} // end attrId not null			
						} // end attrIdString not null
					} // end component name not null
				} //end attr and component not null and length not 0	
			} // end params not null
		} // end obvivia element not null
	
	} // end fireProcessingOption
	

	/**
	 * Recursively strips obvivia.tracked and obvivia.ruleRelationId from every descendant element,
	 * but not from _element itself.
	 */
	private void removeTrackingAttributes(Element _element)
	{
		// go through and remove all tracking information for this component
		List children = _element.getChildren();
		if(children != null)
		{	
			// go backwards so we don't mess up our reference
			for(int nI = children.size() - 1; nI >= 0; nI--)
			{	
				Element child = (Element)children.get(nI);
				child.removeAttribute("obvivia.tracked");
				child.removeAttribute("obvivia.ruleRelationId");
				removeTrackingAttributes(child);
			}
		}
	} // end removeTrackingAttributes
	
	
	/**
	 * Clears tracking on all descendants, then tries to find each direct child's component under
	 * the element's new component.
	 */
	private void processChildComponents(ProcessingOptionData _data, Element _element, ObviviaComponent _component)
	{
		// remove all previous tracked and ruleRelationID info so we start clean.
		removeTrackingAttributes(_element);	
		
		// get list of components and its children
		List children = _element.getChildren();
		
		// if there are some children let's go.
		if(children != null)
		{
			// get the rule relation id for the parent (saved earlier in fireProcessingOption)			
			Double parentRuleRelationID = DataUtilities.getRuleRelationId(_element);
			ObviviaComponent parentComponent = null;
						
			// get component based on ruleRelationID
			if(parentRuleRelationID != null && parentRuleRelationID.doubleValue() > 0)
			{
				parentComponent = _data.getLoadView().getEditView().getMappedItem(parentRuleRelationID);
			} // end parentRuleRelationID not null
			
			// go through every element
			for(int nI = 0; nI < children.size(); nI++)
			{
				// where we will put our new one
				boolean bFound = false;
				
				// get information we need to find the component
				Element child = (Element)children.get(nI);
				
				
				// get the rule relation id of the child
				Double childRuleRelationID = DataUtilities.getRuleRelationId(child);
				
				// something for us to load based on (this is the old component)
				ObviviaComponent childComponent = null;
				
				// load component based on ruleRelationID
				if(childRuleRelationID !=  null && childRuleRelationID.doubleValue() > 0)
				{
					// Ids of zero or below, or none, leave childComponent null, so the child
					// counts as not found.
					childComponent = _data.getLoadView().getEditView().getMappedItem(childRuleRelationID);
				}														
							
				// we have the old component, now we have to find the new component based on the parent (which has been changed) and child
				if(childComponent != null && parentComponent != null)
				{									
					// see if we can find the component based on parent and this child
					ObviviaComponent newChildComponent = _data.getLoadView().getEditView().findComponentByRuleIDs(parentComponent.getRuleId(), childComponent.getRuleId());
					
					// did we find the child component
					if(newChildComponent != null)
					{
						// be sure to cast it when you load
						ObviviaLoadController loadController = (ObviviaLoadController)_data.getDataService().getController();
																				
						// get child's ID
						Double newChildId = DataUtilities.getEntityId(child);
						
						// we found and processed this guy
						bFound = true;
					} // end newChildComponent not null					
				} // end childComponent not null				
				
				
				// couldn't find a new component corresponding to this invalid component,
				//   so strip the tracking info from the child
				if(!bFound)
				{			
					// remove all previous tracked and ruleRelationID info
					removeTrackingAttributes(child);		
					
				} // end not found new component
			} // end for nI loop
		} // end children not null
	} // end processChildComponents
	
	
} // end change_load_component
