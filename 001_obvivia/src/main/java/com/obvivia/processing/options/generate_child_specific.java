package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.design.ObviviaRawMaterial;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.processor.ChildSequenceProcessor;
import com.obvivia.utilities.utilities;

import java.util.Vector;

import org.jdom.Element;

/**
 * This will generate a child whenever the parent is added.<BR>
 * <BR>
 * <B>"child_component"</B> - This is the Rule Relationship Id of the child to generate.<BR>
 * <B>"text"</B> - This is the optional text of the child to generate.<BR>
 */
public class generate_child_specific extends BaseOption {

	/**
	 * One processor per option instance is reused for every call.
	 */
	private ChildSequenceProcessor csChildSequenceProcessor = new ChildSequenceProcessor();
	
	 /**
	 * This is used to generate a new child object of this specific type.<BR>
	 * <BR>
	 * "child_component" - This is the Rule Relationship Id of the child to generate.<BR>
	 * "text" - This is the optional text of the child to generate.
	 */
	public void fireProcessingOption(ProcessingOptionData _data)  throws ObviviaOptionNotFoundException {
		Vector vProcessTypes = new Vector(2);
		vProcessTypes.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
		vProcessTypes.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));
		// Only clone and load processing are accepted, and only on the post_add event.
		CheckOptionProcessTypeSupport("generate_child_specific", vProcessTypes, _data);
		CheckOptionEventSupport("generate_child_specific", "post_add", _data);
		
		Double dChildRuleRelation = getChildRuleRelationId(_data);
		if (dChildRuleRelation != null) {
			ObviviaComponent vcChild = _data.getEditView().getMappedItem(dChildRuleRelation);
			if (vcChild != null) {
				String sText = getTextParameter(_data);
				if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {
					// Parameter support is checked only for load; the clone path runs without this
					// check.
					CheckOptionParameters("generate_child_specific", _data, 53);
					// Generate a new element of the mapped child type and add it at the end of this element.
					ObviviaElement veElement = _data.getLoadView().find(vcChild);
					if (veElement != null) {
						Element eChild = new Element(veElement.getName());
						if (eChild != null) { // This will get added to the main parent element
							if (sText != null && sText.length() > 0)
								eChild.addContent(sText);
							String sPrimary = _data.getElement().getAttributeValue("obvivia.primaryEntityId");
							// Without a primary entity id on the parent, no child is created,
							// because the id lookup below needs these attributes.
							if (sPrimary != null && sPrimary.length() > 0) {
								eChild.setAttribute("obvivia.primaryEntityId", sPrimary);
								eChild.setAttribute("obvivia.tracked", "yes");
								eChild.setAttribute("obvivia.action", "a");
								eChild.setAttribute("obvivia.ruleRelationId", utilities.toIntegerString(dChildRuleRelation));
								
								// The child is only attached when the data service returns a
								// positive entity id.
								Double dEntityID = _data.getDataService().getEntityId(_data.getConnection(), eChild);
								if (dEntityID != null && dEntityID > 0) {
									eChild.setAttribute("obvivia.entityId", utilities.toIntegerString(dEntityID));
									// The child goes after all existing content, so resequencing
									// is needed to give it a correct place among siblings.
									_data.getElement().addContent(eChild);
									// Since it was inserted - make sure the sequences are in nice order
									csChildSequenceProcessor.reSequenceChildren(_data.getLoadView(), _data.getElement());
								}
							}
						}
					}
				}
				else {
					ObviviaEntity veChild = new ObviviaEntity(dChildRuleRelation);
					veChild.setComponent(vcChild);
					veChild.setRawClass(vcChild.getRawClass());
					// The new child inherits parent, primary entity and product from the target
					// entity, not the source.
					veChild.setParentEntityId(_data.getTargetObviviaEntity().getId());
					veChild.setParentObviviaEntity(_data.getTargetObviviaEntity());
					veChild.setStatus(ObviviaEntity.STATUSADDED);
					veChild.setStatusFlag("d");
			        veChild.setPrimaryEntityId(_data.getTargetObviviaEntity().getPrimaryEntityId());
			        veChild.setProductId(_data.getTargetObviviaEntity().getProductId());
			        // A new entity id is allocated before the raw material exists, so it is used
			        // even when the child is later dropped.
			        veChild.setId(_data.getDataService().getNewEntityId(_data.getConnection()));
					
			    	try {
			    		veChild.setRawID(getRawId(_data, vcChild, sText));
			    	}
					catch(ObviviaException ve) {
						throw(new ObviviaOptionNotFoundException(ve.getMessage()));
					}
					
					// If sucessful add the child to the container of this section.
					if (veChild.getRawID() != null && veChild.getRawID() > 0)
						_data.getTargetObviviaEntity().addChildObviviaEntity(veChild);
				}
			}
		}
	}
	
	 /**
	 * This is used to create new raw material for the component and return its id.  Only text components (raw class 4) are created.
	 * 
	 * @param _data The <CODE>ProcessingOptionData</CODE> to be processed.
	 * @param _component The <CODE>ObviviaComponent</CODE> to be add of this type.
	 * @param _text The text of this field (This is only expected only for texts.  A second check will be made to make sure the component allows text added.)
	 * @return The unique <CODE>Double</CODE> ID of the raw material, or null if none was created.
	 * @exception ObviviaException
	 */
	protected Double getRawId(ProcessingOptionData _data, ObviviaComponent _component, String _text) 
		 throws 
		 	ObviviaException {
		
		Double dRawId = null;
		if (_component != null) {
		    ObviviaRawMaterial vrmMaterial = new ObviviaRawMaterial();
		    
		    // Load the correct Raw Material attributes
		    int nRawClass = _component.getRawClass();
		    vrmMaterial.setRawClass(nRawClass);
		    vrmMaterial.setRawTypeId(_component.getRawTypeId());
		    
		    // Add text if necessary
			if (_component.isAllowText()) {
				// Text is only stored when the component allows it and the parameter is non-empty.
				if (_text != null && _text.length() > 0)
					vrmMaterial.setRawText(_text, false);
			}
		    
		    // Save the Raw Material
		    switch(nRawClass) {
				// Only raw class 4 creates raw material; any other class returns null and the
				// caller drops the child.
				case ObviviaRawClass.TEXT:
				    if( vrmMaterial.getNewRawTextId(_data.getConnection()) )
				        dRawId = new Double(vrmMaterial.getRawId());
				    break;
			}
		}
		return(dRawId);
	}
	
	/**
	 * This will extract the Rule Relationship Id neccessary to get the mapped component necessary to generate the child.<BR>
	 * <BR>
	 * This parameter is looked up by the name "<B>child_component</B>".<BR>
	 * 
	 * @param _data The <CODE>ProcessingOptionData</CODE objec to be processed.
	 * @return The <CODE>Double</CODE> value as listed or null of no parameter exists.
	 */		
	private Double getChildRuleRelationId(ProcessingOptionData _data) {
		Double dChildRuleRelation = null;
		ObviviaParameters vpParameters = _data.getProcessintOption().getParameters();
		if (vpParameters != null) {
			String sChildRuleRelation = vpParameters.getParameterValueString("child_component");
			// A non-numeric child_component value throws NumberFormatException, which
			// fireProcessingOption does not catch.
			if (sChildRuleRelation != null && sChildRuleRelation.length() > 0)
				dChildRuleRelation = new Double(sChildRuleRelation);
		}
		return(dChildRuleRelation);
	}
	
	/**
	 * This will extract the text parameter necessary to be added  to the child.<BR>
	 * <BR>
	 * This parameter is looked up by the name "<B>text</B>".<BR>
	 * 
	 * @param _data The <CODE>ProcessingOptionData</CODE object to be processed.
	 * @return The <CODE>String</CODE> if listed if not found then null.
	 */	
	private String getTextParameter(ProcessingOptionData _data) {
		String sText = null;
		ObviviaParameters vpParameters = _data.getProcessintOption().getParameters();
		if (vpParameters != null) {
			sText = vpParameters.getParameterValueString("text");
		}
		return(sText);
	}
}
