/*
 * Writes three descriptive raw_attribute rows for a raw item after an add or edit, in either a
 * clone or a load process. Three parameters give the attribute link ids. The raw id, the mapped
 * component and the primary entity id come from the XML element on load and from the entity on
 * clone. Rows are inserted only when no row yet exists for that raw id and collection-name link.
 * They hold the edit view's name, the component alias with its parent's alias in brackets, and the
 * primary entity's display text. Query, lookup and insert failures are rethrown as
 * ObviviaOptionNotFoundException.
 */
package com.obvivia.processing.options;

import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.DisplayProcessorManager;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

public class raw_material_initial_use extends BaseOption
{
	public raw_material_initial_use() 
	{
	}

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
	{
		// Supported process types
		java.util.Vector supportedProcesses = new java.util.Vector(2);
		supportedProcesses.add(new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));
		supportedProcesses.add(new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));

		// Clone and load processes and the "post_add" and "post_edit" events are accepted, through
		// the Vector overloads of the check methods.
		CheckOptionProcessTypeSupport("raw_material_initial_use", supportedProcesses,  _data);

		// Supported events
		java.util.Vector supportedEvents = new java.util.Vector(2);
		supportedEvents.add("post_add");
		supportedEvents.add("post_edit");
		
		CheckOptionEventSupport("raw_material_initial_use",supportedEvents,_data);
		CheckOptionParameters("raw_material_initial_use",_data,(40));

		ObviviaParameters params = _data.getProcessintOption().getParameters();
		if (params != null)
		{
			// Parameters: attribute link ids for collection name, component type and primary description
			String collectionNameAttrLinkIdString    = params.getParameterValueString("collection_name_attribute");
			String componentTypeAttrLinkIdString     = params.getParameterValueString("component_type_attribute");
			String primaryDescriptionAttrLinkIdString     = params.getParameterValueString("primary_description_attribute");
			// All three ids must be present and must be positive once parsed; otherwise nothing
			// happens. A non-numeric value throws from the Double constructor without being
			// converted.
			if ((collectionNameAttrLinkIdString != null) && (collectionNameAttrLinkIdString.length() > 0) 
				&& (componentTypeAttrLinkIdString != null) && (componentTypeAttrLinkIdString.length() > 0)
				&& (primaryDescriptionAttrLinkIdString != null) && (primaryDescriptionAttrLinkIdString.length() > 0))
			{
				Double collectionNameAttrLinkId = new Double(collectionNameAttrLinkIdString);
				Double componentTypeAttrLinkId = new Double(componentTypeAttrLinkIdString);
				Double primaryDescriptionAttrLinkId = new Double(primaryDescriptionAttrLinkIdString);
				if(collectionNameAttrLinkId > 0 && componentTypeAttrLinkId > 0 && primaryDescriptionAttrLinkId > 0)
				{
					Double rawId = null;
					ObviviaComponent component = null;
					Double primaryEntityId = null;

					if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE)
					{
						CheckOptionParameters("raw_material_initial_use",_data,ELEMENT);

						rawId = DataUtilities.getRawId(_data.getElement());

						// On load, a missing rule relation id leaves component null, which skips
						// all later work.
						Double rrId = DataUtilities.getRuleRelationId(_data.getElement());
						if (rrId != null)
						{
							component = _data.getEditView().getMappedItem(rrId);
						}
						primaryEntityId = new Double(DataUtilities.getPrimaryEntityId(_data.getElement()));
					}
					else
					{
						CheckOptionParameters("raw_material_initial_use",_data,(128));

						rawId = _data.getObviviaEntity().getRawID();
						component = _data.getEditView().getMappedItem(_data.getObviviaEntity().getRuleRelationId());
						primaryEntityId = _data.getObviviaEntity().getPrimaryEntityId();
					}

					// If any of the three values is null, the option ends silently.
					if (rawId != null && component != null && primaryEntityId != null)			
					{
						int nCount = 0;
						try
						{
							// The ids are joined into the SQL text with Double's toString, so raw
							// id 15 appears as "raw_id = 15.0".
							String selectSql = new StringBuffer("SELECT count(*) FROM raw_attribute ").toString() + " WHERE raw_id = " + rawId  + " AND " + "attribute_link_id" + " = " + collectionNameAttrLinkId;
							java.sql.Statement stmnt = _data.getConnection().createStatement();
							java.sql.ResultSet rs = stmnt.executeQuery(selectSql);
							if (rs.next())
							{
								nCount = rs.getInt(1);
							}
							rs.close();
							stmnt.close();
						}
						catch (Exception exc)
						{
							throw new ObviviaOptionNotFoundException(new StringBuffer("Error while trying to count raw_attribute in raw_material_initial_use : ").append(exc.getMessage()).toString());
						}
						// Only the collection-name link is counted, so an existing collection-name
						// row blocks all three inserts even when the other two rows are absent.
						if (nCount == 0)
						{
							String parentName = null;
							// The parent is the first mapped component, in Hashtable enumeration
							// order, whose rule id equals the child's parent rule id. Example:
							// alias "Part" under parent "Assembly" gives the name
							// "Part[Assembly]".
							Double parentRuleId = component.getParentRuleId();
							if ((parentRuleId != null) && (parentRuleId > 0))
							{
								java.util.Hashtable hashComponents = _data.getEditView().getMap();
								if(hashComponents != null)
								{
									java.util.Enumeration en = hashComponents.elements();
									while (en.hasMoreElements())
									{
										ObviviaComponent parentComponent = (ObviviaComponent)en.nextElement();
										if (parentComponent.getRuleId().doubleValue() == parentRuleId.doubleValue())
										{
											parentName = new StringBuffer("[").append(parentComponent.getAliasName()).append("]").toString();
											break;
										}
									}
								}
							}	
							String name = component.getAliasName();
							if (parentName != null)
							{
								// String.valueOf turns a null alias into the text "null" before
								// the bracketed parent name.
								name = new StringBuffer(String.valueOf(name)).append(parentName).toString();
							}

							// find entity for primary relationship ID
							com.obvivia.design.ObviviaEntity primaryObviviaEntity = null;
							com.obvivia.design.ObviviaEntityFactory vef = new com.obvivia.design.ObviviaEntityFactory(_data.getConnection()); 
							if (vef != null)
							{
								try
								{
									primaryObviviaEntity = vef.getEntityFromId(primaryEntityId);
								}
								catch (Exception exc)
								{
									throw new ObviviaOptionNotFoundException(new StringBuffer("Error while trying to retrieve primary entity in raw_material_initial_use : ").append(exc.getMessage()).toString());
								}
								if (primaryObviviaEntity != null)
								{
									// get entity text
									DisplayProcessorManager dpm = new DisplayProcessorManager(_data.getConnection());
									if (dpm != null)
									{
										String displayText = null;
										try
										{
											displayText = dpm.GetEntityDisplayText(_data.getEditView(), primaryObviviaEntity, vef, true);
										}
										catch (Exception exc)
										{
											throw new ObviviaOptionNotFoundException(new StringBuffer("Error while trying to getdisplay text in raw_material_initial_use : ").append(exc.getMessage()).toString());
										}
										
										// A null or empty display text skips all three inserts,
										// not only the third.
										if (displayText != null && displayText.length() > 0)
										{
											try
											{
												// One prepared statement is reused: raw_id and
												// seq_no 1 stay fixed while parameters 2 and 3 are
												// reset before each executeUpdate, which gives three
												// rows.
												java.sql.PreparedStatement pstmt = _data.getConnection().prepareStatement("INSERT INTO raw_attribute (raw_id, attribute_link_id, seq_no, varchar2_var) VALUES ( ?, ?, 1, ?  )");
												// collection name
												pstmt.setDouble(1, rawId);
												pstmt.setDouble(2, collectionNameAttrLinkId);
												// The collection name is the edit view's name.
												pstmt.setString(3, _data.getEditView().getName());
												pstmt.executeUpdate();
												// component name
												pstmt.setDouble(2, componentTypeAttrLinkId);
												pstmt.setString(3, name);
												pstmt.executeUpdate();
												// primary entity text
												pstmt.setDouble(2, primaryDescriptionAttrLinkId);
												pstmt.setString(3, displayText);
												pstmt.executeUpdate();

												pstmt.close();
											}
											catch (Exception exc)
											{
												throw new ObviviaOptionNotFoundException(new StringBuffer("Error while trying to modify raw component attribute in raw_material_initial_use : ").append(exc.getMessage()).toString());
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
	}
}
