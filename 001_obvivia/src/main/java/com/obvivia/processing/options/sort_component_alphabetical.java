package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ResortRecord;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This processing option is designed to sort siblings in alphabetical order based upon the text used to identify the element.
 * <br>
 * Note that this processing option gets fired off during load and clone. It only queues a resort record with the data controller;
 * the actual resorting is done by ResortAlphabetically.
 *
 */

public class sort_component_alphabetical extends BaseOption {
	
	public sort_component_alphabetical(){
		
	}
	
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException{
		//set up the process types
		Vector supportedProcesses = new Vector(2);
		Integer processType = new Integer (com.obvivia.processing.ProcessingOptionData.CLONE_PROCESS_TYPE);
		supportedProcesses.add(processType);
		processType = new Integer(com.obvivia.processing.ProcessingOptionData.LOAD_PROCESS_TYPE);
		supportedProcesses.add(processType);
		//check the processing options
		CheckOptionProcessTypeSupport("sort_component_alphabetical", supportedProcesses, _data);
		CheckOptionEventSupport("sort_component_alphabetical", "post_add", _data);
		

		// Load takes the element from the load view, while clone takes the entity already held in
		// the option data.
		if (_data.getProcessType() == com.obvivia.processing.ProcessingOptionData.LOAD_PROCESS_TYPE){
			CheckOptionParameters("sort_component_alphabetical", _data, 21);
			
			//on load for this option, we have to have passed in the element
			Double eleId;
				eleId =com.obvivia.utilities.DataUtilities.getEntityId(_data.getElement());
					

				
				//don't bother if the element id is not valid
				if (eleId != null && eleId.doubleValue() > 0){
				
					ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getDataService().getConnection());
					
					
					if (vef != null){
						try{
							
		
							ObviviaEntity entity = vef.getEntityFromId(eleId.doubleValue());
							//let's get the parent id
							Double parentEntityId = entity.getParentEntityId();
						
							ResortRecord resort = new ResortRecord();
							
							
							// This null test comes after entity.getParentEntityId(), so a null
							// entity surfaces through the catch below.
							if (entity != null ){
								if (parentEntityId != null){
									if (parentEntityId.doubleValue() > 0){
		
										
										ObviviaElement obviviaElement = _data.getLoadView().find(_data.getElement());
										if (obviviaElement != null){
											ObviviaComponent obviviaComponent = obviviaElement.getComponent();
											if (obviviaComponent != null){
												int nNavOrder = obviviaComponent.getNavOrder();
												// A nav order of zero or less queues nothing. Only
												// the parent id and nav order are recorded; the
												// sibling set is found again when resorting.
												if (nNavOrder > 0){
												
												    resort.setParentEntityId(parentEntityId);
												    resort.setNavOrder(new Integer(nNavOrder));
												    
												    _data.getDataService().getController().AddResortEntityEntry(resort);
												}
											}
										}
									}
								}
							}
							
						   
					}
					catch(Exception ex){
						// Any failure, including database errors, is rewrapped so that callers see
						// the option failure type.
						throw new ObviviaOptionNotFoundException("Error in sort_component_alphabetical: " + ex.getMessage());
					}
				}
			}
		}
		else{
			
			CheckOptionParameters("sort_component_alphabetical", _data, 164);
			//on a clone we use the active obvivia entity in the processing options data. We get the nav_order from the
			//edit view and queue a resort record.
			Double parentEntityId;
		
			
			parentEntityId = _data.getObviviaEntity().getParentEntityId();
			if (parentEntityId != null){
				if ( parentEntityId.doubleValue() > 0){
					ObviviaComponent obviviaComponent = _data.getEditView().getMappedItem(_data.getObviviaEntity().getRuleRelationId());
					if (obviviaComponent != null){
						int nNavOrder = obviviaComponent.getNavOrder();
						if (nNavOrder > 0){

						    ResortRecord resort = new ResortRecord();
						    resort.setParentEntityId(parentEntityId);
						    resort.setNavOrder(new Integer(nNavOrder));
						    _data.getDataService().getController().AddResortEntityEntry(resort);

						}
					}
				}
			}
			
		}
	}
	
	
	/**
	 * this menthod uses the data to do the actual resorting of the components.
	 * @param _mapResorts= map of resorts
	 * @param _connection = open database connection.
	 * @throws ObviviaException = exception thrwown for any error during the process of resorting the objects
	 */
	public static void ResortAlphabetically(TreeMap _mapResorts, Connection _connection) throws ObviviaException{
		// The map holds inner maps of ResortRecord values; each record names the parent and nav
		// order whose sibling group is renumbered.
		TreeMap resortsMap;
	 
		if (_mapResorts != null){
			if (_connection != null){
		
				if (_mapResorts.size() > 0){
			
					Collection    coll = _mapResorts.values();
					if (coll != null){
						 // One prepared update is reused for every entity in every group.
						 String s_cmdUpdate = new String("UPDATE prod_entity SET entity_seq_no = ? WHERE entity_id = ?");
						
					
						try{
							PreparedStatement pstmt = _connection.prepareStatement(s_cmdUpdate);
							ObviviaEntityFactory vef = new ObviviaEntityFactory(_connection);
							
							Iterator itr = coll.iterator();
							while (itr != null && itr.hasNext()){
								resortsMap = (TreeMap)itr.next();
								if (resortsMap != null){
									Collection collSub = resortsMap.values();
									if (collSub != null){
										Iterator itr2 = collSub.iterator();
										while (itr2 != null && itr2.hasNext()){
				
											ResortRecord resortRecord = (ResortRecord)itr2.next();
											if (resortRecord != null){
												//ok, so we have to first get all the entities that are siblings
												Vector listEntities = new Vector();
												// The ids are concatenated into the SQL text, so the
												// query depends on how those values print as
												// strings.
												String selectSql = new String("SELECT pe.entity_id  FROM prod_entity pe, prod_rule_relation prr  WHERE pe.parent_entity_id = " + resortRecord.getParentEntityId() + " AND prr.nav_order = " + resortRecord.getNavOrder() + " AND prr.rule_relation_id = pe.rule_relation_id");
												
												Statement select = _connection.createStatement();
												if (select.execute(selectSql) == true){
													ResultSet results = select.getResultSet();
													
													Double entityId;
													
													while (results.next()){
														entityId = new Double(results.getDouble(1));
														listEntities.add(entityId);
													}
													results.close();
													results = null;
												}
												select.close();
												select = null;
												
												// A group of zero or one sibling has nothing to
												// reorder.
												if (listEntities.size() > 1){
								
													int nCounter = 1;
													
													  TreeMap sortOrderMap = new TreeMap();
													for (int i = 0; i < listEntities.size(); i++){
														Double entityId = (Double)listEntities.get(i);
														ObviviaEntity entity = vef.getEntityFromId(entityId.doubleValue());
														//get the text of the entity and use this as the sort key.
														//only text and multimedia entities give a sort text
														String text = null;
														// Raw classes 1 and 4 sort by their text and 5 by
														// its multimedia description; every other class
														// sorts under "", which places it first.
														switch (entity.getRawClass()){
															case ObviviaRawClass.POINTER : 	text =vef.getTextData(entity);		
																											break;
															case ObviviaRawClass.TEXT: text = vef.getTextData(entity);			
																											break;
															case ObviviaRawClass.MULTIMEDIA: text = vef.getMultimediaDescription(entity);			
																											break;
															
														}
														if (text == null){
															text = new String("");
														}
														//we have to accept the very real possibility of same key values
														Vector entityList = (Vector)sortOrderMap.get(text);
														if (entityList ==  null){
															entityList = new Vector(1);
															sortOrderMap.put(text, entityList);
															
														}
														entityList.add(entity);
													}
													//now iterate through the sorted keys and reassign the order.
													//the entity document order is set with the entity_seq_no.
													Set orderedSet = sortOrderMap.keySet();
													if (orderedSet != null){
													
														Iterator itrSet = orderedSet.iterator();
														while (itrSet.hasNext()){
															String sortText = (String)itrSet.next();
															Vector entityList = (Vector)sortOrderMap.get(sortText);
															for (int i = 0; i < entityList.size(); i++){
																ObviviaEntity entity = (ObviviaEntity)entityList.get(i);
																// Sequence numbers restart at 1 for each group. For
																// example, siblings "b", "a", "a" get 1 and 2 for
																// the two "a" entries and 3 for "b".
																entity.setEntitySequenceNumber(new Double(nCounter));
																pstmt.setDouble(1, entity.getEntitySequenceNumber());
																pstmt.setDouble(2, entity.getId());
																pstmt.executeUpdate();
																nCounter++;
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
						catch(Exception ex){
							throw new ObviviaException ("Error in sort_component_alphabetical.ResortAlphabetically : " + ex.getMessage());
						}
					}
				}
			}
		}
	}
	
	
	

}
