package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/**
 * This will generate and save a new text child under the cloned target entity when both the source and the target are primary entities.<BR>
 * <BR>
 * <B>"child_component"</B> - This is the Rule Relationship Id of the child to generate.<BR>
 * <B>"text"</B> - This is the text to be inserted as the value of text of this child object.<BR>
 */
public class generate_child_specific_clone extends generate_child_specific {

	 /**
	 * This will generate and save a new text child under the cloned target entity.
	 *
	 * @param _data The <CODE>ProcessingOptionData</CODE object to be processed.
	 * @see com.obvivia.processing.ProcessingOption
	 */
	public void fireProcessingOption(ProcessingOptionData _data)  throws  ObviviaOptionNotFoundException {
		CheckOptionProcessTypeSupport("generate_child_specific_clone", ProcessingOptionData.CLONE_PROCESS_TYPE, _data);
		CheckOptionEventSupport("generate_child_specific_clone", "clone_post", _data);
		CheckOptionParameters("generate_child_specific_clone", _data, 278668);
		
		// Runs only when both the source and the target are their own primary entity, which means
		// top-level entities.
		if (_data.getObviviaEntity().getPrimaryEntityId().doubleValue() == _data.getObviviaEntity().getId().doubleValue() && _data.getTargetObviviaEntity().getPrimaryEntityId().doubleValue() == _data.getTargetObviviaEntity().getId().doubleValue()) {
			Double dChildRuleRelation = getParameterDouble(_data, "child_component");
		    if (dChildRuleRelation != null) {
				ObviviaComponent vcChild = _data.getTargetEditView().getMappedItem(dChildRuleRelation);
				// Only raw class 4 components are handled, since getRawId creates raw material for
				// no other class.
				if (vcChild != null && vcChild.getRawClass() == ObviviaRawClass.TEXT) {
					// Insert details
					String sText = getParameterString(_data, "text");
					ObviviaEntity veChild = new ObviviaEntity(dChildRuleRelation);
					veChild.setComponent(vcChild);
					veChild.setRuleRelationId(dChildRuleRelation);
					veChild.setRawInlineId(new Double(-1.0));
					veChild.setRawClass(vcChild.getRawClass());
					veChild.setParentEntityId(_data.getTargetObviviaEntity().getId());
					veChild.setParentObviviaEntity(_data.getTargetObviviaEntity());
					veChild.setStatus(ObviviaEntity.STATUSADDED);
					veChild.setStatusFlag("d");
			        veChild.setPrimaryEntityId(_data.getTargetObviviaEntity().getPrimaryEntityId());
			        veChild.setProductId(_data.getTargetObviviaEntity().getProductId());
					veChild.setId(_data.getDataService().getNewEntityId(_data.getConnection()));
					// The user name is set here so that saveNewProdEntity receives it from
					// veChild.
					veChild.setUserName(_data.getDataService().getUserName());
					
			    	try {
			    		veChild.setRawID(getRawId(_data, vcChild, sText)); // Add the text
					}
					catch(ObviviaException ve) {
						throw(new ObviviaOptionNotFoundException(ve.getMessage()));
					}
					
					// If sucessful add the child to the container of this section.
					if (veChild.getRawID() != null && veChild.getRawID() > 0) {
						_data.getTargetObviviaEntity().addChildObviviaEntity(veChild);
						veChild.setEntitySequenceNumber(new Double(_data.getTargetObviviaEntity().getChildren().size()));
					}
					else
						return;		// don't go any longer
					
					// Save the new child entity.
					try {
						// The id was assigned above, so this only guards against the data service
						// returning null or zero.
						if (veChild.getId() == null || veChild.getId().doubleValue() == 0)
							veChild.setId(_data.getDataService().getNewEntityId(_data.getConnection()));
					    // Unlike the parent class, the child is persisted here at once, with "n"
					    // as the last flag.
					    _data.getDataService().getPersistProcessor().saveNewProdEntity(veChild.getUserName(), veChild.getRawClass(), veChild.getProductId(), veChild.getRuleRelationId(), veChild.getId(), veChild.getParentEntityId(), veChild.getPrimaryEntityId(), veChild.getRawInlineId(), veChild.getEntitySequenceNumber().intValue(), veChild.getClientKey(), veChild.getRawID(), veChild.getStatusFlag(), _data.getDataService().getCreateDate(), "n");
					}
					catch(Exception e) {
					    // Save failures keep only the message, not the cause.
					    throw(new ObviviaOptionNotFoundException(new StringBuffer("Could not add entity in generate_child_specific_clone.fireProcessingOption: ").append(e.getMessage()).toString()));
					}
				}
			}
		}
	}

}
