/*
 * Builds XML text for one stored entity and its descendants according to an extract view. extract
 * checks the entity against the view: product ID, rule relation, edit view component and top-level
 * element. It then loads the descendants and raw attributes into fields and calls buildEntityXml,
 * which recurses through the children. For each entity, the view elements whose parent wrapper
 * matches the entity element's wrapper are grouped by placement code (b, nb, i, na, a) and
 * sequence. The matching children are emitted before the start tag, after it, spliced into the
 * text, before the end tag, or after it. Handlers on the inherited manager can rewrite or suppress
 * each piece through PassableString and WrapperData. The private methods read fields that extract
 * sets (entityFactory, extractView, editView, allChildren, rawAttributeMap), so they only work
 * inside an extract call.
 */
package com.obvivia.processing;

import com.obvivia.database.DataService;
import com.obvivia.design.RawAttribute;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaExtractView;
import com.obvivia.design.ObviviaWrapper;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.utilities.PassableString;
import com.obvivia.utilities.utilities;

import gnu.regexp.RE;

import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import oracle.sql.BLOB;

public class ObviviaExtractController extends ObviviaBaseController {

	/**
	 * Descendants of the top entity loaded by extract; buildEntityXml asks the factory to pick
	 * each entity's children out of this table, and extract sets it back to null after building.
	 */
	private Hashtable allChildren = null;
	private ObviviaEntityFactory entityFactory = null;
	private ObviviaExtractView extractView = null;
	private ObviviaEditView editView = null;
	/**
	 * Image file name mapped to raw ID; created on first use by AddToBlobHash or GetBlobHash.
	 */
	private Hashtable blobHash = null;
	/**
	 * Keyed by raw ID, each value a Vector of RawAttribute for the extract view; buildAttributes
	 * reads it before falling back to the entity's own attributes.
	 */
	private Hashtable rawAttributeMap = null;
	/**
	 * Counts buildEntityXml calls over the lifetime of this controller and is never reset; it only
	 * drives the progress message printed every 1000 components.
	 */
	private int componentCount = 0;

	
	public ObviviaExtractController(DataService _dataAPI,Connection _connection)
	{
	
		initialize(_dataAPI,_connection);
	}
	
	/**
	 * Returns the optional doc type followed by the entity's XML. Each failed check throws
	 * ObviviaException, and an empty string is returned when the mapped component has no element.
	 */
	public String extract(ObviviaExtractView _extractView,Double _entityId,String _user, boolean _includeDocType) throws ObviviaException
	{
	
		String extractedXML = "";
		
		if (_extractView == null)
		{
			throw new ObviviaException ("Could not retrieve the extract view specified.");
		}

		if (_extractView.getDocumentType() == null)
		{
			throw new ObviviaException ("Could not determine the document type from the extract view specified.");
		}
		
		// The user is set before any event fires, so handlers can see who runs the extract.
		setCurrentUser(_user);
	
		extractView = _extractView;
		// A new factory is made for each call on the inherited connection, and the private
		// builders reuse it through the field.
		entityFactory = new ObviviaEntityFactory(connection);
		if (entityFactory != null)
		{
			// Get entity to process

			ObviviaEntity entity = entityFactory.getEntityFromId(_entityId);
			
			if (entity == null)
			{

				throw new ObviviaException("Server extract was passed an invalid entity ID: " + _entityId);
			
			}
			

			Double prodId = entity.getProductId();
			if (prodId == null)
			{
				throw new ObviviaException ("Could not determine collection id for entity ID: " + _entityId);
			}

			// The IDs are compared by doubleValue, so two distinct Double objects holding the same
			// number pass.
			if (prodId.doubleValue() != extractView.getProductId().doubleValue())
			{
				throw new ObviviaException("The collection ID of the entity does not match the collection ID of the extract version");
			}
			
			Double ruleRelationId = entity.getRuleRelationId();
			if (ruleRelationId == null)
			{
				throw new ObviviaException ("Could not determine the rule relation of entity ID: " + _entityId);
			}
		
			editView = extractView.getEditView();
			if (editView == null)
			{
				throw new ObviviaException ("Could not determine the edit view for this extract view");
			}
		
			// The entity's rule relation selects the edit view component, and that component's
			// element decides the tag, attributes and placements of the root.
			ObviviaComponent component = editView.getMappedItem(ruleRelationId);
			if (component == null)
			{
				throw new ObviviaException ("Could not determine the edit view component for this rule relation");
			}

			
			
			/**
			*
			* The following code makes sure the current node is a top-level node
			*
			**/
			
			ObviviaElement ve = component.getObviviaElement();
			if (ve != null)
			{
				if (!ve.isTopLevel())
				{
				
					throw new ObviviaException("The selected top entity is not a top-level entity for this extract view.");
				
				}
				else
				{
					/**
					*
					* Load all children of the entity, then build the XML
					*
					**/
					
					Double parentRuleId = component.getParentRuleId();
					// A null or zero parent rule ID loads the children with the flag true; any
					// other value passes false.
					if (parentRuleId == null || parentRuleId.doubleValue() == 0)
					{
						allChildren = entityFactory.getAllChildren(_entityId, true);
					}
					else
					{
						allChildren = entityFactory.getAllChildren(_entityId, false);
					}
					
					// Raw attributes must be loaded before any tag is built, because
					// buildAttributes reads this field.
					rawAttributeMap = entityFactory.getAllRawAttributes(_extractView.getId());
					
					
					if (_includeDocType) 
					{
						extractedXML = buildDocType(_extractView,entity,ve);
					}
					// The doc type, when requested, is placed in front of the root element's XML;
					// both are built from the same root element.
					extractedXML = extractedXML + buildEntityXml(_extractView,entity,ve,null);
				
					
					// The extract_entity_post handler receives the whole document and may replace
					// it before it is returned.
					PassableString pass = new PassableString(extractedXML);
					manager.fireExtractViewEvent("extract_entity_post",_extractView, ve, entity, pass);
					extractedXML = pass.getText();
				}
			}
		}
		// Cleared once the XML is built so the descendant table from this call is not held by the
		// controller.
		allChildren = null;
		return extractedXML;
		
	}
	
	/**
	 * Joins placed elements with child entities into element order, then sequence key, then a
	 * Vector of items; null is returned when nothing was added. An element with a positive rule
	 * relation collects the children of that rule relation, keyed by each child's entity sequence
	 * number. An element without one is stored itself under key 0. Example: {1:[A(rule 5)],
	 * 2:[B(no rule)]} with children c1(rule 5, seq 2) and c2(rule 5, seq 1) gives {1:{1:[c2],
	 * 2:[c1]}, 2:{0:[B]}}, and iteration follows ascending keys.
	 */
	private TreeMap buildOrderMap (TreeMap _mapPlacedElements, Vector _childrenEntityList)
	{
		TreeMap entityOrderMap = null;
		Iterator itrKeys = _mapPlacedElements.keySet().iterator();
		while (itrKeys.hasNext())
		{
		
			Integer keyElementOrder = (Integer)itrKeys.next();
			if (keyElementOrder == null)
			{
				continue;
			}
			Vector obviviaElements = (Vector)_mapPlacedElements.get(keyElementOrder);
			if (obviviaElements == null)
			{
				continue;
			}
			
			for (int nI = 0; nI < obviviaElements.size(); nI++)
			{
				ObviviaElement ve = (ObviviaElement)obviviaElements.get(nI);
				Double ruleRelationId = ve.getRuleRelationId();
				if (ruleRelationId != null && ruleRelationId > 0)
				{
					if (_childrenEntityList != null)
					{
						
						for (int nJ = 0; nJ < _childrenEntityList.size(); nJ++)
						{

							ObviviaEntity childEntity = (ObviviaEntity)_childrenEntityList.get(nJ);
							
							// Rule relation IDs are compared by value, so a child matches every
							// placed element that shares its rule relation.
							if (childEntity.getRuleRelationId().doubleValue() == ruleRelationId.doubleValue())
							{
							
								if (entityOrderMap == null)
								{
									entityOrderMap = new TreeMap();
								}
								
								TreeMap subMap = (TreeMap)entityOrderMap.get(keyElementOrder);
								if (subMap == null)
								{
									subMap = new TreeMap();
									entityOrderMap.put(keyElementOrder, subMap);
								}
							
								Vector entityList = (Vector)subMap.get(childEntity.getEntitySequenceNumber());
								if (entityList == null)
								{
									entityList = new Vector(1);
									subMap.put(childEntity.getEntitySequenceNumber(),entityList);
								}
								
								entityList.add(childEntity);

							}
						
						}

					}
				}
				else
				{
					// Elements without a rule relation stand for fixed components rendered against
					// the current entity, so the element itself is stored.
					if (entityOrderMap == null)
					{
						entityOrderMap = new TreeMap();
					}
					
					TreeMap subMap = (TreeMap)entityOrderMap.get(keyElementOrder);
					if (subMap == null)
					{
						subMap = new TreeMap();
						entityOrderMap.put(keyElementOrder, subMap);
					}
				
					// Key 0 is how buildChildrenXml and applyInlineChildren recognise element
					// entries rather than entity lists.
					Vector obviviaElementList = (Vector)subMap.get(new Double(0));
					if (obviviaElementList == null)
					{
						obviviaElementList = new Vector(1);
						subMap.put(new Double(0),obviviaElementList);
					}
					
					obviviaElementList.add(ve);
				}
				
			}
			
		}
		
		return entityOrderMap;
		
	}
	
	/**
	 * Returns the start-tag attribute text, with each non-empty value written as ` name="value"`.
	 * For example, attribute id with value 7 gives ` id="7"`. Attributes follow the Hashtable's
	 * enumeration order, which is unspecified.
	 */
	private String buildAttributes(ObviviaExtractView _extractView, ObviviaElement _obviviaElement, ObviviaEntity _entity) throws ObviviaException
	{
	
		StringBuffer buf = new StringBuffer("");

		Hashtable hashExtractAttr = _obviviaElement.getAttributesByIdHash();

		Enumeration enumExtrAttr = hashExtractAttr.elements();
		if (enumExtrAttr != null)
		{
			while (enumExtrAttr.hasMoreElements())
			{

				ObviviaAttribute va = (ObviviaAttribute)enumExtrAttr.nextElement();
				PassableString pass = new PassableString("");
				
				if (rawAttributeMap != null)
				{
				
					Vector rawAttribs = (Vector)rawAttributeMap.get(_entity.getRawID());
					if (rawAttribs != null)
					{
				
						for (int nI = 0; nI < rawAttribs.size(); nI++)
						{

							RawAttribute ra = (RawAttribute)rawAttribs.get(nI);
							// The loop does not stop at the first match, so the last RawAttribute
							// with this link ID supplies the value.
							if (ra.getAttributeLinkId().doubleValue() == va.getId().doubleValue())
							{
							
								pass.setText(ra.getValue());
							
							}
						
						}
					}
				
				}

				// The entity's stored attribute is used only when no raw attribute gave a
				// non-empty value.
				if (pass.getText() == null || pass.getText().length() == 0)
				{
				
					ObviviaEntityAttribute vea = (ObviviaEntityAttribute)_entity.getAttributes().get(va.getId());
				
					if (vea != null)
					{
						pass.setText(vea.getValue());
					}
				}
				
				// The handler sees the value already chosen and can replace it; clearing it to
				// null or empty drops the attribute.
				manager.fireAttributeExtractViewEvent("extract_attribute",_extractView, va, _entity, pass);

				//if there is a value attach the name and value
				String attrValue = pass.getText();

				if (attrValue != null && attrValue.length() > 0)
				{
					buf.append(" " + va.getName() + "=\"" + attrValue + "\"");
				}

			}
		}
		
		
		return buf.toString();
	}

	/**
	 * Renders a placed element that has no rule relation, against the current entity. Its body
	 * starts empty, so only an extract_component handler can give it content. The same exclude_tag
	 * check guards both tags, keeping the start and end tags paired.
	 */
	private String buildComponentXml(ObviviaExtractView _extractView,ObviviaElement _obviviaElement,ObviviaEntity _entity)
	throws ObviviaException
	{
	
		StringBuffer buf = new StringBuffer();
	
		// Allow exclude_tag processing option to short-circuit tag output.
		if (_obviviaElement.getProcessingOption("exclude_tag", "extract_wrapper") == null)
			buf.append(buildStartTag(_obviviaElement, _entity, _extractView, _entity.getParentObviviaEntity()));

		// Fire an extract_component event after the start tag so that
		// extractions can be controlled for the contents of the component.
		PassableString pass = new PassableString("");
		manager.fireExtractEvent("extract_component", _extractView, _obviviaElement, _entity, pass);
		buf.append(pass.getText());
		
		// Allow exclude_tag processing option to short-circuit tag output.
		if (_obviviaElement.getProcessingOption("exclude_tag", "extract_wrapper") == null)
			buf.append(buildEndTag(_obviviaElement, _entity, _extractView, _entity.getParentObviviaEntity()));
	
	return buf.toString();
	
	}

	/**
	 * Replaces the whole tag holding the marker TGID="n" with the inline XML, from the nearest '<'
	 * before the marker to the first '>' after it. Here n is the inline sequence number the
	 * persist processor gives for this parent and inline raw ID. Example: text ab<x TGID="3"/>cd
	 * with sequence 3 and inline <y/> becomes ab<y/>cd. The text is returned unchanged when there
	 * is no positive sequence number, no marker, or no enclosing brackets.
	 */
	private String insertInlineText(String _text, String _inlineText, Double _parentRawId, Double _rawInlineId)
	{
	
		Double inlineSeqNo = dataAPI.getPersistProcessor().GetInlineSeqNo(_parentRawId, _rawInlineId);

		if (inlineSeqNo != null && inlineSeqNo > 0)
		{
		
			String search = "TGID=\"" + utilities.toIntegerString(inlineSeqNo) + "\"";
			int nFound = _text.indexOf(search);
			if (nFound > 0)
			{
			
				int nBegin = _text.lastIndexOf('<', nFound);
				int nEnd = _text.indexOf('>', nFound);
				if (nBegin > -1 && nEnd > nBegin)
				{
				
					// The three branches cover a tag in the middle, at the start and at the end of
					// the text, so each substring call stays within range.
					if (nBegin > 0 && nEnd < _text.length() - 1)
					{
					
						_text = _text.substring(0, nBegin) + _inlineText + _text.substring(nEnd + 1);
					
					}
					else if (nBegin == 0)
					{
					
						if (nEnd < _text.length() - 1)
						{
						
							_text = _inlineText + _text.substring(nEnd + 1);
						
						}
						else
						{
						
							_text = _inlineText;
						}
					
					}
					else
					{
					
						_text = _text.substring(0,nBegin) + _inlineText;
					
					}
				
				}
			
			}
		
		}
	
	return _text;
	
	}

	/**
	 * Renders each child entity placed inline and splices its XML into the entity's text at that
	 * child's marker, walking in element order and then sequence order. Only children with both an
	 * inline raw ID and a parent raw ID are rendered. A child whose marker is missing from the
	 * text is built but does not appear in the result.
	 */
	private String applyInlineChildren (ObviviaExtractView _extractView, TreeMap _map, ObviviaEntity _entity, String _text)
	throws ObviviaException
	{

		Vector childrenEntityList = _entity.getChildren();

		if (childrenEntityList != null)
		{

			TreeMap entityOrderMap = buildOrderMap (_map, childrenEntityList);
			if (entityOrderMap !=null)
			{
				Iterator itrKeys = entityOrderMap.keySet().iterator();
				while (itrKeys.hasNext())
				{

					Integer keyElementOrder = (Integer)itrKeys.next();
					if (keyElementOrder == null)
					{
						continue;
					}

					TreeMap subMap = (TreeMap)entityOrderMap.get(keyElementOrder);
					if (subMap != null)
					{

						Iterator itrSequence = subMap.keySet().iterator();
						while (itrSequence.hasNext())
						{

							Double keySequenceOrder = (Double)itrSequence.next();
							if (keySequenceOrder == null)
							{
								continue;
							}

							Vector obviviaEntities = (Vector)subMap.get(keySequenceOrder);

							for (int nJ = 0; nJ < obviviaEntities.size(); nJ++)
							{

								// Element entries stored under key 0 by buildOrderMap are skipped,
								// since only entities carry inline markers.
								if (!(obviviaEntities.get(nJ) instanceof ObviviaEntity))
								{
									continue;
								}
								ObviviaEntity entity = (ObviviaEntity)obviviaEntities.get(nJ);

								ObviviaComponent vc = _extractView.getEditView().getMappedItem(entity.getRuleRelationId());
								if (vc != null)
								{
									ObviviaElement ve = vc.getObviviaElement();
									if (ve != null)
									{
									
										Double rawInlineId = entity.getRawInlineId();
										Double parentRawId = _entity.getRawID();
										if (rawInlineId != null && parentRawId != null)
										{
										
											String temp = buildEntityXml(_extractView,entity,ve,entity.getParentObviviaEntity());
											_text = insertInlineText(_text, temp, parentRawId, rawInlineId);
										
										}
									
									}
								}

							}

						}
					}

				}
			}

		}

		return _text;
	}
			
	/**
	 * Concatenates the XML for one placement group in element sequence and then entity sequence
	 * order. Key 0 entries render the element through buildComponentXml against the current
	 * entity. Other entries recurse through buildEntityXml. Children whose rule relation maps to
	 * no component or element produce nothing.
	 */
	private String buildChildrenXml(ObviviaExtractView _extractView, TreeMap _map, ObviviaEntity _entity)
	throws ObviviaException
	{
		StringBuffer buf = new StringBuffer();
		
		Vector childrenEntityList = _entity.getChildren();
		
		if (childrenEntityList != null)
		{
			TreeMap entityOrderMap = buildOrderMap (_map, childrenEntityList);
			if (entityOrderMap !=null)
			{
				Iterator itrKeys = entityOrderMap.keySet().iterator();
				while (itrKeys.hasNext())
				{
					
					Integer keyElementOrder = (Integer)itrKeys.next();
					if (keyElementOrder == null)
					{
						continue;
					}
					
					TreeMap subMap = (TreeMap)entityOrderMap.get(keyElementOrder);
					if (subMap != null)
					{
						
						Iterator itrSequence = subMap.keySet().iterator();
						while (itrSequence.hasNext())
						{
							
							Double keySequenceOrder = (Double)itrSequence.next();
							if (keySequenceOrder == null)
							{
								continue;
							}
							
							// Key 0 holds the element entries that buildOrderMap stores for
							// elements without a rule relation.
							if (keySequenceOrder.doubleValue() == 0)
							{
								Vector obviviaElements = (Vector)subMap.get(new Double(0));
								if (obviviaElements != null)
								{
									for (int nI = 0; nI < obviviaElements.size(); nI++)
									{
										ObviviaElement ve = (ObviviaElement)obviviaElements.get(nI);
										buf.append(buildComponentXml(_extractView,ve,_entity));
									}
								}
							}
							else
							{

								Vector obviviaEntities = (Vector)subMap.get(keySequenceOrder);
								
								for (int nJ = 0; nJ < obviviaEntities.size(); nJ++)
								{
								
									ObviviaEntity entity = (ObviviaEntity)obviviaEntities.get(nJ);
								
									ObviviaComponent vc = _extractView.getEditView().getMappedItem(entity.getRuleRelationId());
									if (vc != null)
									{
										ObviviaElement ve = vc.getObviviaElement();
										if (ve != null)
										{
											buf.append(buildEntityXml(_extractView,entity,ve,entity.getParentObviviaEntity()));
									
										}
									}
								
								}

							}
						}
					}
				}
			}
		}
		
		return buf.toString();
	}

	/**
	 * Adds the element only when its placement equals the given code, ignoring case. Elements are
	 * grouped under that code in a TreeMap keyed by element sequence, with equal sequences sharing
	 * a Vector.
	 */
	private void addToPlacementMap(String _placement, Hashtable _hash, ObviviaElement _obviviaElement)
	{
	
		if (_obviviaElement.getPlacement().equalsIgnoreCase(_placement))
		{
				
			TreeMap map = (TreeMap)_hash.get(_placement);		
			if (map == null)
			{
				map = new TreeMap();
				_hash.put(_placement, map);
			}
						
			Integer seq = new Integer(_obviviaElement.getSequence());
						
			Vector elements = (Vector)map.get(seq);
			if (elements == null)
			{
				elements = new Vector(1);
				map.put(seq, elements);
			}
			elements.add(_obviviaElement);
		}
	
	}

	/**
	 * Scans every element of the extract view map. Those whose parent wrapper has the same ID as
	 * the given element's wrapper are offered to all five placement codes. The codes are distinct,
	 * so each element is added under at most one of them.
	 */
	private void collectPlacedElements(ObviviaElement _parent, Hashtable _hash)
	{
		
		Hashtable obviviaElementMap = extractView.getMap();
		
		if (obviviaElementMap != null)
		{
			Enumeration en = obviviaElementMap.elements();
			
			while (en != null && en.hasMoreElements())
			{
			
				ObviviaElement testElement = (ObviviaElement)en.nextElement();
				ObviviaWrapper parentWrapper =  testElement.getParentWrapper();
				if (parentWrapper != null && _parent.getWrapper().getId().doubleValue() == parentWrapper.getId().doubleValue())
				{
					
					addToPlacementMap("b",_hash,testElement);
					addToPlacementMap("nb",_hash,testElement);
					addToPlacementMap("a",_hash,testElement);
					addToPlacementMap("na",_hash,testElement);
					addToPlacementMap("i",_hash,testElement);
					
				
				}
			}
		}
	}
		
	/**
	 * Groups child entities whose edit view element has the given placement, ignoring case, into
	 * the map keyed by element sequence. It reads the editView field set by extract.
	 */
	private void collectPlacedChildren(TreeMap _map, Vector _entityList, String _placment)
	{
	
		if (_entityList != null)
		{
		
			Enumeration enumeration = _entityList.elements();
			if (enumeration != null)
			{
			
				while (enumeration.hasMoreElements())
				{
				
					ObviviaEntity childEntity = (ObviviaEntity)enumeration.nextElement();
					if (childEntity != null)
					{
					
						ObviviaComponent childComponent = editView.getMappedItem(childEntity.getRuleRelationId()); 
						if (childComponent != null)
						{
						
							ObviviaElement ve = childComponent.getObviviaElement();
							if (ve != null && ve.getPlacement() != null && ve.getPlacement().equalsIgnoreCase(_placment))
							{
							
								Integer sequenceNumber = new Integer(ve.getSequence());
							
								Vector victor = (Vector)_map.get(sequenceNumber); 
								if (victor == null)
								{
									victor = new Vector();
									_map.put(sequenceNumber, victor);
								}
								victor.add(childEntity);
						
							}
						
						}
					
					}				
				}
			
			}
		}
	}
		
	/**
	 * Starts from the view's doc type, lets the extract_doctype handler change it, then rewrites
	 * the name after <!DOCTYPE to the root element's wrapper tag through the first regex match.
	 * Example: <!DOCTYPE book SYSTEM "b.dtd"> with tag article gives <!DOCTYPE article SYSTEM
	 * "b.dtd">. An empty result yields an empty string.
	 */
	private String buildDocType(ObviviaExtractView _extractView, ObviviaEntity _entity,ObviviaElement _obviviaElement)
	throws ObviviaException
	{
		
		String dt = _extractView.getDocumentType();
		if (dt == null)
			dt = "";
		
		PassableString docType = new PassableString(dt);
		manager.fireExtractViewEvent("extract_doctype",_extractView, _obviviaElement, _entity, docType);
		
		dt = docType.getText();
		
		if (dt != null && dt.length() > 0)
		{
			String regExp = "<!DOCTYPE[ ]{1,}\\w+";
			
			try
			{
			
				RE re = new RE (regExp);
				dt = re.substitute (dt, "<!DOCTYPE " + _obviviaElement.getWrapper().getTag());
	
			}
			catch (Exception ex)
			{
				System.out.println("Trouble while using regular expression substitution on DocType: " + ex.getMessage());
				// If the substitution fails, the unmodified view doc type is returned, so any
				// handler change is lost as well.
				dt = _extractView.getDocumentType();
			}
		}
		else
			dt = "";
					
		return dt;
	}
		
	/**
	 * Recursive core that emits, in order: before children, start tag, not-before children, the
	 * entity's text with inline children, not-after children, end tag, after children, then any
	 * extract_comp_post text. An extract_exclude answer of no returns nothing. An answer of yes
	 * drops the tags and the entity's own text but still renders the placed children. Otherwise
	 * the exclude_tag option removes only the tags.
	 */
	private String buildEntityXml(	ObviviaExtractView _extractView, //calling view
									ObviviaEntity _entity, //entity to generate xml for
									ObviviaElement _obviviaElement, //element represented by the entity
									ObviviaEntity _parentEntity) // parent entity
	throws ObviviaException
	{
	
		componentCount++;
		
		// Prints progress on every thousandth call, using the size of the descendant table loaded
		// by extract.
		if (componentCount % 1000 == 0)
		{
			System.out.println("Component " + Integer.toString(componentCount) + " of " + allChildren.size() + " total components to process");
		}
		
		if (_extractView == null)
		{
			throw new ObviviaException ("Invalid extract view while trying to extract");
		}
		
		if (_entity == null)
		{
			throw new ObviviaException ("Invalid entity while trying to extract");
		}
		
		if (_obviviaElement == null)
		{
			throw new ObviviaException ("Invalid ObviviaElement while trying to extract");
		}
		
		PassableString pass = new PassableString("");
		
		if (_parentEntity == null)
		{
			// The root gets a placeholder parent with ID 0, so event handlers and wrapper events
			// always receive a parent entity.
			_parentEntity = new ObviviaEntity(new Double(0));
		}

		_entity.setParentObviviaEntity(_parentEntity);
		
		manager.fireExtractEvent("extract_exclude",_extractView, _obviviaElement, _entity, pass);
		
		if (pass.getText().equalsIgnoreCase("no"))
		{
			return "";
		}
		
		boolean includeTags = true;
		boolean includeThisElement = true;
		
		if (pass.getText().equalsIgnoreCase("yes"))
		{
			includeTags = false;
			includeThisElement = false;
		}
		else
		{
		
			// Allow exclude_tag processing option to short-circuit tag output.
			includeTags = _obviviaElement.getProcessingOption("exclude_tag", "extract_wrapper") == null;
		
		}
		
		// Allow the children of entity to be built 
		Vector childrenEntityList = entityFactory.getEntityChildren(_entity.getId(), allChildren);
		
		// If one or more children were retrieved, resolve parent pointer in each child to entity
		if (childrenEntityList != null)
		{
			Enumeration enumeration = childrenEntityList.elements();

			while (enumeration != null && enumeration.hasMoreElements())
			{
				ObviviaEntity child = (ObviviaEntity)enumeration.nextElement();
				// Parent links must be set before the children are rendered, because
				// buildComponentXml and the recursive calls read getParentObviviaEntity.
				child.setParentObviviaEntity(_entity);
			}
		}
		
		// Attach the children to the entity
		_entity.setChildren(childrenEntityList);
		/*
		*
		* Placements can be before, not before, after, not after and inline
		*
		**/
		
		StringBuffer returnXML = new StringBuffer("");
		// Maps placement codes to TreeMaps of element sequence; it is rebuilt for every entity
		// because placements depend on this element's wrapper.
		Hashtable hashElements = new Hashtable(5);
		TreeMap map;
		
		/**
		*
		* Collect the placed elements in a hashtable
		*
		**/
		
		collectPlacedElements(_obviviaElement,hashElements);
		
		/***
		*
		* process the "before" elements of the current entity
		*
		***/
		
		map = (TreeMap)hashElements.get("b");
		// Before children are emitted ahead of the start tag, so they sit outside this element as
		// siblings in front of it.
		if (map != null && map.size() > 0)
		{
			returnXML.append(buildChildrenXml(_extractView,map, _entity));
		}
		
		/**
		*
		* Wrap current entity
		*
		*
		**/
		
		if (includeTags)
			returnXML.append(buildStartTag(_obviviaElement, _entity, _extractView, _parentEntity));
		
		/**
		*
		* process the "not before" elements of the current entity
		*
		***/
		
		map = (TreeMap)hashElements.get("nb");
		if (map != null && map.size() > 0)
		{
			returnXML.append(buildChildrenXml(_extractView, map, _entity));
		}
		
		/**
		*
		* Get the data from the entity
		*
		**/
		
		if (includeThisElement)
		{
			// The text goes through extract_component before inline splicing, so a handler that
			// alters it must keep the TGID markers for inline children to land.
			String text = entityFactory.getTextData(_entity);
			pass = new PassableString("");
			// Protect event from receiving a null text value.
			if (text == null) text = new String("");
			pass.setText(text);
			manager.fireExtractEvent("extract_component", _extractView, _obviviaElement, _entity, pass);
			text = pass.getText();
		
			/**
			*
			* Process the inline children
			*
			**/
			
			map = (TreeMap)hashElements.get("i");
			if (map != null && map.size() > 0)
			{
			
				// Inline children replace marker tags inside the text instead of being appended,
				// so their position comes from the text and not from sequence.
				text = applyInlineChildren (_extractView, map, _entity, text);
			
			}
		
			returnXML.append(text);
		}
		
		/**
		*
		* process any not after children of this entity
		*
		***/
		
		map = (TreeMap)hashElements.get("na");
		if (map != null && map.size() > 0)
		{
			returnXML.append(buildChildrenXml(_extractView, map, _entity));
		}
		
		//Close current entity tag
		
		if (includeTags)
			returnXML.append(buildEndTag(_obviviaElement, _entity, _extractView, _parentEntity));
		
		
		/***
		*
		* process any "after" children of this entity
		*
		***/
		
		map = (TreeMap)hashElements.get("a");
		if (map != null && map.size() > 0)
		{
			returnXML.append(buildChildrenXml(_extractView, map, _entity));
		}
	
		// pass may still hold the extract_exclude answer or the component text, so it is cleared
		// before the post event reads it.
		pass.setText("");

		manager.fireExtractEvent("extract_comp_post", _extractView, _obviviaElement, _entity, pass);
		String text = pass.getText();
		
		if (text != null && text.length() > 0)
		{
		
			returnXML.append(text);
		
		}

		return returnXML.toString();

	}
	

	/**
	 * Records the raw ID for an image file.
	 * @param _fileName image file
	 * @param _rawId raw ID
	 */
	public void AddToBlobHash(String _fileName, Double _rawId)
	{
		// A second file name replaces nothing, but a repeated file name overwrites its earlier raw
		// ID. Hashtable throws NullPointerException for a null name or ID.
		if (blobHash == null)
		{
			blobHash = new Hashtable(1);
		}
		blobHash.put(_fileName, _rawId);
	}

	/**
	 * Get a hash of all image files added during the extract and their corresponding raw IDs
	 * @return Hashtable blobHash
	 */
	public Hashtable GetBlobHash()
	{
		// An empty table is created on demand, so callers never get null.
		if (blobHash == null)
		{
			blobHash = new Hashtable();
		}
		return blobHash;
	}


	/**
	 * Builds a start tag from the wrapper tag and the attribute text, after the extract_wrapper
	 * handler may change the tag, the attributes, and the text placed before and after. The flag
	 * passed is true here and false in buildEndTag, and the handler receives the parent entity.
	 * Example: tag p with attributes ` id="7"` gives <p id="7">, or <p id="7"/> when the element
	 * has no end tag. With no_bracket_attach, the output is p id="7" without brackets.
	 */
	private String buildStartTag(ObviviaElement _obviviaElement, ObviviaEntity _entity, ObviviaExtractView _extractView, ObviviaEntity _parentEntity) 
	throws ObviviaException
	{
	
		StringBuffer returnXML = new StringBuffer("");
		
		String tag = _obviviaElement.getWrapper().getTag();
	
		String attributes = buildAttributes(_extractView, _obviviaElement, _entity);
		
		String beforeTag   = "";
		String afterTag    = "";
		
		WrapperData wd = new WrapperData(beforeTag,afterTag,attributes,tag,true);

		manager.fireExtractWrapperEvent("extract_wrapper", _extractView, _obviviaElement, _parentEntity, wd);
		
		String beforeText = wd.getBeforeText();
		if (beforeText != null && beforeText.length() > 0)
		{
			returnXML.append(beforeText);
		}
		

		//Allow no_bracket_attach processing option to short-circuit tag
		//output. If defined, it should prevent the tag start or end bracket
		//from being added to output.
		boolean addBrackets = true;
		if (_obviviaElement.getProcessingOption("no_bracket_attach", "extract_wrapper") != null)
			addBrackets = false;

		if (addBrackets)
			returnXML.append("<");

		// Check tag text for modification by start tag event handler.
		returnXML.append(wd.getTagText());

		// Check attribute text for modification by start tag event handler.
		attributes = wd.getAttributeText();
		if (attributes != null && attributes.length() > 0)
			returnXML.append(attributes);

		if (addBrackets)
		{
			// Self-close the tag when there is no corresponding end tag.
			if (_obviviaElement.HasEndTag())
				returnXML.append(">");
			else
				returnXML.append("/>");
		}

		String afterText = wd.getAfterText();
		if (afterText != null && afterText.length() > 0)
		{
			returnXML.append(afterText);
		}

		return returnXML.toString();
	
	}
		
	/**
	 * Returns an empty string when the element has no end tag, which matches the self-closed start
	 * tag. Otherwise it gives before text, </tag>, and after text, with the brackets dropped under
	 * no_bracket_attach.
	 */
	private String buildEndTag(ObviviaElement _obviviaElement, ObviviaEntity _entity, ObviviaExtractView _extractView, ObviviaEntity _parentEntity) 
	throws ObviviaException
	{
	
		StringBuffer returnXML = new StringBuffer("");
		
		// Add the close tag only when the ObviviaElement has one.
		if (_obviviaElement.HasEndTag())
		{
			// Allow tag text to be modified by the end tag event handler.
			String tag = _obviviaElement.getWrapper().getTag();

			// Attributes are not setup for an end tag. Set to empty string.
			String attributes = "";

			String beforeTag   = "";
			String afterTag    = "";
		
			WrapperData wd = new WrapperData(beforeTag,afterTag,attributes,tag,false);

			manager.fireExtractWrapperEvent("extract_wrapper", _extractView, _obviviaElement, _parentEntity, wd);
			
			String beforeText = wd.getBeforeText();
			if (beforeText != null && beforeText.length() > 0)
			{
				returnXML.append(beforeText);
			}
		
			//Allow no_bracket_attach processing option to short-circuit tag
			//output. If defined, it should prevent the tag start or end bracket
			//from being added to output.
			boolean addBrackets = true;
			if (_obviviaElement.getProcessingOption("no_bracket_attach", "extract_wrapper") != null)
				addBrackets = false;

			if (addBrackets)
				returnXML.append("</");

			returnXML.append(wd.getTagText());
			
			if (addBrackets)
				returnXML.append(">");

			String afterText = wd.getAfterText();
			if (afterText != null && afterText.length() > 0)
			{
				returnXML.append(afterText);
			}
		}

		return returnXML.toString();
	}

	/**
	* Save the image data to the DB.
	* @param _imageId asynch process id
	* @param _encoding encoding of the image data
	* @param _data image data from asynch process
	*/
	public void updateImageDataInDB(Double _imageId, String _encoding, String _data)
	throws ObviviaException
	{
	
		// Nothing is written and no error is raised when there is no connection.
		if (connection != null)
		{

			// The PL/SQL block resets image_data to an empty BLOB and returns its locator through
			// out parameter 1, which is then written through its output stream.
			String cmd = new String("BEGIN "
									+ " UPDATE asynch_processes SET image_data = empty_blob "
									+ " WHERE asynch_id = " + _imageId
									+ " RETURN image_data INTO ?; "
									+ " END;");
		
			try
			{
			
				CallableStatement cstmt = connection.prepareCall(cmd);
				
				cstmt.registerOutParameter(1, Types.BLOB);

				int rowcount = cstmt.executeUpdate();
				// Bytes are written only when exactly one row was updated; otherwise the column
				// keeps the empty BLOB from the update.
				if (rowcount == 1)
				{
				
					// The string is encoded with the given charset name; an unknown name throws,
					// and that failure is rethrown as ObviviaException below.
					byte[] bytes = _data.getBytes(_encoding);
					
					BLOB blob = (BLOB)cstmt.getBlob(1);
					
					OutputStream os = blob.getBinaryOutputStream();
					
					os.write(bytes);
					os.flush();
					os.close();
				
				}
				cstmt.close();
			
			}
			catch (Exception e)
			{
			
				// Failures are printed and reported to the caller as an ObviviaException.
				e.printStackTrace();
				// Each failure, SQL or I/O, is printed and reported with the underlying message.
				throw new ObviviaException("Could not save the image data: " + e.getMessage());
			}
		
		}
	}

}
