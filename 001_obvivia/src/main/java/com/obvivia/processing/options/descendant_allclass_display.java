package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.DisplayProcessorManager;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Navigator display option that picks its output by the raw class of the descendant component.
 * Text goes through the stored procedure, multimedia uses the description of the descendant
 * entity, and any other class uses the descendant entity's display text.
 */
public class descendant_allclass_display extends descendant_text_display {
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException{
		CheckOptionEventSupport("descendant_allclass_display", "navigator_display", _data);
		CheckOptionParameters("descendant_allclass_display", _data, 1192);
		String descendantRRIDString = GetDescendantRuleRelation(_data);
		if(descendantRRIDString != null){
			// A value that is not a number throws NumberFormatException, which is not wrapped.
			Double descendantRRID = new Double(descendantRRIDString);
			if(descendantRRID != null && descendantRRID.doubleValue() > 0){
				ObviviaComponent component = _data.getEditView().getMappedItem(descendantRRID);
				if(component.getRawClass() == ObviviaRawClass.TEXT){ //text component
					GetTextDisplay(_data);
				} 
				else if(component.getRawClass() == ObviviaRawClass.MULTIMEDIA){ //multimedia component
					GetDescendantMMTextDisplay(_data);
				}	
				else {
					GetDescendantPointerTextDisplay(_data);
				}
			}//end-if descendantRRID
		} //end-if descendantRRIDString		
	}//end-fireProcessingOption
  
	/**
	 * Returns the first entity with the descendant rule relation in the subtree under the root, or
	 * null if there is none. The root is the current entity. If a child component is given, the
	 * root is instead the first such child by sibling sequence, and it falls back to the current
	 * entity when no such child exists.
	 */
	private Double getDescendantEntityId (ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		Double descendantEntityId = null;
		
		String descendantRRID = GetDescendantRuleRelation(_data);
		String childRRID = GetChildRuleRelation(_data);
		Double rootEntityId = _data.getObviviaEntity().getId(); //by default, the current entity
		if ((childRRID != null) && (childRRID.length() > 0)) { //if a child was specified (between start and end of descendant path...)		
			// 0 means that no child was found. Real ids are taken to be positive.
			double descendantEntity = 0;
			String selectSQL = new StringBuffer("SELECT entity_id")
				.append(" FROM prod_entity")
				.append(" WHERE rule_relation_id")
				.append(" = ").append(childRRID) //...starting with the child path element...
				.append(" AND parent_entity_id") //...with a parent...
				.append(" = ").append(rootEntityId) //...that is the root entity...
				.append(" ORDER BY entity_seq_no").toString(); //...order by the sibling sequence...
			try {
				Statement select = _data.getConnection().createStatement();
				if (select.execute(selectSQL)) {
					ResultSet results = select.getResultSet();
					while (results.next()) {
						descendantEntity = results.getDouble("entity_id"); //...and get the sibling's entity id
						break; //only get the first one
					} //loop thru child sibling entities
					results.close();
				} //if child entities were found
				select.close();
			} catch (Exception ex) {
				throw new ObviviaOptionNotFoundException(
						new StringBuffer("Error in descendant_allclass_display.GetTheDescendantEntityID")
							.append(" while calling ").append(selectSQL)
							.append(" : ").append(ex.getMessage()).toString());
			}
			if (0 < descendantEntity) { //if a child sibling was found...
				rootEntityId = new Double(descendantEntity); //...the root entity for the descendant path is the child sibling entity
			} //if a child sibling was found
		} //if a child is specified
		
		// START WITH includes the root itself. WHERE filters after the tree is built, so matches
		// can sit at any depth. ORDER BY 2 sorts on the hierarchy key, so "first" is the first by
		// that key, not the shallowest.
		String selectSQL = new StringBuffer("SELECT entity_id")
			.append(", ").append(" get_entity_hier_key(").append(_data.getObviviaEntity().getProductId()).append(", entity_id)")
			.append(" FROM prod_entity")
			.append(" WHERE\trule_relation_id = ").append(descendantRRID)
			.append("\tSTART WITH entity_id = ").append(rootEntityId)		//root of descendant path
			.append(" CONNECT BY PRIOR entity_id = parent_entity_id")
			.append("\tORDER BY 2").toString();

		try{
			Statement select = _data.getConnection().createStatement();
			if(select.execute(selectSQL)){
				ResultSet results = select.getResultSet();
				while(results.next()){
					// getDouble gives 0 for a NULL id, and callers reject ids that are not
					// positive.
					descendantEntityId = new Double(results.getDouble("entity_id")); //get next entity id
					break; //but only get the first one
				} //loop thru descendant entities
				results.close();
			}	
			select.close();
		}
		catch (Exception ex){
			throw new ObviviaOptionNotFoundException(new StringBuffer("Error in descendant_allclass_display.GetTheDescendantEntityID")
				.append(" while calling ").append(selectSQL)
				.append(" : ").append(ex.getMessage()).toString());
		}		

		return descendantEntityId;
	} //end of getDescendantEntityId
	
	protected void GetDescendantMMTextDisplay(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {	
		String mmDesc = null;
		Double entityId = getDescendantEntityId(_data);
		if ( (entityId != null) && (entityId > 0) ) { //if a descendant was found...
			try {
				ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
				ObviviaEntity descendantEntity = vef.getEntityFromIdNoRaw(entityId);
				if (null != descendantEntity) { //if an entity was created...
					mmDesc = vef.getMultimediaDescription(descendantEntity); //...get description
				} //if an entity was created
			} catch(Exception ex){
				throw new ObviviaOptionNotFoundException(new StringBuffer("Error in descendant_allclass_display.GetDescendantMMTextDisplay : ")
					.append(ex.getMessage()).toString());
			}
			// An empty description adds nothing and leaves the text as it was.
			if ( (mmDesc != null) && (mmDesc.length() > 0) ) { //if a descendant string was found...
				CompleteStringAssembly(_data, mmDesc); //...put it out there
			} //if a descendant string was found
		} //if a descendant was found
	}//end-GetDescendantMMTextDisplay

	protected void GetDescendantPointerTextDisplay(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		String pointerText = null;
		Double entityId = getDescendantEntityId(_data);
		if ( (entityId != null) && (entityId > 0) ) { //if a descendant was found...
			try {
				ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
				ObviviaEntity descendantEntity = vef.getEntityFromId(entityId);
				if (null != descendantEntity) { //if an entity was created...
					DisplayProcessorManager mgr = new DisplayProcessorManager(_data.getConnection());
					pointerText = mgr.GetEntityDisplayText(_data.getEditView(), descendantEntity, vef, false); //...get its display text
				} //if an entity was created
			} catch(Exception ex){
				throw new ObviviaOptionNotFoundException(new StringBuffer("Error in descendant_allclass_display.GetDescendantPointerTextDisplay : ")
					.append(ex.getMessage()).toString());
			}
			if ((pointerText != null) && (pointerText.length() > 0)) { //if a descendant string was found...
				CompleteStringAssembly(_data, pointerText); //...put it out there
			} // if a descendant string was found
		} //if a descendant was found
	}//end-GetDescendantPointerTextDisplay

		
	protected String GetDescendantRuleRelation(ProcessingOptionData _data){
		return _data.getProcessintOption().getParameters().getParameterValueString("descendant_component");
	}

	/**
	 * Adds the string before or after the existing text. The delimiter is used only when there is
	 * existing text. For example, with prefix "[", postfix "]", delimiter ", ", text "Name" and
	 * string "X", after gives "Name, [X]" and before gives "[X], Name".
	 */
	protected void CompleteStringAssembly(ProcessingOptionData _data, String _stringToAdd){
		if(_stringToAdd != null && _stringToAdd.length() > 0){
			String delimiter = GetDelimiter(_data);		
			String postfix = GetPostfix(_data);
			String prefix = GetPrefix(_data);
			boolean isAfter = GetIsPostionAfter(_data);

			String text = "";
			String originalText = _data.getText();
			if(isAfter && originalText != null && originalText.length() > 0){
				text += originalText;
				text += delimiter;
			}
			text += prefix;
			text += _stringToAdd;
			text += postfix;
			if(!isAfter && originalText != null && originalText.length() > 0){
				text += delimiter;
				text += originalText;
			}

			_data.setText(text);
		}
	}	
}
