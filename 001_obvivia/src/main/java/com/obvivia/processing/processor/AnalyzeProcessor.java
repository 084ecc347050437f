package com.obvivia.processing.processor;

import com.obvivia.database.DataService;
import com.obvivia.design.AttributeOccurenceRule;
import com.obvivia.design.OccurenceRule;
import com.obvivia.design.OccurenceRuleType;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.processing.ObviviaProcessorManager;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.utilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Validates an entity tree or a document tree against the occurence rules of an edit view.
 */
public class AnalyzeProcessor {
	private Connection connection			= null;   // JDBC connection object
	private DataService dataService			= null;   // The dataservice instance
	/**
	 * Each processor has its own manager, which holds this processor's connection and data
	 * service.
	 */
	protected ObviviaProcessorManager  manager = new ObviviaProcessorManager();

	/**
	* Constructor of the AnalyzeProcessor class.
	* @param _connection the JDBC connection instance
	* @param _dataService the DataService insance
	* @throws  ObviviaException if one of the parameters is null
	*/
	public AnalyzeProcessor(Connection _connection, DataService _dataService) throws ObviviaException {
			this.connection			= _connection;
			this.dataService		= _dataService;

			// The fields are assigned before this check, but the manager is only updated
			// when both values are non-null.
			if (this.connection == null || this.dataService == null) {
				throw new ObviviaException("Could not construct AnalyzeProcessor. One of the constructor parameters was null");
			} else {
				manager.setConnection(connection);
				manager.setDataService(dataService);	
			}
	}

	/**
	* Validates <code>ObviviaEntity</code> tree rooted at <code>ObviviaEntity</code> _entity
	* using the mapping contained in <code>ObviviaEditView</code> _editView. 
	* @param _editView The editview
	* @param _entity The root of the tree
	* @return <b>true</b> if the tree was valid. Otherwise <b>false</b>
	* @throws  ObviviaException
	*/
	public boolean Analyze(ObviviaEditView _editView, ObviviaEntity _entity) throws ObviviaException {
		if(_editView != null && _entity != null){
			// A null edit view, null entity or unmapped rule relation gives true, so callers get a
			// valid result when nothing could be checked.
			ObviviaComponent   component = _editView.getMappedItem(_entity.getRuleRelationId());
			if (component != null) {
				Hashtable vaProtectHash = null;
				Hashtable vaAttDBHash = null;
				Hashtable rrChildProtectHash = null;
				Hashtable rrChildDBHash = null;
				// The protect lookups run before the checks because the database children and
				// attributes are fetched only when something is protected.
				rrChildProtectHash = getProtectedChildren(_editView, component);
				vaProtectHash = getProtectedAttributes(_editView, component);
				// The database is queried only when at least one attribute is protected; otherwise
				// vaAttDBHash stays null and counting uses only the entity's own attributes.
				if ((vaProtectHash != null) && (vaProtectHash.size() > 0)) 
					vaAttDBHash = getAttributeLinkIdsInDb(_entity.getId());
				if ((rrChildProtectHash != null) && (rrChildProtectHash.size() > 0))
					rrChildDBHash = getChildrenInDb(_entity.getId(), rrChildProtectHash);
				// The checks run in a fixed order and the first failing rule ends validation with
				// false, so later checks and the plugin event are skipped.
				if (!checkZeroGroupAttributeRules(_editView, _entity, component, vaProtectHash, vaAttDBHash)) {
					return false;
				}
				if (!checkAttributeGroupRules(_editView, _entity, component, vaProtectHash, vaAttDBHash)) {
					return false;
				}
				if (!checkChildRules(_editView, _entity, component, rrChildDBHash)) {
					return false;
				}
				if (!checkChildGroupRules(_editView, _entity, component, rrChildDBHash)) {
					return false;
				}			
				
			// Fire clone event to let plugins validate
			manager.fireCloneEntityEvent("validation", _editView, _entity);
			
			// check to see if there is a obvivia.incomplete att
			ObviviaEntityAttribute attr = (ObviviaEntityAttribute)_entity.getAttributes().get(new Double(-100));
			if (attr != null) return false;
			}
		}
		return true;
	}

	/**
	* Validates the document tree rooted at <code>Element</code> _element using 
	* the mapping contained in <code>ObviviaEditView</code> _editView. Returns 
	* <b>true</b> if the document tree was valid. Otherwise <b>false</b>
	* @param _editView
	* @param _element
	* @return <b>true</b> if the document tree was valid. Otherwise <b>false</b>
	* @throws  ObviviaException
	*/
	public boolean Analyze(ObviviaEditView _editView, Element _element) throws ObviviaException {
		// An element that maps to no component is treated as valid.
		ObviviaComponent   component = (ObviviaComponent)_editView.findFromElement(_element);
		if (component != null) {
			Hashtable vaProtectHash = null;
			Hashtable vaAttDBHash = null;
			Hashtable rrChildProtectHash = null;
			Hashtable rrChildDBHash = null;
			// Elements marked as added are not looked up in the database, so only their own
			// attributes and children are counted.
			if (!DataUtilities.isAddedAction(_element)) {
				rrChildProtectHash = getProtectedChildren(_editView, component);
				vaProtectHash = getProtectedAttributes(_editView, component);
				// The same entity id is used for both the attribute and the child queries.
				Double entityId = DataUtilities.getEntityId(_element);
				if ((vaProtectHash != null) && (vaProtectHash.size() > 0)) 
					vaAttDBHash = getAttributeLinkIdsInDb(entityId);
				if ((rrChildProtectHash != null) && (rrChildProtectHash.size() > 0))
					rrChildDBHash = getChildrenInDb(entityId, rrChildProtectHash);
			}
			if (!checkZeroGroupAttributeRules(_editView, _element, component, vaProtectHash, vaAttDBHash)) {
				return false;
			}
			if (!checkAttributeGroupRules(_editView, _element, component, vaProtectHash, vaAttDBHash)) {
				return false;
			}
			if (!checkChildRules(_editView, _element, component, rrChildDBHash)) {
				return false;
			}
			if (!checkChildGroupRules(_editView, _element, component, rrChildDBHash)) {
				return false;
			}

			// Fire element event to let plugins validate
			manager.fireElementEvent("validation", (ObviviaLoadView)_editView.getLoadView(), _element);

			// check to see if there is a obvivia.incomplete att
			if (_element.getAttributeValue("obvivia.incomplete") != null) {
				return false;
			}
		}
		return true;
	}
	
/**
* Retrieves the ids of the attributes of <code>ObviviaComponent</code> _component
* that have a protect_attribute option among their load_protect_att processing options.
* @param _editView
* @param _component
* @return a Hashtable of protected attribute ids, or null if there are none.
*/
	private Hashtable getProtectedAttributes(ObviviaEditView _editView, ObviviaComponent _component) {
		ObviviaAttribute vaAtt = null;
		Hashtable attributeHash = null;
		Enumeration en = null;
		if (_component != null) {
			ObviviaElement vasElem = _component.getObviviaElement();
			if (vasElem != null) {
				en = vasElem.getAttributesByIdHash().elements();
				if (en != null) {
					// cycle through component vas atts
					while (en.hasMoreElements()) {
						vaAtt = (ObviviaAttribute)en.nextElement();
						if (vaAtt != null) {
							// Only options under the load_protect_att name are scanned; the option
							// name is matched without case.
							Vector vecOps = vaAtt.getProcessingOptions("load_protect_att");
							if (vecOps != null) {
								Enumeration ops = vecOps.elements();
								if (ops != null) {
									// cycle through vas att processing options
									while (ops.hasMoreElements()) {
										ObviviaProcessingOption vPO = (ObviviaProcessingOption)ops.nextElement();
										if (vPO.getName().equalsIgnoreCase("protect_attribute")) {
											if (attributeHash == null) attributeHash = new Hashtable();
											// The hashtable maps the attribute id to itself, so it
											// works as a set for lookups by id.
											attributeHash.put(vaAtt.getId(), vaAtt.getId());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return attributeHash;
	}

	/**
	* Retrieves the ruleRelationIds of the child components (<code>ObviviaComponent</code>)
	* of <code>ObviviaComponent</code> _component that have occurence rules and are
	* protected by a "protect" load_protect option. The first parameter of that option
	* either contains "a"/"A" (protect all children) or the ruleRelationIds to protect.
	* @param _editView The current editview
	* @param _component The component whoose chilren are to be iterated
	* @return a <code>java.util.Hashtable</code> of protected child ruleRelationIds, or null if there are none.
	*/
	private Hashtable getProtectedChildren(ObviviaEditView _editView, ObviviaComponent _component) {
		Hashtable childRuleRelationList = null;
		if (_component != null) {
			ObviviaComponent component = null;
			ObviviaElement vasElem = _component.getObviviaElement();
			if (vasElem != null) {
				Vector vecOps = vasElem.getProcessingOptions("load_protect");
				if (vecOps != null) {
					Enumeration ops = vecOps.elements();
					if (ops != null) {
						// cycle through vas elem processing options
						while (ops.hasMoreElements()) {
							ObviviaProcessingOption vPO = (ObviviaProcessingOption)ops.nextElement();
							if (vPO != null) {
								if (vPO.getName() != null && vPO.getName().equalsIgnoreCase("protect")) {
									Vector paramList = vPO.getParameters().getParameters();
									// Only the first parameter of a protect option is read;
									// further parameters are ignored.
									if (paramList != null && paramList.size() > 0) {
										ObviviaParameter vpm = (ObviviaParameter)paramList.get(0);
										String value = vpm.getRaw();
										boolean storeAll = false;
										// Any "a" or "A" anywhere in the raw first parameter
										// protects all children that have occurrence rules, not
										// just the exact value "a".
										if ((value!=null) && ((value.indexOf("a")>-1) || (value.indexOf("A")>-1))) {
											storeAll = true;
										}
										Vector childList = _editView.getChildComponents(_component);
										if (childList != null && childList.size() > 0) {
											for (int nI = 0; nI < childList.size(); nI++) {
												component = (ObviviaComponent)childList.get(nI);
												if (component != null) {
													Hashtable rules = component.getOccurenceRules();
													// Children without occurrence rules are never
													// recorded, since their count would not be checked.
													if (rules != null && rules.size() > 0) {
														if (storeAll) {
														// remember this ruleRelationId for later reference
															if (childRuleRelationList == null) 
																childRuleRelationList = new Hashtable();
															childRuleRelationList.put(component.getRuleRelationId(), component.getRuleRelationId());
														} else {
															// Matching is done on the substring of the integer
															// string in the raw parameter. Example: rule
															// relation 12 also matches a value listing 123.
															String testValue = utilities.toIntegerString(component.getRuleRelationId());
															if ((testValue != null) && (value != null)) {
																if ((value != null) && (value.indexOf(testValue) > -1)) {
																// remember this ruleRelationId for later reference
																	if (childRuleRelationList == null) 
																		childRuleRelationList = new Hashtable();
																	childRuleRelationList.put(component.getRuleRelationId(), component.getRuleRelationId());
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
				}
			}
		}
		return childRuleRelationList;
	}
	
	/**
	* Checks the <code>AttributeOccurenceRule</code> rules of group zero. Counts the 
	* <code>ObviviaEntityAttribute</code> associated with the given <code>ObviviaComponent</code> 
	* _component mapping to the rule being checked. Protected attributes stored in the 
	* database are counted as well. If a rule fails, returns false. Otherwise, all rules passed; 
	* returns true.
	* @param _editView The current edit view
	* @param _obviviaEntity The ObviviaEntity
	* @param _component The ObviviaComponent
	* @return <code>java.lang.Boolean</code> true, document honors rules;
	* otherwise false.
	*/
	private boolean checkZeroGroupAttributeRules(ObviviaEditView _editView, ObviviaEntity _obviviaEntity, ObviviaComponent _component, Hashtable _protectedAttributes, Hashtable _attributeInDB) {
		// check the attribute rules. e.g., the parent can have three @pub_date atts.
		Hashtable zeroHash = (Hashtable)_component.getAttributeOccurenceRules().get(new Double(0.0));
		if ((zeroHash != null) && (zeroHash.size() > 0)) {
			Enumeration allRules = zeroHash.elements();
			while (allRules.hasMoreElements()) {
				Vector rules = (Vector)allRules.nextElement();
				 for (int nI = 0; nI < rules.size(); nI++) {
					AttributeOccurenceRule rule = (AttributeOccurenceRule)rules.elementAt(nI);
					if (rule != null) {
						// A rule whose type is not found in the edit view is skipped, not failed.
						OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
						if (ruleType != null) {
							int required = ruleType.getFlagCount();
							Vector listAttributes = new Vector(1);
							// Each group-zero rule is checked on its own single attribute link id.
							listAttributes.add(rule.getAttributeLinkId());
							double attributeCount = countAttributes(_editView, _obviviaEntity, listAttributes, _protectedAttributes, _attributeInDB);
							if (!isRuleSatisfied(ruleType.getFlagType(), required, attributeCount)) {
								return false;
							}
						}
					}
				 }
			}
		}
		return true;
	}

	/**
	* Checks the <code>AttributeOccurenceRule</code> rules of group zero. Counts the 
	* attributes of the given <code>Element</code> mapping to the rule being checked. 
	* Protected attributes stored in the database are counted as well. If a rule fails, 
	* returns false. Otherwise, all rules passed; returns true.
	* @param _editView The current edit view
	* @param _element The Element
	* @param _component The ObviviaComponent
	* @return <code>java.lang.Boolean</code> true, document honors rules;
	* otherwise false.
	*/
	private boolean checkZeroGroupAttributeRules(ObviviaEditView _editView, Element _element, ObviviaComponent _component, Hashtable _protectedAttributes, Hashtable _attributeInDB) {
		// check the attribute rules. e.g., the parent can have three @pub_date atts.
		Hashtable zeroHash = (Hashtable)_component.getAttributeOccurenceRules().get(new Double(0.0));
		if ((zeroHash != null) && (zeroHash.size() > 0)) {
			Enumeration allRules = zeroHash.elements();
			while (allRules.hasMoreElements()) {
				Vector rules = (Vector)allRules.nextElement();
				 for (int nI = 0; nI < rules.size(); nI++) {
					AttributeOccurenceRule rule = (AttributeOccurenceRule)rules.elementAt(nI);
					if (rule != null) {
						OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
						if (ruleType != null) {
							int required = ruleType.getFlagCount();
							Vector listAttributes = new Vector(1);
							listAttributes.add(rule.getAttributeLinkId());
							double attributeCount = countAttributes(_editView, _element, listAttributes, _protectedAttributes, _attributeInDB);
							if (!isRuleSatisfied(ruleType.getFlagType(), required, attributeCount)) {
								return false;
							}
						}
					}
				 }
			}
		}
		return true;
	}

	/** Checks the attribute rules of the groups greater than zero. All attributes of a group
	* are counted together and the total is checked against each rule type used in the group.
	*/
	private boolean checkAttributeGroupRules(ObviviaEditView _editView, ObviviaEntity _obviviaEntity, ObviviaComponent _component, Hashtable _attributeHash, Hashtable _attributeInDb) {
		Enumeration alst = _component.getAttributeOccurenceRules().keys();
		if (alst != null) {
			while (alst.hasMoreElements()) {
				Double group = (Double)alst.nextElement();
				// Group 0 holds the per-attribute rules checked separately; only positive groups
				// are pooled here.
				if (group > 0) {
					Hashtable groupHash = (Hashtable)_component.getAttributeOccurenceRules().get(group);
					if (groupHash != null) {
						Vector attributeLinkIdsInGroup = new Vector();
						Enumeration attributeLinks = groupHash.keys();
						if (attributeLinks != null) {
							while (attributeLinks.hasMoreElements()) {
								// A new Double is created for each key, but values are unchanged;
								// the keys are attribute link ids.
								attributeLinkIdsInGroup.add(new Double(((Double)attributeLinks.nextElement()).doubleValue()));
							}
						}
						// All attributes of a group are counted together. Example: a group of
						// three attribute links, two of them present, gives 2 for every rule type
						// in the group.
						double totalGroupAttributeCount = countAttributes(_editView, _obviviaEntity, attributeLinkIdsInGroup, _attributeHash, _attributeInDb);
						Hashtable ruleTypes = new Hashtable();
						Enumeration lst = groupHash.elements();
						if (lst != null) {
							while (lst.hasMoreElements()) {
								Vector rules = (Vector)lst.nextElement();
								if (rules != null) {
									for (int nI = 0; nI < rules.size(); nI++) {
										AttributeOccurenceRule rule = (AttributeOccurenceRule)rules.get(nI);
										if (rule != null) {
											OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
											if (ruleType != null) {
												// Rule types are collected in a hashtable so that
												// each distinct type is checked only once per group,
												// however many rules share it.
												ruleTypes.put(ruleType, ruleType);
											}
										}
									}
								}
							}
						}
						// check the rule counts for the rule types involved
						lst = ruleTypes.elements();
						if (lst != null) {
							while (lst.hasMoreElements()) {
								OccurenceRuleType ruleType = (OccurenceRuleType)lst.nextElement();
								if (ruleType != null) {
									int required = ruleType.getFlagCount();
									if (!isRuleSatisfied(ruleType.getFlagType(), required, totalGroupAttributeCount)) {
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/** Checks the attribute rules of the groups greater than zero. All attributes of a group
	* are counted together and the total is checked against each rule type used in the group.
	*/
	private boolean checkAttributeGroupRules(ObviviaEditView _editView, Element _element, ObviviaComponent _component, Hashtable _attributeHash, Hashtable _attributeInDb) {
		Enumeration alst = _component.getAttributeOccurenceRules().keys();
		if (alst != null) {
			while (alst.hasMoreElements()) {
				Double group = (Double)alst.nextElement();
				if (group > 0) {
					Hashtable groupHash = (Hashtable)_component.getAttributeOccurenceRules().get(group);
					if (groupHash != null) {
						Vector attributeLinkIdsInGroup = new Vector();
						Enumeration attributeLinks = groupHash.keys();
						if (attributeLinks != null) {
							while (attributeLinks.hasMoreElements()) {
								attributeLinkIdsInGroup.add(new Double(((Double)attributeLinks.nextElement()).doubleValue()));
							}
						}
						double totalGroupAttributeCount = countAttributes(_editView, _element, attributeLinkIdsInGroup, _attributeHash, _attributeInDb);
						Hashtable ruleTypes = new Hashtable();
						Enumeration lst = groupHash.elements();
						if (lst != null) {
							while (lst.hasMoreElements()) {
								Vector rules = (Vector)lst.nextElement();
								if (rules != null) {
									for (int nI = 0; nI < rules.size(); nI++) {
										AttributeOccurenceRule rule = (AttributeOccurenceRule)rules.get(nI);
										if (rule != null) {
											OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
											if (ruleType != null) {
												ruleTypes.put(ruleType, ruleType);
											}
										}
									}
								}
							}
						}
						// check the rule counts for the rule types involved
						lst = ruleTypes.elements();
						if (lst != null) {
							while (lst.hasMoreElements()) {
								OccurenceRuleType ruleType = (OccurenceRuleType)lst.nextElement();
								if (ruleType != null) {
									int required = ruleType.getFlagCount();
									if (!isRuleSatisfied(ruleType.getFlagType(), required, totalGroupAttributeCount)) {
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/** Retrieve the child rules by group. Returns a matrix of all the rules of groups 
	* greater than zero keyed by group, ruleRelationId and finally stored in a Vector 
	* of all rules for that ruleRelationId.
	* @param _editView The current edit view
	* @param _component The current component
	* @return <code>Hashtable</code> The Hastable containing the rule vectors, for each rule relation
	* contained in each rule group.
	*/
	private Hashtable getGroupedChildRules(ObviviaEditView _editView, ObviviaComponent _component) {
		Hashtable groupHash = new Hashtable();
		Vector childComponents = _editView.getChildComponents(_component);
		if (childComponents != null) {
			for (int nI = 0; nI < childComponents.size(); nI++) {
				ObviviaComponent childComponent = (ObviviaComponent)childComponents.get(nI);
				if (childComponent != null) {
					Enumeration lst = childComponent.getOccurenceRules().elements();
					if (lst != null) {
						while (lst.hasMoreElements()) {
							Vector rules = (Vector)lst.nextElement();
							if (rules != null) {
								for (int nJ = 0; nJ < rules.size(); nJ++) {
									OccurenceRule rule = (OccurenceRule)rules.get(nJ);
									if (rule != null) {
										// Only positive groups are collected; group 0 rules are
										// checked one by one in checkChildRules.
										if (rule.getGroup() > 0) {
											Hashtable groupRules = (Hashtable)groupHash.get(rule.getGroup());
											if (groupRules == null) {
												groupRules = new Hashtable();
												groupHash.put(rule.getGroup(), groupRules);
											}
											// Rules are nested by group and then by rule relation
											// id, so several rules of the same relation share one
											// vector.
											Vector rrIdRules = (Vector)groupRules.get(rule.getRuleRelationId());
											if (rrIdRules == null) {
												rrIdRules = new Vector();
												groupRules.put(rule.getRuleRelationId(), rrIdRules);
											}
											rrIdRules.add(rule);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return groupHash;
	}

	/**
	* Checks the child rules of the groups greater than zero. All children of a group
	* are counted together and the total is checked against each rule type used in the group.
	*/
	private boolean checkChildGroupRules(ObviviaEditView _editView, ObviviaEntity _obviviaEntity, ObviviaComponent _component, Hashtable _childrenInDB) { 
		Hashtable allHash = getGroupedChildRules(_editView, _component);
		if (allHash != null) {
			Enumeration alst = allHash.keys();
			if (alst != null) {
				while (alst.hasMoreElements()) {
					Double group = (Double)alst.nextElement();
					if (group > 0) {
						Hashtable hashRuleRelations = (Hashtable)allHash.get(group);
						if (hashRuleRelations != null) {
							Vector ruleRelationsInGroup = new Vector();
							Enumeration ruleRelations = hashRuleRelations.keys();
							if (ruleRelations != null) {
								while (ruleRelations.hasMoreElements()) {
									ruleRelationsInGroup.add(new Double(((Double)ruleRelations.nextElement()).doubleValue()));
								}
							}
							int totalGroupRuleCount = 0;
							// loop through the different rrid rules in the group
							// and count all children matching, simultaneously
							for (int nI = 0; nI < ruleRelationsInGroup.size(); nI++) {
								Double ruleRelationId = (Double)ruleRelationsInGroup.get(nI);
								totalGroupRuleCount += countChildren(_editView, _obviviaEntity, ruleRelationId, _childrenInDB);
							}
							Hashtable ruleTypes = new Hashtable();
							Enumeration lst = hashRuleRelations.elements();
							if (lst != null) {
								while (lst.hasMoreElements()) {
									Vector rules = (Vector)lst.nextElement();
									if (rules != null) {
										for (int nI = 0; nI < rules.size(); nI++) {
											OccurenceRule rule = (OccurenceRule)rules.get(nI);
											if (rule != null) {
												OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
												if (ruleType != null) {
													ruleTypes.put(ruleType, ruleType);
												}
											}
										}
									}
								}
							}
							// check the rule counts for the rule types involved
							lst = ruleTypes.elements();
							if (lst != null) {
								while (lst.hasMoreElements()) {
									OccurenceRuleType ruleType = (OccurenceRuleType)lst.nextElement();
									if (ruleType != null) {
										int required = ruleType.getFlagCount();
										// Every distinct rule type in the group is checked against
										// the same group total.
										if (!isRuleSatisfied(ruleType.getFlagType(), required, totalGroupRuleCount)) {
											return false;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	private boolean checkChildGroupRules(ObviviaEditView _editView, Element _element, ObviviaComponent _component, Hashtable _childrenInDB) {
		Hashtable allHash = getGroupedChildRules(_editView, _component);
		if (allHash != null) {
			Enumeration alst = allHash.keys();
			if (alst != null) {
				while (alst.hasMoreElements()) {
					Double group = (Double)alst.nextElement();
					if (group > 0) {
						Hashtable hashRuleRelations = (Hashtable)allHash.get(group);
						if (hashRuleRelations != null) {
							Vector ruleRelationsInGroup = new Vector();
							Enumeration ruleRelations = hashRuleRelations.keys();
							if (ruleRelations != null) {
								while (ruleRelations.hasMoreElements()) {
									ruleRelationsInGroup.add(new Double(((Double)ruleRelations.nextElement()).doubleValue()));
								}
							}
							int totalGroupRuleCount = 0;
							// loop through the different rrid rules in the group
							// and count all children matching, simultaneously
							for (int nI = 0; nI < ruleRelationsInGroup.size(); nI++) {
								Double ruleRelationId = (Double)ruleRelationsInGroup.get(nI);
								totalGroupRuleCount += countChildren(_editView, _element, ruleRelationId, _childrenInDB);
							}
							Hashtable ruleTypes = new Hashtable();
							Enumeration lst = hashRuleRelations.elements();
							if (lst != null) {
								while (lst.hasMoreElements()) {
									Vector rules = (Vector)lst.nextElement();
									if (rules != null) {
										for (int nI = 0; nI < rules.size(); nI++) {
											OccurenceRule rule = (OccurenceRule)rules.get(nI);
											if (rule != null) {
												OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
												if (ruleType != null) {
													ruleTypes.put(ruleType, ruleType);
												}
											}
										}
									}
								}
							}
							// check the rule counts for the rule types involved
							lst = ruleTypes.elements();
							if (lst != null) {
								while (lst.hasMoreElements()) {
									OccurenceRuleType ruleType = (OccurenceRuleType)lst.nextElement();
									if (ruleType != null) {
										int required = ruleType.getFlagCount();
										if (!isRuleSatisfied(ruleType.getFlagType(), required, totalGroupRuleCount)) {
											return false;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	
	private boolean checkChildRules(ObviviaEditView _editView, ObviviaEntity _obviviaEntity, ObviviaComponent _component, Hashtable _childrenInDB) {
		Vector childComponents = _editView.getChildComponents(_component);
		if (childComponents != null) {
			for (int nI = 0; nI < childComponents.size(); nI++) {
				ObviviaComponent childComponent = (ObviviaComponent)childComponents.get(nI);
				if (childComponent != null) {
					// Only the group 0 rules of each child component are checked here, each
					// against its own rule relation's count.
					Vector rules = (Vector)childComponent.getOccurenceRules().get(new Double(0.0));
					if (rules != null && rules.size() > 0) {
						for (int nJ = 0; nJ < rules.size(); nJ++) {
							OccurenceRule rule = (OccurenceRule)rules.elementAt(nJ);
							if (rule != null) {
								OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
								// ANY_NUMBER rules are skipped before counting, which saves a
								// child scan for rules that always pass.
								if ((ruleType != null) && (ruleType.getFlagType() != OccurenceRuleType.ANY_NUMBER)) {
									int required = ruleType.getFlagCount();
									double childRuleCount = countChildren(_editView, _obviviaEntity, rule.getRuleRelationId(), _childrenInDB);
									if (!isRuleSatisfied(ruleType.getFlagType(), required, childRuleCount)) {
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	private boolean checkChildRules(ObviviaEditView _editView, Element _element, ObviviaComponent _component, Hashtable _childrenInDB) {
		Vector childComponents = _editView.getChildComponents(_component);
		if (childComponents != null) {
			for (int nI = 0; nI < childComponents.size(); nI++) {
				ObviviaComponent childComponent = (ObviviaComponent)childComponents.get(nI);
				if (childComponent != null) {
					Vector rules = (Vector)childComponent.getOccurenceRules().get(new Double(0.0));
					if (rules != null && rules.size() > 0) {
						for (int nJ = 0; nJ < rules.size(); nJ++) {
							OccurenceRule rule = (OccurenceRule)rules.elementAt(nJ);
							if (rule != null) {
								OccurenceRuleType ruleType = getOccurenceRuleType(_editView, rule);
								if ((ruleType != null) && (ruleType.getFlagType() != OccurenceRuleType.ANY_NUMBER)) {
									int required = ruleType.getFlagCount();
									double childRuleCount = countChildren(_editView, _element, rule.getRuleRelationId(), _childrenInDB);
									if (!isRuleSatisfied(ruleType.getFlagType(), required, childRuleCount)) {
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns the <code>OccurenceRuleType</code> of the given <code>OccurenceRule</code> _rule.
	 * @param _editView 	The current edit view
	 * @param _rule 		The occurence rule.
	 * @return <code>OccurenceRuleType</code>
	 */
	private OccurenceRuleType getOccurenceRuleType(ObviviaEditView _editView, OccurenceRule _rule) {
		if (_rule != null && _editView != null) {
			// The rule type is looked up by the rule's type key in the edit view; an unknown key
			// gives null, and callers skip it.
			return (OccurenceRuleType)_editView.getOccurenceRuleTypesHash().get(_rule.getOccurenceRuleType());
		}
		return null;
	}


	/**
	 * Counts the attributes of the entity matching the given attribute link ids.
	 * Protected attributes missing on the entity but stored in the database are counted as well.
	 */
	private double countAttributes(ObviviaEditView _editView, ObviviaEntity _obviviaEntity, Vector _attributeLinkIds, Hashtable protectedAttributes, Hashtable attributesInDB) {
		// Each link id adds at most one, so the result never exceeds the size of
		// _attributeLinkIds.
		double count = 0;
		// If the entity's rule relation maps to no component, nothing is counted and the result is
		// 0.
		ObviviaComponent component = _editView.getMappedItem(_obviviaEntity.getRuleRelationId());
		if (_attributeLinkIds != null && _attributeLinkIds.size() > 0) {
			if (component != null) {
				for (int nI = 0; nI < _attributeLinkIds.size(); nI++) {
					Double attributeLinkId = (Double)_attributeLinkIds.get(nI);
					if (attributeLinkId != null) {
						ObviviaAttribute obviviaAttribute = component.getAttribute(attributeLinkId);
						if (obviviaAttribute != null) {
							ObviviaEntityAttribute attribute = (ObviviaEntityAttribute)_obviviaEntity.getAttributes().get(obviviaAttribute.getId());
							// An attribute missing from the entity still counts if it is protected
							// and the database holds it for this entity. Both hashtables must be
							// non-empty for that fallback to apply.
							if (attribute != null) {
								count += 1;
							} else if ((protectedAttributes != null) && (protectedAttributes.size() > 0) 
							&& (attributesInDB != null) && (attributesInDB.size() > 0)) {
								Double va = (Double)protectedAttributes.get(attributeLinkId);
								if (va != null) {
									Double id = (Double)attributesInDB.get(attributeLinkId);
									if (id != null) {
										count += 1;
									}
								}
							}
						}
					}
				}
			}
		}
		return count;
	}

	private double countAttributes(ObviviaEditView _editView, Element _element, Vector _attributeLinkIds, Hashtable protectedAttributes, Hashtable attributesInDB) {
		double count = 0;
		ObviviaComponent component = (ObviviaComponent)_editView.findFromElement(_element);
		if (_attributeLinkIds != null && _attributeLinkIds.size() > 0) {
			if (component != null) {
				for (int nI = 0; nI < _attributeLinkIds.size(); nI++) {
					Double attributeLinkId = (Double)_attributeLinkIds.get(nI);
					if (attributeLinkId != null) {
						ObviviaAttribute obviviaAttribute = component.getAttribute(attributeLinkId);
						if (obviviaAttribute != null) {
							Attribute attribute = _element.getAttribute(obviviaAttribute.getName());
							// The element is looked up by attribute name, while the protected and
							// database hashtables are keyed by attribute link id.
							if (attribute != null) {
								count += 1;
							} else if ((protectedAttributes != null) && (protectedAttributes.size() > 0) 
							&& (attributesInDB != null) && (attributesInDB.size() > 0)) {
								Double va = (Double)protectedAttributes.get(attributeLinkId);
								if (va != null) {
									Double id = (Double)attributesInDB.get(attributeLinkId);
									if (id != null) {
										count += 1;
									}
								}
							}
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * @param _obviviaEntity The parent ObviviaEntity containing <code>ObviviaEntity</code> children to count.
	 * @param _ruleRelationId The rule relation being tested.
	 * @return double nCount The number of chidren that satisfy given rule (occurence_rule).
	 */
	private double countChildren(ObviviaEditView _editView, ObviviaEntity _obviviaEntity, Double _ruleRelationId, Hashtable _childrenInDB) {
		double nCount = 0;
		Hashtable childrenCounted = null;
		// The set of counted children is only built when database rows exist, because it is used
		// for nothing but avoiding double counting against them.
		if (_childrenInDB != null && _childrenInDB.size() > 0) {
			childrenCounted = new Hashtable(); 
		}
		List obviviaChildren = _obviviaEntity.getChildren();
		if (obviviaChildren != null && obviviaChildren.size() > 0) {
			for (int nI = 0; nI < obviviaChildren.size(); nI++) {
				ObviviaEntity child = (ObviviaEntity)obviviaChildren.get(nI);
				if (child != null) {
					ObviviaComponent childComponent = _editView.getMappedItem(child.getRuleRelationId());
					if (childComponent != null) {
						// Children are matched by the id of the component their rule relation maps
						// to, not by the rule relation id stored on the child itself.
						if (_ruleRelationId.doubleValue() == childComponent.getId().doubleValue()) {
							nCount++;
							if (childrenCounted != null)
								childrenCounted.put(child.getId(), child.getId());
						}
					}
				}
			}
		}
		// now add those children in db not counted on the original load entity
		if (childrenCounted != null) {
			Vector entityIdList = (Vector)_childrenInDB.get(_ruleRelationId);
			if (entityIdList != null) {
				for (int nI = 0; nI < entityIdList.size(); nI++) {
					if (childrenCounted.get(entityIdList.get(nI)) == null) {
						nCount++;
					}
				}
			}
		}
		return nCount;
	}

	/**
	 * @param _element The parent Element containing the children to count.
	 * @param _ruleRelationId The rule relation being tested.
	 * @return double nCount The number of chidren that satisfy given rule (occurence_rule).
	 */
	private double countChildren(ObviviaEditView _editView, Element _element, Double _ruleRelationId, Hashtable _childrenInDB) {
		double nCount = 0;
		Hashtable childrenCounted = null;
		// As in the entity version, the counted set exists only when there are database rows to
		// compare against.
		if (_childrenInDB != null && _childrenInDB.size() > 0) {
			childrenCounted = new Hashtable();
		}
		List children = _element.getChildren();
		if (children != null && children.size() > 0) {
			for (int nI = 0; nI < children.size(); nI++) {
				Element child = (Element)children.get(nI);
				if (child != null) {
					ObviviaComponent childComponent = (ObviviaComponent)_editView.findFromElement(child);
					if (childComponent != null) {
						if (_ruleRelationId.doubleValue() == childComponent.getId().doubleValue()) {
							nCount++;
							if (childrenCounted != null) {
								Double childEntityId = DataUtilities.getEntityId(child);
								// Children without a positive entity id, such as newly added
								// elements, are counted but not recorded. They cannot match a
								// database row, so they are never double counted.
								if (childEntityId != null && childEntityId > 0) {
									childrenCounted.put(childEntityId, childEntityId);
								}
							}
						}
					}
				}
			}
		}
		// now add those children in db not counted on the original load element
		if (childrenCounted != null) {
			Vector entityIdList = (Vector)_childrenInDB.get(_ruleRelationId);
			if (entityIdList != null) {
				for (int nI = 0; nI < entityIdList.size(); nI++) {
					// A database child whose entity id was not seen among the element's children
					// is added once to the count.
					if (childrenCounted.get(entityIdList.get(nI)) == null) {
						nCount++;
					}
				}
			}
		}
		return nCount;
	}

  /**
   * Determines if the document tree satisfies the rule passed to the 
	 * method. Returns <code>java.lang.Boolean</code> true if, and only
	 * if, the document tree satisfies the given rule, occurence rule 
	 * association.
   * @param _ruleFlagType The ruleFlagType from <code>OccurenceRuleType</code>
	 * @param _ruleCount The count required by the occurence rule.
	 * @param _childRuleCount The number of chidren that satisfy given rule 
	 * (occurence_rule).
   * @return <code>java.lang.Boolean</code> true, if rule and count are
	 * satisfied; otherwise false.
   */
	private boolean isRuleSatisfied(int _ruleFlagType, int _ruleCount, double _childRuleCount) {
		// Flag types 2 to 6 are the only ones enforced; any other flag type, including ANY_NUMBER,
		// falls to the default branch and always passes. A null or unknown rule type never reaches
		// this method because callers skip it.
		switch (_ruleFlagType) {
			case OccurenceRuleType.AT_LEAST :
				// at least _ruleCount
				if (_childRuleCount < _ruleCount) {
					return false;
				}
				break;
			case OccurenceRuleType.ZERO_OR_AT_LEAST :
				// none, or at least _ruleCount
				if (_childRuleCount > 0 && _childRuleCount < _ruleCount) {
					return false;
				}
				break;
			case OccurenceRuleType.UP_TO :
				// at most _ruleCount (at least one allowed)
				if (_ruleCount == 0) {
					// A maximum of zero is read as one, so a rule with count 0 still allows a
					// single occurrence. Example: count 0 with two occurrences fails, with one
					// occurrence it passes.
					_ruleCount = 1;
				}
				if (_childRuleCount > _ruleCount) {
					return false;
				}
				break;
			case OccurenceRuleType.EXACTLY :
				// exactly _ruleCount
				if (_childRuleCount != _ruleCount) {
					return false;
				}
				break;
			case OccurenceRuleType.EXISTS_UP_TO :
				// between one and _ruleCount
				if ((_childRuleCount < 1) || (_childRuleCount > _ruleCount)) {
					return false;
				}
				break;
			default :
				break;
		}
		return true;
	}

	/** Gets all the entities which belong to the parent entity by the
	*	values found in the parent_entity_id field, keyed by the protected
	*	rule relations they belong to.
	*/
	private Hashtable getChildrenInDb(Double _entityId, Hashtable _protectedChildrenRuleRelations) {
		Hashtable hash = null;
		if (_entityId != null) {
			try {
				StringBuffer selectSql = new StringBuffer("SELECT rule_relation_id, entity_id FROM prod_entity WHERE parent_entity_id = ");
				// The entity id is appended to the SQL as text through its Double form.
				selectSql.append(_entityId);
				Statement stmnt = connection.createStatement();
				ResultSet rs = stmnt.executeQuery(selectSql.toString());
				while (rs.next()) {
					Double ruleRelationId = new Double(rs.getDouble("rule_relation_id"));
					Double entityId = new Double(rs.getDouble("entity_id"));
					// Only children whose rule relation is protected are kept. A query that finds
					// none gives null instead of an empty hashtable.
					if (_protectedChildrenRuleRelations.get(ruleRelationId) != null) {
						if (hash == null) hash = new Hashtable(1);
						Vector entityList = (Vector)hash.get(ruleRelationId);
						if (entityList == null) {
							entityList = new Vector(1);
							hash.put(ruleRelationId, entityList);
						}
						entityList.add(entityId);
					}
				}
				rs.close();
				stmnt.close();
			} catch(Exception ex) {
				dataService.debugOut("Error while trying to get entities from database: " + ex.getMessage());  
			}
		}
		return hash;
	}

	private Hashtable getAttributeLinkIdsInDb(Double _entityId) {
		Hashtable hash = null;
		if (_entityId != null) {
			try {
				StringBuffer selectSql = new StringBuffer("SELECT attribute_link_id FROM prod_entity_attribute WHERE entity_id = ");
				selectSql.append(_entityId);
				Statement stmnt = connection.createStatement();
				ResultSet rs = stmnt.executeQuery(selectSql.toString());
				while (rs.next()) {
					Double linkId = new Double(rs.getDouble("attribute_link_id"));
					if (hash == null) hash = new Hashtable();
					// The link id maps to itself, so the hashtable works as a set of the attribute
					// link ids stored for the entity.
					hash.put(linkId, linkId);
				}
				rs.close();
				stmnt.close();
			} catch(Exception ex) {
				dataService.debugOut("Error while trying to get attribute: " + ex.getMessage());  
			}
		}
		return hash;
	}

}
