package com.obvivia.processing;

import com.obvivia.database.DataService;
import com.obvivia.design.GlobalChangeRecord;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDocument;
import com.obvivia.design.ObviviaDocumentFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaMoveElementPair;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.options.approve_after_load;
import com.obvivia.processing.options.sort_component_alphabetical;
import com.obvivia.processing.processor.ChildSequenceProcessor;
import com.obvivia.processing.processor.DeleteProcessor;
import com.obvivia.processing.processor.MatchProcessor;
import com.obvivia.processing.processor.PlacementProcessor;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.SequenceIdGenerator;
import com.obvivia.utilities.ObviviaEscapeStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.Filter;
import org.jdom.output.XMLOutputter;

/**
 * One instance drives a whole load, including the nested loads started for sub-components, so its
 * fields carry state across passes and across those nested calls. That state covers the progress
 * counters and weights, the table of child entities built while conforming and read while
 * persisting, the sub-load table filled while persisting and drained afterwards, and the
 * completeness flag. load resets the counters at the start of each pass, but it does not reset the
 * two tables or the flag.
 */
public class ObviviaLoadController extends ObviviaBaseController
{
    /**
     * Shared by every conformElement call; processConformElement runs on each element right after
     * the load_component_pre event and before matching.
     */
    private PlacementProcessor placementProcessor = new PlacementProcessor();
    /**
     * Built in the constructor from the dataAPI and connection fields. It is used in pass 1 for
     * mismatch checks and in pass 3 to match elements to database entities.
     */
    private MatchProcessor matchProcessor = null;
    /**
     * Applied once per load, after pure wrappers are removed and before persistence, to settle the
     * final order of children under the root.
     */
    private ChildSequenceProcessor childSequenceProcessor = new ChildSequenceProcessor();
    /**
     * Static, so one outputter and its format are shared by all instances. The constructor turns
     * on expansion of empty elements, and compactElement switches it off for a single output and
     * back on afterwards.
     */
    private static XMLOutputter xmlOutputter = new XMLOutputter();
    /**
     * Pass 1 progress: determineTotal is the element count of the document taken before the pass,
     * and determineCount counts the elements visited so far.
     */
    private int determineCount, determineTotal;
    /**
     * Pass 2 progress: promoteTotal is the number of untracked elements, forced to at least one
     * because it is a divisor. promoteCount rises at each progress check and once for each
     * compacted child.
     */
    private int promoteCount, promoteTotal;
    private int conformCount;
    /**
     * trackedCount first counts the elements marked tracked in pass 1. It is then overwritten with
     * the element count left after pass 2, which becomes the divisor for conform progress.
     * persistTotal is taken after pure wrappers are removed.
     */
    private int persistCount, trackedCount, persistTotal;
    /**
     * Set by computeProgressWeights: baseWeight is the starting percent, and the other three
     * weights split the band up to maxPercent. lastPromoteCount records the count at the last pass
     * 2 progress check.
     */
    private int progressPercent, promoteWeight,lastPromoteCount, conformWeight, persistWeight, baseWeight;
    /**
     * Upper bound for the progress written during persistence; the steps that follow persistence
     * write fixed values above it (91 to 97).
     */
    private int maxPercent = 90;
    /**
     * Identifier passed to the cancel checks and status writes. loadSubComponents sets it to zero
     * while nested loads run and restores it afterwards.
     */
    private Double loadId;	
    private ObviviaEntityFactory entityFactory = null;
    /**
     * When set, CheckLoadOtherProductProcOpts enforces its root rule and collectExcludedElements
     * captures excluded elements into excludedElements.
     */
    private boolean loadOtherProduct = false;
    /**
     * Starts true and is cleared by persistElement when an element carries obvivia.incomplete=yes.
     * load then marks the primary entity incomplete instead of approving it.
     */
    private boolean complete;
    /**
     * Maps a parent entity id (Double) to a Vector of that entity's child entities read during
     * conformance. The same Vector is handed to the match processor for the parent's children, and
     * persistElement later reads what it still holds to choose deletions.
     */
    private Hashtable parentChildrenMatchHash = null;
    /**
     * Recreated at the start of each load for that load's edit view; persistElement and
     * updateComponent delete entities and attributes through it.
     */
    private DeleteProcessor deleteProcessor = null;
    /**
     * Keyed by entity id. Each value is a Vector holding the entity id, image id and rule relation
     * id at indexes 0 to 2, and the client key at index 3 when one is present. Because it is a
     * TreeMap, loadSubComponents visits the entries in ascending entity id order.
     */
    private TreeMap subLoadMap = null;
    /**
     * Stays null until collectExcludedElements captures the first excluded element.
     */
    private java.util.Vector excludedElements = null;
    
	/**
	 * Constructor for ObviviaLoadController.
	 */
	public ObviviaLoadController(DataService _dataAPI, Connection _connection) 
	{
			super();     
			this.initialize(_dataAPI, _connection);
			// Reads the dataAPI and connection fields, not the constructor arguments, so it comes
			// after initialize.
			matchProcessor = new MatchProcessor(dataAPI, connection);
            // Progress starts at 5 percent; load's setup steps then write 13 to 17 before pass 1
            // begins.
            this.progressPercent = 5;             	
			// Writes empty elements as a start and end tag pair rather than a self-closing tag.
			// compactElement turns this off for one output and restores it afterwards.
			this.xmlOutputter.getFormat().setExpandEmptyElements(true);  
            // Sets the character escaping used for every string the shared outputter produces.
            this.xmlOutputter.getFormat().setEscapeStrategy(new ObviviaEscapeStrategy());
            this.entityFactory = new ObviviaEntityFactory(this.connection);
            // Both tables start empty. conformElement and persistElement add to them during each
            // load, and nothing in this class clears them.
            this.parentChildrenMatchHash = new Hashtable();  
            this.subLoadMap =  new TreeMap();
            this.complete = true;                    
    }                                                         



    /**
     * findMatchingAttribute - used by updateComponent to locate the attribute in an element
     * whose name matches a given ObviviaAttribute.
     * 
     * @param _element                              Source element from which to obtain attributes
     * @param _obviviaAttr                           ObviviaAttribute to use for lookup
     * @return Attribute 
     */
    private Attribute findMatchingAttribute(Element _element, ObviviaAttribute _obviviaAttr)
    {
    	    // Returns the first attribute whose local name equals the wanted name or whose
    	    // prefix:name form equals it; the comparison is exact and case-sensitive, and the
    	    // result is null when nothing matches. Example: an attribute lang with prefix xml
    	    // matches a wanted name of lang through the first test and a wanted name of xml:lang
    	    // through the second.
    	    Attribute matchedElementAttribute = null;
    	    
    	    List attributes = _element.getAttributes();
    	    
    	    if(attributes != null)
    	    {
    	    		for(int nI=0;nI<attributes.size();nI++)
    	    		{
		    			Attribute attribute = (Attribute)attributes.get(nI);
		    			
		    			if(attribute != null)
		    			{
		    				if(attribute.getName().compareTo(_obviviaAttr.getName())==0)
		    				{
		    					matchedElementAttribute = attribute;
		    					break;
		    				}
		    				else
		    				{
		    					String prefix = attribute.getNamespacePrefix();
		    					
		    					// An attribute without a namespace prefix can match only on its
		    					// local name.
		    					if(prefix != null && prefix.length() > 0)
		    					{
		    						String nameSpaceAttr = prefix + ":" + attribute.getName();
		    						
		    						if(nameSpaceAttr.compareTo(_obviviaAttr.getName())==0)
		    						{
		    							matchedElementAttribute = attribute;
		    							break;
		    						}
		    					}
		    				}
		    			}
    	    		}
    	    }
    	    
    		return matchedElementAttribute;    	    	
    }    
    
    
    /**
     * findEntityAttribute - used by updateComponent to locate the attribute of an entity
     * whose name matches a given ObviviaAttribute.
     * 
     * @param _obviviaEntity                         Entity from which to obtain attributes
     * @param _obviviaAttr                           ObviviaAttribute to use for lookup
     * @return ObviviaEntityAttribute 
     */     
    private ObviviaEntityAttribute findEntityAttribute(ObviviaEntity _obviviaEntity, ObviviaAttribute _obviviaAttr)
    {
    	    // Returns null when the entity is null, which persistElement passes for newly added
    	    // elements. updateComponent then treats every element attribute of such an element as
    	    // an insert.
    	    ObviviaEntityAttribute matchedEntityAttribute = null;
    	    
    	    if(_obviviaEntity != null)
    	    {
    	    		Hashtable hashEntityAttr = _obviviaEntity.getAttributes();
    	    		
    	    		if(hashEntityAttr != null)
    	    		{
    	    			Enumeration enumeration = hashEntityAttr.elements();
    	    			
    	    			if(enumeration != null)
    	    			{
    	    				// The loop does not stop at a match, so when two entity attributes
    	    				// share a name, the one enumerated last is returned; Hashtable
    	    				// enumeration order is not defined.
    	    				while(enumeration.hasMoreElements())
    	    				{
    	    					ObviviaEntityAttribute entityAttr = (ObviviaEntityAttribute)enumeration.nextElement();

    	    					if(entityAttr != null && entityAttr.getName().compareTo(_obviviaAttr.getName())==0)
    	    					{
    	    						matchedEntityAttribute = entityAttr;
    	    					}
    	    				}
    	    			}
    	    		}
    	    }

    		return matchedEntityAttribute;    	    	
    }      
 
    
    /**
     * persistElement - method to store a single element in the database.
     * Method is called recursively, starting with the root element.
     * <P>
     * Stores the component, deletes child entities of an existing entity
     * that were not matched by the incoming document, updates the attributes
     * of the entity and then calls itself recursively for each child element.
     * 
     * @param _editView                             The view into which to load
     * @param _element                              A Obvivia element to persist
     */     
    private void persistElement(ObviviaEditView _editView, Element _element) throws ObviviaException 
    {	    		    	
    		// The counter spans the whole recursive walk, so cancel and progress checks happen on
    		// every 25th element stored, wherever it sits in the tree.
    		persistCount++;

    		if(persistCount%25==0)
    		{        
    			if(dataAPI.checkForCancel(loadId))
    			{  
					dataAPI.writeStatusMessageToDB(loadId, this.getServerCancelError("Load"), 0);
				throw new ObviviaUserCancelException(this.getCancelError("Load")); 
    			}
    			
    			// Maps persistence into the band after the promote and conform weights. Example:
    			// base 17, promote 5, conform 10, persist 58, element 50 of 200 gives
    			// 17+5+10+2900/200 = 32+14 = 46. Progress only rises here and is capped at
    			// maxPercent.
    			int tempPercent = baseWeight + promoteWeight + conformWeight + (persistWeight*persistCount)/persistTotal;
    			if(tempPercent > progressPercent)
    			{
    				if(tempPercent > maxPercent)
    					tempPercent = maxPercent;
    				progressPercent = tempPercent;    				
    			}

    			Thread.currentThread().yield();            	
    			dataAPI.writeStatusMessageToDB(getLoadId(), "Persisting element : " + persistCount + " of " + persistTotal, progressPercent);        			
    		}                       
         
	    if(_element != null)
	    {
	    		if(dataAPI != null)
	    		{
	    			ObviviaElement obviviaElement = null; 
	    			// The element is first looked up through the data service. A change-component
	    			// element that is not found there is looked up directly in the load view.
	    			obviviaElement = dataAPI.findObviviaElement((ObviviaLoadView)_editView.getLoadView(), connection, _element);
	    			if((obviviaElement == null) && (_element.getName().startsWith("obvivia.change.comp")) ) {
	    				 ObviviaLoadView lvTemp = (ObviviaLoadView)_editView.getLoadView();
	    				  if (lvTemp != null) {
	    					  obviviaElement = lvTemp.find(_element);
	    				  }
	    			}
	    			
	    			// Only an element that maps to a load view element is stored. The recursion
	    			// into children sits inside this branch, so the whole subtree of an unmapped
	    			// element is skipped.
	    			if(obviviaElement != null)
	    			{    	 
	    		    	// The returned flag says whether the stored entity is already in draft
	    		    	// status; it prevents a second draft update below when attributes change.
	    		    	boolean statusFlagIsDraft = dataAPI.storeComponent(connection, currentUser, _element, _editView, obviviaElement, dataAPI.getCreateDate());    	
	    		    	
	    		    	boolean requiresDraftStatus = false;

	    		    	// delete the existing child entities that were not matched during this load
	    		    	ObviviaComponent component = obviviaElement.getComponent();
	    		    	Double entityId = DataUtilities.getEntityId(_element);
	    		    	Object wasSubLoad = this.subLoadMap.get(entityId);
	    		    	// Leftover children are deleted only for an existing entity (positive id)
	    		    	// that is not a sub-component root recorded in subLoadMap. That includes
	    		    	// the root of a nested sub-load now being persisted, since its entity id
	    		    	// is the map key.
	    		    	if(entityId != null && entityId.doubleValue() > 0 && wasSubLoad == null)
	    		    	{
	    		    		String preventUpdates = _element.getAttributeValue("obvivia.prevent_update_descendants");
	    		    		
	    		    		// A non-empty obvivia.prevent_update_descendants attribute on the
	    		    		// element turns off the deletion of leftover children entirely.
	    		    		if(preventUpdates == null || preventUpdates.length() == 0)
	    		    		{
			    	    		// This is the Vector that conformElement stored for this entity
			    	    		// and handed to the match processor while the children were
			    	    		// conformed; whatever it holds now is treated as unmatched.
			    	    		Vector unmatchedEntities = (Vector)this.parentChildrenMatchHash.get(entityId);
			    	    		
			    	    		if(unmatchedEntities != null && unmatchedEntities.size() > 0)
			    	    		{
			    	    			Vector entitiesToDelete = new Vector();
			    	    			
			    	    			for(int nI=0;nI<unmatchedEntities.size();nI++)
			    	    			{
			    	    				ObviviaEntity unmatchedEntity = (ObviviaEntity)unmatchedEntities.get(nI);
			    	    				
			    	    				if(unmatchedEntity != null)
			    	    				{
			    	        	    			// Entities protected for this component are kept;
			    	        	    			// only the rest are collected for deletion.
			    	        	    			if(!DeleteProcessor.isEntityProtected(unmatchedEntity, component))
			    	        	    			{
			    	        	    				entitiesToDelete.add(unmatchedEntity);        	    				
			    	        	    			}			    	    					
			    	    				}
			    	    			}
			    	    			
			    	    			// now fire the load_protect event
			    	    			this.manager.fireElementEvent("load_protect", (ObviviaLoadView)_editView.getLoadView(), _element);
			    	    			
			    	    			if(entitiesToDelete != null && entitiesToDelete.size() > 0)
			    	    			{
			    	    				deleteProcessor.deleteEntities(entitiesToDelete, true);
			    	    			}
			    	    		}
	    		    		}
	    		    	}
	    		    	
	    		    	    		    	
	    		    	
			    	// now, run through attributes if we are not adding the element
	    		    	boolean isNew = DataUtilities.isAddedAction(_element);
	    		    	Double oldRawId = null;
	    		    	if(entityId != null && entityId.doubleValue() > 0)
	    		    	{ 
	    		    		ObviviaEntity obviviaEntity = null;
	    		    		// A newly added element marked as a sub-component load needs both an
	    		    		// image id and a rule relation id. They are parsed as numbers, and a
	    		    		// non-numeric value throws NumberFormatException.
	    		    		if(isNew)
		    		    	{
	    		    			String isSubLoad = _element.getAttributeValue("obvivia.subcomponentload");
	    		    			if(isSubLoad != null && isSubLoad.equalsIgnoreCase("yes"))
	    		    			{
	    		    				
	    		    				String subLoadImageIdString = _element.getAttributeValue("obvivia.subload.imageId");
	    		    				String subLoadRuleRelationIdString = _element.getAttributeValue("obvivia.ruleRelationId");
	    		    				
	    		    				if(subLoadImageIdString != null && subLoadImageIdString.length() > 0 && subLoadRuleRelationIdString != null && subLoadRuleRelationIdString.length() > 0)
	    		    				{
	    		    					Double subLoadImageId = new Double(subLoadImageIdString);
	    		    					Double subLoadRuleRelationId = new Double(subLoadRuleRelationIdString);
	    		    					
	    		    					// this is a subcomponent load
	    		    					Vector victor = new Vector();
	    		    					
	    		    					victor.add(0,entityId);
	    		    					victor.add(1,subLoadImageId);
	    		    					victor.add(2,subLoadRuleRelationId);	
	    		    					
		    	
	    		    					// Recorded under the entity id. The client key may be
	    		    					// added at index 3 further down, and loadSubComponents
	    		    					// later loads each recorded entry as its own document.
	    		    					this.subLoadMap.put(entityId,victor);
	    		    				}
	    		    			}
		    		    	}
	    		    		
	    		    		// updating an existing entity, get info
	    		    		if(!isNew && entityFactory != null)
	    		    		{
	    		    			// An existing entity is read without its raw data. Its old raw id
	    		    			// is copied onto the element as obvivia.oldrawid and passed to the
	    		    			// post_edit event.
	    		    			obviviaEntity = entityFactory.getEntityFromIdNoRaw(entityId);
	    		    			 
	    		    			if(obviviaEntity != null)
	    		    			{  
	    		    				oldRawId = obviviaEntity.getRawID();
	    		    				if(oldRawId != null && oldRawId.doubleValue() > 0)
	    		    				{
	    		    					_element.setAttribute("obvivia.oldrawid",oldRawId.toString());
	    		    				}
	    		    				
	    		    				// When the load view element had no component, the component
	    		    				// is looked up in the edit view's map by the entity's rule
	    		    				// relation id.
	    		    				if(component == null)
	    		    				{
	    		    					Double rrid = obviviaEntity.getRuleRelationId();
	    		    	
	    		    					if(rrid != null)
	    		    					{
	    		    						component = (ObviviaComponent)_editView.getMap().get(rrid);
	    		    					}
	    		    				}
	    		    			}
	    		    		}
	    		    		
	    		    		if(component != null)
	    		    		{
	    		    			// updateComponent returns true when it stored, inserted or deleted
	    		    			// any attribute. With no component, attributes are left alone.
	    		    			requiresDraftStatus = this.updateComponent(component, _element, obviviaEntity, obviviaElement, deleteProcessor, _editView);
	    		    		}
	    		    	}

			    	// The entity is made draft only when an attribute changed and storeComponent
			    	// did not already leave it in draft status.
			    	if(requiresDraftStatus && !statusFlagIsDraft)
			    	    dataAPI.getPersistProcessor().makeEntityDraft(entityId);

			    	// fire edit event if applicable
			    	if(DataUtilities.isChangedAction(_element))
			    	    this.manager.fireComponentEvent("post_edit", _editView, _element, oldRawId);
			    
				    // fire add event if applicable
				    if(DataUtilities.isAddedAction(_element))
				    	    this.manager.fireComponentEvent("post_add", _editView, _element, null);		
				    
				    // Any one element marked incomplete makes the whole load incomplete; nothing
				    // in this method sets the flag back to true.
				    String incompleteString = _element.getAttributeValue("obvivia.incomplete");
				    if(incompleteString != null && incompleteString.equalsIgnoreCase("yes"))
				    {
				    		this.setComplete(false);
				    }
				    
				    // now see if it is a sub-load
				    // If it is, and if it has a clientKey, then I need to store the clientKey
				    String clientKey = _element.getAttributeValue("obvivia.clientKey");
				    
				    // Only a new sub-component root with a client key extends its subLoadMap
				    // entry. The entry exists only if the branch above recorded it, which needed
				    // both the image id and the rule relation id.
				    if(isNew && clientKey != null && clientKey.length() > 0)
				    {   
	    			    String isSubLoad = _element.getAttributeValue("obvivia.subcomponentload");
		    		    	if(entityId != null && entityId.doubleValue() > 0 && isSubLoad != null && isSubLoad.equalsIgnoreCase("yes"))
		    		    	{
		    		    		// get the existing vector and add the clientKey to the vector
		    		    		Vector victor = (Vector)this.subLoadMap.get(entityId);
		    		    		if(victor != null)
		    		    		{
		    		    			if(clientKey != null && clientKey.length() > 0)
		    		    			{
		    		    				// loadSubComponents reads index 3 only when the Vector has
		    		    				// more than three entries, so an entry without a client
		    		    				// key still loads.
		    		    				victor.add(3, clientKey);
		    		    			}
		    		    		}
		    		    	}
				    }				    
	    	
	    			// Children are persisted depth-first, each after its parent, so a parent
	    			// entity is stored before any of its children.
	    			Iterator itr = _element.getChildren().iterator();
	
	    			while(itr.hasNext())
	    			{
	    	    		Element childElement = (Element)itr.next();
	    		    		
	    	    		if(childElement != null)
	    		    		persistElement(_editView, childElement);
	    			}
	    		}		    	
	    	} 
	    }
    }


    //----------------------------------------------------------------//
    // PrintWrapperMap - utility method to print sub-element objects in the map.
    //----------------------------------------------------------------//
    public void PrintWrapperMap(ObviviaLoadView _loadView) 
    {
      // Debug output to standard out. Only wrapper map keys containing <obvivia.change.comp are
      // printed, and the counter starts a new line after every sixth key.
      System.out.println("Wrapper Map Start");
  	  Enumeration en = _loadView.getWrapperMap().keys ();
  	  if (en != null)
  	  {
  		  int count = 0;
  		  while (en.hasMoreElements() )
  		  {
  		    String key = (String) en.nextElement();
  		    if ((key != null) && (key.indexOf("<obvivia.change.comp") > -1))
  		    {
  		    	System.out.print(key + " -- ");
  		    	count++; 
  		    	if (count > 5)
  		    	{
  		    		System.out.println("");
  		    		count = 0;
  		    	}
  		    	
  		    }
  		    
  		  }  		  
  	  }
  		System.out.println("Wrapper Map End");

    }

    
    
    
	//----------------------------------------------------------------//
	// DetermineTrackedElements - method to iterate through elements
	// and determine which ones are tracked or untracked.
	//----------------------------------------------------------------//
	public void DetermineTrackedElements(ObviviaLoadView _loadView, Element _element, String _alternateTag) throws ObviviaException
	{
		// Cancel and progress are checked every 1000 elements, and the percent maps this pass into
		// the band from 15 to 18. Example: element 2000 of 4000 gives 15 + 6000/4000 = 16.
		determineCount++;
		if (determineCount % 1000 == 0)
		{
		  if(dataAPI.checkForCancel(loadId))
		  {  
			  dataAPI.writeStatusMessageToDB(loadId, this.getServerCancelError("Load"), 0);
			  throw new ObviviaUserCancelException(this.getCancelError("Load")); 
		  }
		  
		  int tempPercent = 15 + (3 * determineCount) / determineTotal;
		  if (tempPercent > progressPercent && tempPercent > 18)
		  {
			tempPercent = 18;
		  }
		  progressPercent = tempPercent;    				
		  Thread.currentThread().yield();            	

		  dataAPI.writeStatusMessageToDB(this.getLoadId(), "Determining tracked elements - processing element " + determineCount + " of " + determineTotal, progressPercent);
		  determineCount++;
		}                       

		String parentTag = null;

		// First - if alternate tag is passed, then use it, else, get the parent
		if ((_alternateTag != null) && (_alternateTag.length() > 0) )
		{
		  parentTag = new StringBuffer("<").append(_alternateTag).append(">").toString();
		}
		else
		{
		  Parent parent = _element.getParent();
		  
		  // The document root, whose parent is the Document rather than an Element, is always
		  // marked tracked. With parentTag left null, it gets no lookup and no rule relation id
		  // here.
		  if((parent == null) || !(parent instanceof Element))
		  {
			// top level element, force it to be tracked
			_element.setAttribute("obvivia.tracked","yes");	
			trackedCount++;
		  }

		  
		  // Walks up to the nearest ancestor that carries obvivia.tracked with any value, using
		  // that ancestor's original tag name when it has one and its current name otherwise. If
		  // no ancestor is tracked, parentTag stays null and the element stays untracked.
		  while((parent != null) && (parent instanceof Element))
		  {
			Element parentEle = (Element)parent;
			
			Attribute attr = parentEle.getAttribute("obvivia.tracked");
			 
			if(attr != null)
			{  
				parentTag = parentEle.getAttributeValue("obvivia.original.tagname");
				
				if(parentTag != null && parentTag.length() > 0)
				{   
					parentTag = new StringBuffer("<").append(parentTag).append(">").toString();
					break;
				}
				else    
				{ 
					parentTag = new String(new StringBuffer("<").append(parentEle.getName()).append(">").toString());
					break;   
				}
			}   
			
			parent = parentEle.getParent();
		  }

		  
		}

		ObviviaElement obviviaElement = null;

		if (parentTag != null)
		{
		  // The lookup key is the parent tag followed by the element tag; a tracked parent book
		  // with an element chapter gives <book><chapter>.
		  String searchString = new String(new StringBuffer(parentTag).append("<").append(_element.getName()).append(">").toString());
		  obviviaElement = _loadView.find(searchString);

		  // When that lookup fails under a change-component parent, the key is rebuilt from the
		  // name of the parent component's load view element.
		  if ((obviviaElement == null) && (_element.getParent() instanceof Element) )
		  {
	        Element parentElement = (Element)_element.getParent();
	        
	        if (parentElement.getName().startsWith("obvivia.change.comp"))
	        {
	        	// 20 is the length of "obvivia.change.comp" plus one separator character. The
	        	// remainder is parsed as the parent's rule relation id; a non-numeric remainder
	        	// throws NumberFormatException.
	        	String rridString = parentElement.getName().substring(20);
	        	Double parentRRID = new Double(rridString);
	        	
	        	ObviviaEditView editView = _loadView.getEditView();
	        	
	        	ObviviaComponent parentComponent = editView.getMappedItem(parentRRID);  
	        	if(parentComponent != null) 
	        	{
		        	ObviviaElement parentObviviaElement = parentComponent.getObviviaElement();
		        	if(parentObviviaElement != null) 
		        	{ 
		        		searchString = new StringBuffer("<").append(parentObviviaElement.getName()).append("><").append(_element.getName()).append(">").toString();
		        		obviviaElement = _loadView.find(searchString);
		        	}
	        	}
	        }
		  }            
		  
		  // A found load view element with rule relation id 0 is always tracked. With any other
		  // id, the element is tracked only when the match processor reports a mismatched load
		  // component. Both cases copy the rule relation id onto the element.
		  if (obviviaElement != null)
		  {
            if (obviviaElement.getRuleRelationId().doubleValue() == 0)
            { 
              _element.setAttribute("obvivia.tracked", "yes");
              _element.setAttribute("obvivia.ruleRelationId", obviviaElement.getRuleRelationId().toString());
              trackedCount++; 						
            } 
            else if(matchProcessor.CheckForMismatchedLoadComponent(_loadView, _element))
            { 
            	_element.setAttribute("obvivia.tracked", "yes");
            	_element.setAttribute("obvivia.ruleRelationId", obviviaElement.getRuleRelationId().toString());
            	trackedCount++;                         	
            } 
		  }
		}
		/* if the load_other_product option is set on the current element, then we will not process the children */
		boolean processChildren = true;
		if (obviviaElement != null)
			if (this.DoesLoadOtherProductProcOptFire(_loadView, obviviaElement, _element) == true)
				processChildren = false;
		if (processChildren)
		{
			java.util.List children = _element.getChildren();
	
			if(children != null && children.size() > 0)
			{
		  		for(int nI=0;nI<children.size();nI++)
		  		{
					Element child = (Element)children.get(nI);
			
					if(child != null)
					{				
						DetermineTrackedElements(_loadView, child, null);
					}
		  		}
			}
		}
	}


	//----------------------------------------------------------------//
	// conformElement - method that houses the primary matching processes
	//----------------------------------------------------------------//
	private void conformElement(ObviviaLoadView _loadView, Element _element) throws ObviviaException
	{
		conformCount++;  
		// Every 150 elements, the cancel flag is checked and progress moves through the conform
		// band, capped at its top. Example: base 17, promote 5, conform 10, element 300 of 600
		// gives 17+5+3000/600 = 27.
		if(conformCount%150==0)
		{
		  if(dataAPI.checkForCancel(loadId))
		  {
		   
		      dataAPI.writeStatusMessageToDB(loadId, this.getServerCancelError("Load"), 0);
			  throw new ObviviaUserCancelException(this.getCancelError("Load"));   
		  }

		  int tempPercent = baseWeight + promoteWeight + (conformWeight*conformCount)/trackedCount;
		  if(tempPercent > progressPercent)
		  {
				if(tempPercent > baseWeight + promoteWeight + conformWeight)
					tempPercent = baseWeight + promoteWeight + conformWeight;
				progressPercent = tempPercent;
		  }  
		  dataAPI.writeStatusMessageToDB(getLoadId(), "Conforming element : " + conformCount + " of " + trackedCount, progressPercent);            		 
		}

		// Handlers of this event see the element before placement and matching change it.
		manager.fireElementEvent("load_component_pre",_loadView, _element);       

		
		placementProcessor.processConformElement(_loadView, _element);
		
		Parent parent = _element.getParent();
		// The candidate list for matching is the parent's entry in parentChildrenMatchHash. A
		// parent's entry is stored before its children are conformed, so it is already present
		// here; an added parent or one without a positive id gives null.
		Vector parentsChildrenInDB = null;
		if((parent != null) && (parent instanceof Element))
		{
			if(!DataUtilities.isAddedAction((Element)parent))
			{
				// get the collection of child entities for this parent, if it exists
				Double parentEntityId = DataUtilities.getEntityId((Element)parent);
				if(parentEntityId != null && parentEntityId.doubleValue() > 0)
				{ 
					parentsChildrenInDB = (Vector)this.parentChildrenMatchHash.get(parentEntityId);
				}				
			}	
		}    

		// if the parent's tag name was changed, determine tracking for this element using the parent's current name
		if(parent instanceof Element)
		{
			Element parentElement = (Element)parent;
			String alternateTag = parentElement.getAttributeValue("obvivia.original.tagname");
			
			// When the parent was renamed and this element is not yet marked tracked, tracking is
			// redone with the parent's current name as the lookup prefix. That call also walks
			// this element's descendants.
			if((alternateTag != null && alternateTag.length() > 0) && (_element.getAttributeValue("obvivia.tracked") == null))
			{   
				DetermineTrackedElements(_loadView, _element, parentElement.getName());
			}
		}		
		
		// The matcher receives the live candidate Vector, the same object that persistElement
		// later reads for deletions.
		matchProcessor.matchElementToDB(_loadView, _element, parentsChildrenInDB); 
		
		// now, remove the tracked flag in case it was a tracked element with a client no match or mismatch
		if(!matchProcessor.CheckForMismatchedLoadComponent(_loadView, _element))
		{
			_element.removeAttribute("obvivia.tracked");
			_element.removeAttribute("obvivia.ruleRelationId");
		}

		// Now, if parent is null, fire a match because we are now in the root
		if((parent == null || !(parent instanceof Element)) && !DataUtilities.isAddedAction(_element))
		{
			manager.fireLoadViewPrimaryEvent("load_match",_element,  _loadView);	    		
		}
		
		// a protected element that is the primary entity itself is skipped entirely
		if(DataUtilities.getEntityId(_element)!= null && DataUtilities.getPrimaryEntityId(_element) > 0 && DataUtilities.getEntityId(_element) == DataUtilities.getPrimaryEntityId(_element) && DataUtilities.isProtectedAction(_element))
		{
			return;
		}
		
		// load_attribute fires once for each attribute on the element, in list order, after the
		// protected-primary early return above.
		List attributes = _element.getAttributes();
		
		if(attributes != null)
		{
			for(int nI=0;nI<attributes.size();nI++)
			{
				Attribute attribute = (Attribute)attributes.get(nI);
				
				this.manager.fireAttributeLoadViewEvent("load_attribute",_loadView, attribute);
			}
		}		
		
		String rematch = _element.getAttributeValue("obvivia.rematch");
		// A rematch value of y (any case) puts the previously matched entity back among the
		// parent's candidates, clears the entity id and matches again, so the element can pair
		// with another entity. The old entity is re-added only when the parent has a candidate
		// list.
		if ( (rematch != null) && (rematch.equalsIgnoreCase("y")))
		{
			if((!DataUtilities.isAddedAction(_element)))
			{ 
				Double oldEntityId = DataUtilities.getEntityId(_element);	
				
				if(oldEntityId != null && oldEntityId.doubleValue() > 0)
				{        
					ObviviaEntity oldEntity = this.entityFactory.getEntityFromId(oldEntityId);
					
					if(oldEntity != null && parentsChildrenInDB != null)
					{
						parentsChildrenInDB.add(oldEntity);
					}		
				}
			}
			
			_element.removeAttribute("obvivia.entityId");			
			matchProcessor.matchElementToDB(_loadView, _element, parentsChildrenInDB);
		}
		
		// fire the component_load event 
		manager.fireElementEvent("load_component",_loadView, _element);
		
		// For an existing element, fetch its current child entities so that the ones
		// not matched during this load can be deleted when persisting.
		if(!DataUtilities.isAddedAction(_element))
		{
			// only needed if the current component has children in the component schema.
			boolean mustGetChildren = true;
			// Without a component for the element, children are fetched by default.
			ObviviaComponent component = (ObviviaComponent)_loadView.getEditView().findFromElement(_element);
			
			if(component != null)
			{
				Vector childComponents = _loadView.getEditView().getChildComponents(component);
				
				if(childComponents == null || childComponents.size() == 0)
				{
					mustGetChildren = false;
				}
			}
			
			// if the load_protect parameter contains an "a" or an "A" and all child components
			// match by client key, the children are not fetched.
			if(mustGetChildren)
			{
				ObviviaElement ve = _loadView.find(_element);
				
				if(ve != null)
				{
					// Only the first parameter of the load_protect option is read, and its raw
					// value counts when it contains the letter a in either case.
					ObviviaProcessingOption vpo = ve.getProcessingOption("protect","load_protect");
					
					if(vpo != null)
					{
						java.util.Vector paramList = vpo.getParameters().getParameters();
						
						if(paramList != null && paramList.size() > 0)
						{
							ObviviaParameter param = (ObviviaParameter)paramList.get(0);
							
							String value = param.getRaw();
							
							if(value != null && (value.indexOf("a")>-1 || value.indexOf("A") > -1))
							{
								if(component != null)
								{
									java.util.Vector childComponents = _loadView.getEditView().getChildComponents(component);
						
									if(childComponents != null)
									{
										boolean allChildrenAreclientKeyMatch = true;
										for(int nI=0;nI<childComponents.size();nI++)
										{
											ObviviaComponent childComponent = (ObviviaComponent)childComponents.get(nI);
										
											// Match criteria ck, in any case, on every child
											// component makes the fetch unnecessary; a single
											// child component with other criteria keeps it.
											if(!(childComponent.getMatchCriteria().equalsIgnoreCase("ck")))
											{
												allChildrenAreclientKeyMatch = false;	
												break;
											}
										}
										
										if(allChildrenAreclientKeyMatch)
										{
											mustGetChildren = false;
										}									
									}		
								}										

							}
						}
					}
				}
			}
			
			if(mustGetChildren)
			{
				Double parentEntityId = DataUtilities.getEntityId(_element);
				
				if(parentEntityId != null && parentEntityId.doubleValue() > 0)
				{			
					// The skeletal child entities are stored under this element's entity id before
					// its children are conformed, which gives them their candidate list. An empty
					// result stores nothing, so the children then get null.
					Vector children = this.entityFactory.getEntityChildrenSkeletal(parentEntityId);
					
					if(children != null && children.size() > 0)
					{
						this.parentChildrenMatchHash.put(parentEntityId, children);
					}				
				}
			}		
		}
		
		
		
		
		// Children are conformed after their parent, in list order. Element moves found during
		// matching are applied only after this whole walk, in load.
		List list = _element.getChildren();
		
		for(int nI=0;nI<list.size();nI++)
		{
			Element childElement = (Element)list.get(nI);
			
			conformElement(_loadView, childElement);
		}

	}



	//----------------------------------------------------------------//
	// resolvePointers - method that recurses top-down into element tree 
	// and resolves pointers.
	//----------------------------------------------------------------//
	private boolean resolvePointers(ObviviaLoadView _loadView, Element _element) throws ObviviaException
	{	
		// Every element marked obvivia.pointer=y (any case) in the subtree is resolved. A failure
		// does not stop the walk; it only makes the result false.
		boolean allResolved = true;
		
		// look at pointer attribute and fire resolve if necessary
		String isPointerString = _element.getAttributeValue("obvivia.pointer");
		
		if(isPointerString != null && isPointerString.equalsIgnoreCase("y"))
		{
			boolean resolved = this.resolvePointer(_loadView, _element);	
	
			if(!resolved)
				allResolved = false;
		}	
		
		java.util.List list = _element.getChildren();

		for(int nI=0;nI<list.size();nI++)
		{
			Element childElement = (Element)list.get(nI);

			boolean childrenResolved = this.resolvePointers(_loadView, childElement);
			
			if(!childrenResolved)
			{
				allResolved = false;
			}
		}	 		
		
		return allResolved;	
	}



	/**
	 * Splits the band from 17 to maxPercent (73 points) by estimated cost. Example: 1000 elements
	 * with 200 tracked gives 80 percent untracked and costs of 400, 220 and 1200. Promote then
	 * gets 73*400/1820 = 16, conform gets 73*220/1820 = 8, and persist gets the remaining 49.
	 */
	private void computeProgressWeights()
	{ 
		/* 17 - 90% */
		
		this.baseWeight = 17;
		
		int percentUntracked = (100*(determineTotal-trackedCount))/determineTotal;
		
		// Clamped to the range 1 to 90, so the promote cost is at least 5 and the tracked costs
		// are at least 110 and 600.
		if(percentUntracked > 90)
			percentUntracked = 90;
			
		if(percentUntracked < 1)
			percentUntracked = 1;
		
		int percentTracked = 100 - percentUntracked;	
		
		// adjusting based on percentUntracked
		
		int timeToPromote = (5*percentUntracked); 
		int timeToConform = (11*percentTracked);
		int timeToPersist = (60*percentTracked);
		
		this.promoteWeight = ((maxPercent - baseWeight)*timeToPromote)/(timeToPromote + timeToConform + timeToPersist);
		this.conformWeight = ((maxPercent - baseWeight)*timeToConform)/(timeToPromote + timeToConform + timeToPersist);			
		// Persist takes the remainder, so integer rounding losses land here and the three weights
		// always sum to 73.
		this.persistWeight = ((maxPercent - baseWeight)-promoteWeight-conformWeight);
					

	}

    //----------------------------------------------------------------//
    // extractDeclarations - routine which removes the Obvivia.Entity.Declarations
    // from the document and then stores its first comment as the markup
    // declarations in the DataService.
    //----------------------------------------------------------------// 
    private void extractDeclarations(Element _rootElement)
    {
    	// Only a direct child of the root is considered. Detaching it keeps the declarations out
    	// of every later pass. Only its first comment is kept for the data service; the rest of
    	// its content leaves with the detached element.
    	Element child = _rootElement.getChild("Obvivia.Entity.Declarations");
    	
    	if(child != null)
    	{
    		child.detach();
    		
    		Filter filter = new ContentFilter(ContentFilter.COMMENT);
    		
    		List comments = child.getContent(filter);
    		
    		if(comments != null && comments.size() > 0)
    		{
    			Comment comment = (Comment)comments.get(0);
    			
    			if(comment != null)
    			{
    				comment.detach();
    				this.dataAPI.setMarkupDeclarations(comment);
    			}
    		}
    	}
    }




	//----------------------------------------------------------------//
	// load - main entry point for loading an XML document into component
	// vault.  Method involves several iterations through the elements of
	// the document.
	//----------------------------------------------------------------//
	public double load(ObviviaLoadView _loadView, ObviviaDocument _loadDocument, String _user, boolean _isTopLoad, boolean _isSubLoad) throws ObviviaException 
	{
		double retVal = 0;  

		// Only the outermost load sets the base image id; nested sub-component loads keep the
		// value set by that load.
		if(_isTopLoad)
		{        
			this.dataAPI.setBaseLoadImageId(this.dataAPI.getLoadImageId());
		}    

		// start with the root, getting the first element.  Enforce
		// check if element matches a top-level component
		this.setCurrentUser(_user);
		this.dataAPI.setUserName(_user);
		Thread.currentThread().yield();            
		// The setup steps below write fixed progress values 13 to 17 before pass 1 starts.
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), "Finding top level element and component", 13);

		// Part I - get doc.  Prepare for the traversal of the document
		deleteProcessor = new DeleteProcessor(_loadView.getEditView(), connection, this.dataAPI);

		Element docRoot = _loadDocument.getRoot();

		// extract out the "Obvivia.Entity.Declarations" and store it in the DataService
		this.extractDeclarations(docRoot);

		ObviviaElement viewRoot = _loadView.findAsTopLevel(docRoot);
		
		// Runs before the top-level check below. When loading another product, the root component
		// must support sequence_primary.
		this.CheckLoadOtherProductProcOpts(docRoot, _loadView);

		// Loading stops here unless the root maps to a top-level element of the load view.
		if(viewRoot == null  || !viewRoot.isTopLevel())
		{
			throw new ObviviaException("Cannot parse document or top-level element is not a loadable subcomponent");
		}

		// Part II - need to execute GetCustomLookupData
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), "Getting custom lookup data", 14);
		this.manager.firePrimaryComponentEvent("lookup_data", _loadView.getEditView());

		// load language
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), "Building language lookup tables", 15);
		this.manager.generateLoadViewLanguageElements(_loadView, _loadView.getEditView());

		// build elements that have change element components
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), "Building change element lookup tables", 16);
		this.manager.generateLoadViewChangeElements(_loadView);

		// build list of elements with child subcomponents and generate load-specific subcomponent
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), "Building child specific change element lookup tables", 17);
		this.manager.generateLoadViewGenerateSpecificChildElements(_loadView);

		this.trackedCount = 0;

		this.determineCount = 0;
		// The total is taken before pass 1 and is used both for pass 1 progress and for the weight
		// split.
		this.determineTotal = this.countElements(docRoot);
		// Part III - iterate through document and determine tracked elements
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), "Pass 1 - Determining tracked elements", 18);
		this.DetermineTrackedElements(_loadView, docRoot, null);
		
		//get count, then treat zero track count like a one
		 

		if(this.trackedCount==0)
		{
			this.trackedCount = 1;
		}

		// Untracked elements are the ones that pass 2 compacts. A zero count becomes one because
		// promoteTotal divides pass 2 progress; for example, 50 elements that are all tracked give
		// 0, stored as 1.
		this.promoteTotal = this.determineTotal - this.trackedCount;
		
		if(this.promoteTotal==0)
		{
			this.promoteTotal = 1;
		}
		
		// Excluded elements are handled once tracking is known and before untracked children are
		// compacted.
		collectExcludedElements(docRoot, _loadView);
	
		// Part IV: migrate untracked children
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), "Pass 2 - Migrating untracked children", 19);
		this.promoteCount = 0;
		// The weights need determineTotal and trackedCount, so they are computed only after pass
		// 1.
		this.computeProgressWeights();
		PromoteUntrackedChildren(_loadView, docRoot);

		// Part V: Conform the elements - match them with the load specific
		// components and with the entities in the database.
		this.conformCount = 0;
		// Recounted after pass 2, because compacted elements are now text. The new count is both
		// the conform total and its progress divisor.
		this.trackedCount = this.countElements(docRoot);
		this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), 
		"Pass 3 - Conforming " + this.trackedCount + " tracked elements", 
		this.baseWeight + this.promoteWeight);
		
		// A fresh move table for this load; conformance fills it, and the loop below applies it.
		dataAPI.mapMoveElements = new HashMap<Integer,ObviviaMoveElementPair>();  
		
		conformElement(_loadView, docRoot);

		if(this.trackedCount < 100)
		{
			// The in-pass check runs only at multiples of 150, so a document of 40 elements never
			// reaches one. This extra check covers documents with fewer than 100 elements.
			if(dataAPI.checkForCancel(this.loadId))
			{
				this.dataAPI.writeStatusMessageToDB(this.dataAPI.getLoadImageId(), this.getServerCancelError("Load"), 0);
				throw new ObviviaUserCancelException(this.getCancelError("Load"));
			}
		}    		

		// move the elements collected during conformance to their new parents
	    if( dataAPI.mapMoveElements.size() > 0)
	    {
			// Pairs are read under keys 1 up to the table size, so the keys must be consecutive
			// from 1. Each child is detached and appended as the last content of its new parent
			// after the conform walk has finished.
			for(int nI=1;nI <= this.dataAPI.mapMoveElements.size(); nI++ )
			{
				Integer nPosition = new Integer(nI);
				ObviviaMoveElementPair pair = this.dataAPI.mapMoveElements.get(nPosition);
				pair.GetChild().detach();
				pair.GetParent().addContent(pair.GetChild());
			}
	    }  
	
		// A protected root skips check-out verification, persistence, pointer resolution, the
		// post-load events and sub-loads; load then only returns the root entity id.
		if(!DataUtilities.isProtectedAction(docRoot))
		{		
			// ACTION - check to make sure that everybody is on the right checkout track
			this.verifyCheckOutStatus(docRoot, _loadView);
	
			// create new transactionID
			Double versionableEntityID = DataUtilities.getEntityId(docRoot);
	
			// Only an outermost load whose root has a positive entity id obtains a new transaction
			// id. The same condition later decides whether versioning runs.
			if(  (versionableEntityID != null) && (versionableEntityID > 0) && _isTopLoad)
				this.dataAPI.SetAndGetTransactionID();
	
			// sequence_primary fires on the root, with a zero id argument, before wrappers are
			// removed and children are sequenced.
			this.manager.fireComponentEvent("sequence_primary", _loadView.getEditView(), docRoot , new Double(0));       			
	
			this.progressPercent = this.baseWeight + this.promoteWeight + this.conformWeight;
			this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Pruning unused elements", this.progressPercent);
	
			// remove pure wrappers
			this.progressPercent = this.baseWeight + this.promoteWeight + this.conformWeight;
			this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Removing pure wrappers", this.progressPercent);
			// Wrapper removal reshapes the tree, so it must come before sequencing and before
			// persistTotal is counted.
			removePureWrappers(_loadView, docRoot);
	
			// FINALIZE SEQUENCE ORDER
			this.progressPercent = this.baseWeight + this.promoteWeight + this.conformWeight;
			this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Determining final sequence order", this.progressPercent);
			this.childSequenceProcessor.processSequenceChildren(_loadView, docRoot);
	
			// Part VIII: Persistence
			this.persistCount = 0;
			// Counted after wrapper removal so that persist progress uses the final tree.
			this.persistTotal = this.countElements(docRoot);
	
			// Initialized before persistence and validated after it, against the root's parent
			// entity id.
			this.dataAPI.initializeUntrackedPointersHash();
	
			// generate a transaction id for the global change log
			this.initGlobalChangeTransaction(docRoot);
			
			Vector globalChangeList = dataAPI.GetGlobalChangeList();
			// Cleared before persistence, so the log written afterwards holds only records
			// produced by this load's persist pass.
			globalChangeList.clear();
			
			// Persistence walks from the root, reading parentChildrenMatchHash from conformance
			// and filling subLoadMap for the sub-load step.
			persistElement(_loadView.getEditView(), docRoot);
	
			// check for cancel after the persist loop
			if(this.persistCount < 10)
			{
				// persistElement checks for cancellation only on every 25th element, so a load of
				// fewer than 10 elements gets its check here.
				if(dataAPI.checkForCancel(this.loadId))
				{  
					dataAPI.writeStatusMessageToDB(this.loadId, this.getServerCancelError("Load"), 0);   
					throw new ObviviaUserCancelException(this.getCancelError("Load")); 
				} 
			}
	
			// write the globalchange log here
			this.progressPercent = 91;
			this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Writing Global Change Log", this.progressPercent);
			
			// Failures while writing the log are printed rather than thrown, so the load
			// continues.
			this.writeGlobalChangeLog();		
			
			// resort alphabetically
			this.progressPercent = 92;
			this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Resorting Alphabetically as required", this.progressPercent);
			sort_component_alphabetical.ResortAlphabetically(getSortedMapResortEntities(), connection);
	
			// Part IX: Pointer Resolution
			this.progressPercent = 93;
			this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Resolving pointers", this.progressPercent);
	
			// add check for untracked resolution issues here
			this.dataAPI.validateUntrackedPointers(new Double(DataUtilities.getParentEntityId(docRoot)));
			
			// The primary is marked incomplete when any pointer stayed unresolved or any element
			// was flagged incomplete. A fully complete load is approved only when the root asks
			// for it with obvivia.setprimaryapproved=yes.
			if(!this.resolvePointers(_loadView, docRoot))
			{
				// need to set to incomplete
				this.dataAPI.getPersistProcessor().setPrimaryToIncomplete(DataUtilities.getEntityId(docRoot));
			}
			else if(!this.isComplete())
			{
				// need to set to incomplete
				this.dataAPI.getPersistProcessor().setPrimaryToIncomplete(DataUtilities.getEntityId(docRoot));
			}
			else
			{           
				String approveMe = docRoot.getAttributeValue("obvivia.setprimaryapproved");
				
				if(approveMe != null && approveMe.equalsIgnoreCase("yes"))
				{       
					approve_after_load.ApprovePrimaryAndDescendants(DataUtilities.getEntityId(docRoot), this.dataAPI);
				}		
			}

			// Part X: Clean up
			if(_isTopLoad)
			{                             
				this.progressPercent = 95;
				this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Transferring BLOB data", this.progressPercent);
				// Blob data is transferred once, by the outermost load, using the load id.
				this.dataAPI.TransferBlobData(this.loadId);
			}
			
			this.progressPercent = 97;
			this.dataAPI.writeStatusMessageToDB(this.getLoadId(), "Analyzing entities", this.progressPercent);
			// Four post events fire on the root in this fixed order, after pointers are resolved.
			this.manager.fireLoadViewPrimaryEvent("load_entity_post",docRoot, _loadView);
			this.manager.fireLoadViewPrimaryEvent("load_post",docRoot, _loadView);   
			this.manager.fireLoadViewPrimaryEvent("load_file_post",docRoot, _loadView);         			
			this.manager.fireLoadViewPrimaryEvent("comp_load_post",docRoot, _loadView);         			

			if(!_isSubLoad)
			{  
				// Sub-components recorded during persistence are loaded now. The nested loads pass
				// true for the sub-load flag, so they never start sub-loads of their own.
				this.loadSubComponents(_loadView, _user, _loadDocument.getEncoding(), docRoot);
			}
			
			if(_isTopLoad)
			{
				// Versioning runs after the sub-components are loaded, using the root id read
				// before persistence.
				if (( versionableEntityID != null) && (versionableEntityID > 0))  
					this.dataAPI.DoLoadVersioning(DataUtilities.getEntityId(docRoot), versionableEntityID);
			}
		}
		
		{
			// The result is the root's entity id after matching, so a protected root also returns
			// its id.
			Double entityId = DataUtilities.getEntityId(docRoot);

			retVal = entityId.doubleValue();
		}

		return retVal;
	}
	
	
	
	/**
	 * Loads each document recorded in subLoadMap through a nested call to load on this same
	 * controller, so progress fields and both tables are shared with the outer load. Any failure
	 * in creating or loading a document is rethrown as ObviviaException carrying the original
	 * message.
	 */
	private void loadSubComponents(ObviviaLoadView _loadView, String _user, String _encoding, Element _mainRootElement) throws ObviviaException
	{  
		if(this.subLoadMap != null && this.subLoadMap.size() > 0)
		{  		
			Collection values = this.subLoadMap.values();
			int nCount = 0;
			Double loadIdLocal = this.getLoadId();
			
			// The outer load id is saved, and both the load id and the load image id are set to
			// zero while nested loads run; both are then restored to the saved id. Status messages
			// in this loop still go to the saved id.
			this.setLoadId(new Double(0));
			this.dataAPI.setLoadImageId(new Double(0));
			
			if(values != null)
			{	
				Iterator itr = values.iterator(); 
				
				while(itr != null && itr.hasNext())
				{
					nCount++;
					this.dataAPI.writeStatusMessageToDB(loadIdLocal, "Loading sub-component file #" + Integer.toString(nCount) + " of " + Integer.toString(this.subLoadMap.size()) + ". This may take awhile", 95);
	        
					Vector victor = (Vector)itr.next();
	
					if(victor != null && victor.size() > 1)
					{
						Double subComponentEntityId = (Double)victor.get(0);
						Double imageId = (Double)victor.get(1);
						Double subComponentRuleRelationId = (Double)victor.get(2);
						
						String clientKey = null;
						
						if(victor.size() > 3)
						{
							clientKey = (String)victor.get(3);
						}
						
						// An entry is loaded only when its entity id, image id and rule relation
						// id are all positive.
						if(subComponentEntityId != null && subComponentEntityId.doubleValue() > 0 && imageId != null && imageId.doubleValue() > 0 && subComponentRuleRelationId != null && subComponentRuleRelationId.doubleValue() > 0)
						{
							ObviviaDocumentFactory vdf = new ObviviaDocumentFactory(this.dataAPI);
							
							if(vdf != null)
							{
								ObviviaDocument subObviviaDoc = null;
								
								try 
								{
									// Builds the sub-component document from its stored image id.
									subObviviaDoc = vdf.createDocument(imageId, false);
								}
								catch (Exception ex)
								{
									throw new ObviviaException("Error in ObviviaLoadController.LoadSubComponentsFromFiles while trying to create a ObviviaDocument: "+ex.getMessage());
								}   
								
								if(subObviviaDoc != null)
								{
									Document subDoc = subObviviaDoc.getDocument();
									
									if (subDoc != null)
									{
										Element rootEle = subDoc.getRootElement();
										
										if(rootEle != null)
										{   
											// The nested root carries the recorded entity id, the
											// outer root's primary entity id, the rule relation id
											// and the sub-load marker, plus the client key when
											// one was recorded.
											rootEle.setAttribute("obvivia.entityId", subComponentEntityId.toString());
											rootEle.setAttribute("obvivia.primaryEntityId", _mainRootElement.getAttributeValue("obvivia.primaryEntityId"));
											rootEle.setAttribute("obvivia.ruleRelationId", subComponentRuleRelationId.toString());
											rootEle.setAttribute("obvivia.subcomponentload", "yes");
											
											if(clientKey != null && clientKey.length() > 0)
											{
												rootEle.setAttribute("obvivia.clientKey", clientKey);
											}
											
											// call load directly with bool param set to true to denote that the load is a sub-load
											try
											{
												// Because the root's entity id is a key in
												// subLoadMap, the nested persistElement does not
												// delete that root's unmatched children.
												this.load(_loadView, subObviviaDoc, _user, false, true);
											}
											catch(Exception ex)
											{
												throw new ObviviaException("Error while calling ObviviaLoadController.LoadSubComponentsFromFiles : " + ex.getMessage());
											}                   
										}                                                                  
									}                                 	
								}                                 
							} 
						} 
					}
				} 		
			}
			
			this.setLoadId(loadIdLocal);
			this.dataAPI.setLoadImageId(loadIdLocal);
		}
	}





	/**
	 * Pass 2: walks the tree bottom-up and replaces every untracked child element with text
	 * holding its markup, lifting any tracked elements inside it into its parent at the child's
	 * position. Tracked elements stay elements throughout.
	 */
	public void PromoteUntrackedChildren(ObviviaLoadView _loadView, Element _element) throws ObviviaException 
	{    
		// A check runs when the count is a multiple of 100 or more than 100 past the last check,
		// because the count also rises in the loop below, where no check happens. Example: base
		// 17, promote 16, 300 of 800 gives 17+4800/800 = 23.
		if(promoteCount%100==0 || (promoteCount - lastPromoteCount > 100) ) 
		{		 
			if(dataAPI.checkForCancel(loadId))
			{  
				dataAPI.writeStatusMessageToDB(loadId, this.getServerCancelError("Load"), 0);
				throw new ObviviaUserCancelException(this.getCancelError("Load")); 
			}

			int tempPercent = baseWeight + (promoteWeight*promoteCount)/promoteTotal;
			if(tempPercent > progressPercent && tempPercent > baseWeight + promoteWeight)
			{
		  		tempPercent = baseWeight + promoteWeight;
			}
			progressPercent = tempPercent;    

			Thread.currentThread().yield();
			dataAPI.writeStatusMessageToDB(getLoadId(), "Migrating untracked elements - processing element " + promoteCount + " of " + promoteTotal, progressPercent);      
			lastPromoteCount = promoteCount;
			promoteCount++;
		}                       
		
		boolean doPromote = true;
		
		/* element is still tracked, then check for an option to not actually process */
		if (DataUtilities.isElementTracked(_element) )
		{	
			ObviviaElement obviviaElement = null; 
			obviviaElement = _loadView.find(_element);
			if (obviviaElement != null)
				if (this.DoesLoadOtherProductProcOptFire(_loadView, obviviaElement, _element))
					doPromote = false;				
		}
		
		if ( doPromote == true )
		{
			// Children are processed first, so when an untracked child is compacted its own
			// untracked descendants are already text and only tracked elements remain inside it as
			// elements.
			List children = _element.getChildren();
	
			if(children != null)
			{
		  		for(int nI=0;nI<children.size();nI++)
		  		{
					Element child = (Element)children.get(nI);
			
					if(child != null)
					{
						PromoteUntrackedChildren(_loadView, child);
					}
		  		}		
			}
			
			// collect the untracked children
			Vector untracked = new Vector();
			children = _element.getChildren();
		
			if(children != null)
			{
		  		for(int nI=0;nI<children.size();nI++)
		  		{
					Element child = (Element)children.get(nI);
						
					if(child != null)
					{
						// Untracked children are gathered first and compacted afterwards, because
						// compacting detaches each one from the list being read.
						if(!DataUtilities.isElementTracked(child))
						{
							untracked.add(child);
						}	
					}
		  		}	
			}    
			
			Enumeration enumeration = untracked.elements();
			
			while(enumeration.hasMoreElements())
			{
				promoteCount++;
				Element child = (Element)enumeration.nextElement();
				
				if(child != null)
				{		    				
					// Compaction yields text pieces and the tracked elements inside the child, in
					// document order. Example: untracked <b x="1">hi<c/></b> with c tracked yields
					// the texts <b x="1"> and hi, element c, and the text </b>. Reinsertion then
					// leaves the text <b x="1">hi, then c, then the text </b> where b was.
					Vector victor = compactElement(child, _element);   
					
					// The position is read before the detach, so afterwards it is the slot the
					// child occupied, and insertion starts there.
					int nPlacement = _element.indexOf(child);
					child.detach();
	
					if(victor != null && nPlacement > -1)
					{     
						StringBuffer textAccumulator = new StringBuffer();
						Content content1;
						
						for(int nI=0;nI<victor.size();nI++)
						{
							content1 = (Content)victor.get(nI);
							
							if(content1 != null)
							{
								// Adjacent text pieces are merged into one Text node, and a piece
								// that is only a single newline is dropped.
								if(content1 instanceof Text)
								{
					    						
					    						String temp = content1.getValue();
					    						
					    						if(temp != null && temp.length() == 1)
					    						{
					    							char oneChar = temp.charAt(0);
					    							if(oneChar == '\n')
					    							{
					    								temp = null;
					    							}
					    						}
					    						
					    						if(temp != null && temp.length() > 0)
					    						{
					    							textAccumulator.append(temp);
					    						}
								}
								else
								{
					        			// Before a non-text piece is inserted, pending text is
					        			// flushed at the current position. The position then moves
					        			// past each inserted node, which keeps the original order.
					        			if(textAccumulator.length() > 0)
					        			{
					        				Text accumulatedTextContent = new Text(textAccumulator.toString());
					        				
					        				_element.addContent(nPlacement, accumulatedTextContent);
					        				
					        				nPlacement = _element.indexOf(accumulatedTextContent)+1;
					        				
					        				textAccumulator = new StringBuffer();
					        			}
					        												
					        			_element.addContent(nPlacement, content1);
					        					
					        			nPlacement = _element.indexOf(content1)+1;            		
								}
							}
						}
						
						// Only this last flush is cleaned: every compacted-empty yes marker is
						// removed together with its leading space. Example: <x a="1"
						// obvivia.compacted.empty="yes"> becomes <x a="1">.
						if(textAccumulator.length() > 0)
						{
							String textString = textAccumulator.toString();
							
							int nFound = textString.indexOf(" obvivia.compacted.empty=\"yes\"");
							
							while(nFound > -1)
							{
								if(nFound > 0)
								{
									if(nFound + "obvivia.compacted.empty=\"yes\" ".length() < textString.length())
									{
					    							textString = textString.substring(0,nFound) + textString.substring(nFound+"obvivia.compacted.empty=\"yes\" ".length());
									}
									else
									{
					    							textString = textString.substring(0,nFound);
									}
								}
								else
								{
						    			textString = textString.substring("obvivia.compacted.empty=\"yes\" ".length());
								}
				    			
						    	nFound = textString.indexOf(" obvivia.compacted.empty=\"yes\"");
					    	}
							
							// Markers with the value no are removed the same way after the yes
							// markers.
							nFound = textString.indexOf(" obvivia.compacted.empty=\"no\"");
							
							while(nFound > -1)
							{
								if(nFound > 0)
								{
									if(nFound + "obvivia.compacted.empty=\"no\" ".length() < textString.length())
									{
					    							textString = textString.substring(0,nFound) + textString.substring(nFound+"obvivia.compacted.empty=\"no\" ".length());
									}
									else
									{
					    							textString = textString.substring(0,nFound);
									}
								}
								else
								{
						    			textString = textString.substring(" obvivia.compacted.empty=\"no\"".length());
								}
				    			
					    		nFound = textString.indexOf(" obvivia.compacted.empty=\"no\"");
							}
							
			    	    		_element.addContent(nPlacement, new Text(textString));	
						}
					}         
				}	
	    		} 
		} 
	}



	//----------------------------------------------------------------//
	// resolvePointer - resolves the RawID of a component by assigning
	// it either the rawID of the referenced entity or a rawID representing
	// an untracked item.
	//----------------------------------------------------------------//
	private boolean resolvePointer(ObviviaLoadView _loadView, Element _element) throws ObviviaException
	{
		// Returns true for a pointer that is neither added nor changed. Otherwise it returns true
		// only when a tracked pointee was found, its raw id was stored and the element then
		// validates.
		boolean complete = false;
		
		if(_loadView != null && _element != null)
		{
			// a pointer that is neither added nor changed needs no resolution
			if(DataUtilities.isAddedAction(_element) || DataUtilities.isChangedAction(_element))
			{
				ObviviaEditView editView = _loadView.getEditView();

				if(editView != null)
				{            
					ObviviaComponent component = (ObviviaComponent)editView.findFromElement(_element);

					if(component != null)
					{
						// "other product" pointee
						Double pointeeEntityId = this.GetLoadOtherProductPointeeEntityId(component, _element);
						
						// Without an explicit pointee.obvivia.entityId, the pointee is searched by
						// the element's text, client key and primary entity id; when both fail,
						// the pointee id becomes 0.
						if(pointeeEntityId == null)
						{
							pointeeEntityId = this.getPointeeEntityId(component, DataUtilities.getTextFromElement(_element), DataUtilities.getClientKey(_element), DataUtilities.getPrimaryEntityId(_element));
						}

						if(pointeeEntityId == null)
						{
							pointeeEntityId = new Double(0);
						}
						
						String elementText = null;
						
						// The element text is stored with the pointer only when the component
						// allows text.
						if(component.isAllowText())
						{
							elementText = DataUtilities.getTextFromElement(_element);
						}
						
						Double rawId = dataAPI.getPersistProcessor().storePointer(component.getRawTypeId(), pointeeEntityId, elementText);

						if(rawId != null)
						{
							// A pointee id of 0 means an untracked pointee. The entity gets the
							// new raw id, but complete stays false, so resolvePointers reports a
							// failure and the primary is marked incomplete.
							if(pointeeEntityId.doubleValue() == 0)
							{               
								// untracked pointee
								dataAPI.getPersistProcessor().updateProdEntityWithNewRawId(DataUtilities.getEntityId(_element), rawId, false);
							}
							else
							{
								// check whether the element is now valid
								boolean isComplete = dataAPI.isValid(editView, _element);
								
								// store the new raw id in the entity
								dataAPI.getPersistProcessor().updateProdEntityWithNewRawId(DataUtilities.getEntityId(_element), rawId, isComplete);

								if(isComplete)
								{
									// the entity is complete now, so its status is set to draft
									_element.setAttribute("obvivia.currentstatus","d");
								}

								complete = isComplete;
							}
						}
					}
				}
			}
			else
			{
				complete = true;
			}
		}
		
		return complete;
	}



	public Double getLoadId()
	{
		return loadId;
	}

	public void setLoadId(Double loadId)
	{
		this.loadId = loadId;
	}

	/**
	 * Counts the element itself plus every descendant element, skipping text, comments and other
	 * content. A null element counts 0, so any non-null root gives at least 1, which keeps the
	 * totals used as divisors in load above zero.
	 */
	private int countElements(Element _element)
	{
		int retVal = 0;
		
		if(_element != null)
		{
	        retVal = 1;
	
	        Iterator descendants = _element.getDescendants();
	
	        while(descendants.hasNext())
	        {
	    	    	Content content = (Content)descendants.next();
	    	    	
	    	    	if(content != null && content instanceof Element)
	    	        retVal++;
	        }
		}
		
        return retVal;
	}

	//----------------------------------------------------------------//
	// verifyCheckOutStatus - verifies that no descendant or ancestor
	// is checked out to another user and that the current user owns
	// the entity.  Called before anything is persisted to the database.
	//----------------------------------------------------------------//
	public void verifyCheckOutStatus(Element _docRoot, ObviviaLoadView _loadView) throws ObviviaException
	{
		// Both ids must be present on the root; a missing one stops the load before anything is
		// persisted.
		String entityId = _docRoot.getAttributeValue("obvivia.entityId");	
		String primaryId = _docRoot.getAttributeValue("obvivia.primaryEntityId");

		if(entityId == null || primaryId == null)
		{
			throw new ObviviaException("Check out error - cannot determine checkout");          
		}		
		
		// a newly added primary entity needs no checkout check
		if(!entityId.equalsIgnoreCase(primaryId) || !DataUtilities.isAddedAction(_docRoot))
		{
			// A bypass_checkout_test option skips the descendant and ancestor checks but not the
			// ownership check at the end.
			ObviviaProcessingOption bypass = _loadView.getProcessingOption("bypass_checkout_test","load_check_out");
			
			if(bypass == null)
			{
			
				// The ids are parsed with Double.parseDouble, so a non-numeric entity id throws
				// NumberFormatException. A blank user, the current user (any case) and the one
				// fixed name in the comparison are all accepted.
				String descendantCheckoutUser = getDescendantChildCheckOutUser(Double.parseDouble(entityId));
			
				if(descendantCheckoutUser != null && descendantCheckoutUser.length() > 0 && !descendantCheckoutUser.equalsIgnoreCase(currentUser) && !descendantCheckoutUser.equalsIgnoreCase("VASONTSERVERPROCESS"))
				{   
					throw new ObviviaException("Check out error - Descendant entity is checked out to user " + descendantCheckoutUser);
				}
	
				String ancestorCheckoutUser = getAncestorCheckOutUser(Double.parseDouble(entityId));
			
				if(ancestorCheckoutUser != null && ancestorCheckoutUser.length() > 0 && !ancestorCheckoutUser.equalsIgnoreCase(currentUser) && !ancestorCheckoutUser.equalsIgnoreCase("VASONTSERVERPROCESS"))
				{
					throw new ObviviaException("Check out error - Ancestor entity ID is checked out to user " + ancestorCheckoutUser);
				}
			}

			verifyOwnership(Double.parseDouble(entityId));			
		} 
		
	}

   

	/**
	 * True when any load_protect_att processing option of the attribute is named
	 * protect_attribute, in any case. A null attribute or a null option list gives false.
	 */
	private boolean isProtectAttribute(ObviviaAttribute _obviviaAttribute)
    {
    	    if(_obviviaAttribute != null)
    	    {  
    	    		Vector options = _obviviaAttribute.getProcessingOptions("load_protect_att");
    	    		
    	    		if(options != null)
    	    		{  
    	    			Enumeration enumeration = options.elements();
    	    			
    	    			if(enumeration != null)
    	    			{  
    	    				while(enumeration.hasMoreElements())
    	    				{
    	    					ObviviaProcessingOption option = (ObviviaProcessingOption)enumeration.nextElement();
    	    					
    	    					if(option.getName().equalsIgnoreCase("protect_attribute"))
    	    					{
    	    						return true;
    	    					}
    	    				}
    	    			}
    	    		}
    	    }
    	    
    		return false;
    }


//----------------------------------------------------------------//
// compactElement - converts an untracked element into text holding its
// markup, so that it is carried as text inside its parent.  Child elements
// are kept as elements.
//----------------------------------------------------------------//
	private Vector compactElement(Element _element, Element _realParent)
	{
		// remove attributes that must not appear in the compacted text
		_element.removeAttribute("obvivia.imageId");   
		// These attributes are removed from the element itself, not just left out of the text it
		// becomes.
		_element.removeAttribute("obvivia.attachmentId");
		_element.removeAttribute("obvivia.attachmentFileName");
		
		// empty element handling
		String obviviaCompactedEmpty = "obvivia.compacted.empty";
		String emptyElementValue = _element.getAttributeValue(obviviaCompactedEmpty);
		// An element carrying obvivia.compacted.empty becomes a single text piece. The marker is
		// removed, and the whole element, children included, is serialized with empty elements not
		// expanded. For the value no, the last three characters of that string are replaced with
		// />.
		if( (emptyElementValue != null) && (emptyElementValue.length() > 0) )
		{
			String elementAsString = null;
			xmlOutputter.getFormat().setExpandEmptyElements(false); 
			_element.removeAttribute( obviviaCompactedEmpty );
			elementAsString = xmlOutputter.outputString(_element); 
			
			if ( emptyElementValue.equalsIgnoreCase("no") )
				elementAsString = elementAsString.substring(0, elementAsString.length()-3) + "/>";

			// The shared outputter goes back to expanding empty elements before any return.
			xmlOutputter.getFormat().setExpandEmptyElements(true);

			if( (elementAsString != null) && (elementAsString.length() > 0) )
			{
				Vector victor = new Vector();
				victor.add(new Text(elementAsString));
				return victor;
			}
			else 
				return null;
	    } 
		
		StringBuffer elementString = null;
		
		String elementPrefix = _element.getNamespacePrefix();
		
		// Otherwise the opening tag is built by hand, with the namespace prefix when there is one,
		// and internal attributes are left out.
		if(elementPrefix != null && elementPrefix.length() > 0)
		elementString = new StringBuffer( new StringBuffer("<").append(elementPrefix).append(":").append(_element.getName()).toString());
		else
		elementString = new StringBuffer(new StringBuffer("<").append(_element.getName()).toString());
		
		java.util.List attribList = _element.getAttributes();
		
		for(int nI=0;nI<attribList.size();nI++)
		{
			Attribute attr = (Attribute)attribList.get(nI);
			
			if(attr != null)
			{
				String attributeName = attr.getName();
				
				boolean processIt = true;
				
				// Attributes whose name starts with "obvivia." (8 characters, any case) are
				// internal and are left out of the compacted markup.
				if(attributeName != null && attributeName.length() > 7 && attributeName.substring(0,8).equalsIgnoreCase("obvivia."))
				{
					processIt = false;
				}
				
				if(processIt)
				{
					elementString.append(" ");
					
					// must add a check here for attributes in other namespaces
					String prefix = attr.getNamespacePrefix();
					
					if(prefix != null && prefix.length() > 0)
						elementString.append(prefix + ":" + attr.getName() + "=\"" + attr.getValue() + "\"");
					else
						elementString.append(attr.getName() + "=\"" + attr.getValue() + "\"");
				}
			}
		}
		
		elementString.append(">");
		
	    Vector victor = new Vector();
	    victor.add(new Text(elementString.toString()));
	    
	    java.util.List contentList = _element.getContent();
		
		// The size is fixed before the loop because each step detaches the first item and shrinks
		// the live content list.
		int nSize = contentList.size();
		
		for(int nI=0;nI<nSize;nI++)
		{
			// always take the first content, since each one is detached
			Content content = (Content)contentList.get(0);
 
			if(content != null)
			{
				content.detach();
				
				// Child elements stay elements, so tracked descendants survive compaction and end
				// up in the parent. Single-newline text is dropped, processing instructions and
				// comments become text, and any other kind of content is detached and not kept.
				if(content instanceof Element)
				{
					victor.add(content);	
				}
				else if(content instanceof Text)
	    			{
					String temp = content.getValue();
					
					if(temp != null)
					{
						if(temp.length() == 1)
						{
							char oneChar = temp.charAt(0);
							if(oneChar == '\n')
							{
								temp = null;
							}
						}
						
						if(temp != null && temp.length() > 0)
						{
							victor.add(new Text(temp));
						}	
					}
				}
				else if(content instanceof ProcessingInstruction)
				{   
					victor.add(new Text(DataUtilities.GetProcessingInstructionFromContentAsText(content)));
				}
				else if(content instanceof Comment)
				{
					victor.add(new Text(DataUtilities.GetCommentFromContentAsText(content)));
				}
			}    			
		}
		
		victor.add(new Text(new StringBuffer("</").append(_element.getName()).append(">").toString()));

	    return victor;
	}


   	/**
   	 * Compares each attribute the component defines, in Hashtable order, with the element and the
   	 * stored entity, and returns true when anything was stored, inserted or deleted. An element
   	 * attribute with no stored counterpart is inserted, a stored one with a different value is
   	 * updated, and a stored one missing from the element is deleted unless protected. A failed
   	 * store throws ObviviaException.
   	 */
   	private boolean updateComponent(ObviviaComponent _component, Element _element, ObviviaEntity _obviviaEntity, ObviviaElement _obviviaElement, DeleteProcessor _deleteProcessor, ObviviaEditView _editView) 
   		throws ObviviaException
   	{
   		boolean requiresDraftStatus = false;
   		Double entityId = DataUtilities.getEntityId(_element);   
   		
		Enumeration enumeration = _component.getAttributesByIdHash().elements();

		// compare all attributes of the component with the element and update, insert or delete them
		if(enumeration != null)
		{
			while(enumeration.hasMoreElements())
			{
				ObviviaAttribute obviviaAttr = (ObviviaAttribute)enumeration.nextElement();

				if(obviviaAttr != null)
				{    
					Attribute matchedElementAttribute = findMatchingAttribute(_element, obviviaAttr);
					
					if(!obviviaAttr.getIsRawAttribute())
					{    
						ObviviaEntityAttribute matchedEntityAttribute = findEntityAttribute(_obviviaEntity, obviviaAttr);
						
						if(matchedElementAttribute == null)
						{
							if(matchedEntityAttribute != null)
							{
								// the attribute is gone from the element; keep it if it is protected
								ObviviaAttribute obviviaElementAttr = _obviviaElement.getAttributeByName(obviviaAttr.getName());
								// In this case protection is read from the load view element's
								// copy of the attribute, looked up by name.
								if(obviviaElementAttr != null && isProtectAttribute(obviviaElementAttr))
								{
									continue; 
								}
								_deleteProcessor.deleteEntityAttribute(_obviviaEntity, matchedEntityAttribute, _component);
								requiresDraftStatus = true;
							}
						}
						else
						{
							if(matchedEntityAttribute != null)
							{                    
		    	    					String entityValue = matchedEntityAttribute.getValue();
		    	    					String elementValue = matchedElementAttribute.getValue();
		    	    					// Both DataUtilities replacements are applied to the
		    	    					// element value before the comparison, so an encoded value
		    	    					// equal to the stored one causes no update.
		    	    					elementValue = DataUtilities.replaceInternalPoundEntity(elementValue);
		    	    					elementValue = DataUtilities.replaceInternalEntity(elementValue);
		    	    					// if the element value is missing, that has special meaning
		    	    					if(entityValue != null && elementValue != null)
		    	    					{                            
		    	    						// Equal values cause no store and no event.
		    	    						if(!entityValue.equals(elementValue))   
		    	    						{
		    	    							// storeAttribute returns false on failure, which
		    	    							// aborts the persist walk with an exception naming
		    	    							// the attribute and the element.
		    	    							if(dataAPI.storeAttribute(connection, entityId, matchedElementAttribute, _component, obviviaAttr, false, true))
		    	    							{
		    	    								this.manager.fireAttributeEditViewEvent("attribute_edit", _editView, matchedElementAttribute, matchedEntityAttribute);
		    	    								requiresDraftStatus = true;
		    	    							}
		    	    							else
		    	    							{
		    	    								throw new ObviviaException("Could not update attribute " + matchedElementAttribute.getName() + " in element " + _element.getName());
		    	    							}
		    	    						}
		    	    					}
		    	    					else if(entityValue == null)
		    	    					{
		    	    						if(dataAPI.storeAttribute(connection, entityId, matchedElementAttribute, _component, obviviaAttr, false, true))
		    	    						{
		    	                    					this.manager.fireAttributeEditViewEvent("attribute_edit", _editView, matchedElementAttribute, null);
		    	    							requiresDraftStatus = true;
		    	    						}
		    	    						else
		    	    						{
		    	    							throw new ObviviaException("Could not update attribute " + matchedElementAttribute.getName() + " in element " + _element.getName());
		    	    						}		    	    						
		    	    					}
		    	    					else // element value is null
		    	    					{
		    	    						// protected attributes are not deleted
		    	    						if(!isProtectAttribute(obviviaAttr))
		    	    						{
			    	    						_deleteProcessor.deleteEntityAttribute(_obviviaEntity, matchedEntityAttribute, _component);
										requiresDraftStatus = true;
		    	    						}
		    	    					}

							}
							else
							{
								// This is the same call as the updates except that the first flag
								// is true, and it is paired with the attribute_add event instead
								// of attribute_edit.
								if(dataAPI.storeAttribute(connection, entityId, matchedElementAttribute, _component, obviviaAttr, true, true))
								{      
		                        			this.manager.fireAttributeEditViewEvent("attribute_add", _editView, matchedElementAttribute, null);
									requiresDraftStatus = true;
								}
								else
								{
									throw new ObviviaException("Could not insert attribute " + matchedElementAttribute.getName() + " in element " + _element.getName());
								}
							}
						}
					}
					else
//This code handles raw attributes
					{
						String dupFlag = _element.getAttributeValue("obvivia.dupflag");
						String rawIdString = _element.getAttributeValue("obvivia.rawid");

						// A raw attribute is written only when obvivia.dupflag is n, the element
						// has an obvivia.rawid and it carries the attribute; raw attributes are
						// never deleted here.
						if(dupFlag != null && dupFlag.equalsIgnoreCase("n") && rawIdString != null && rawIdString.length() > 0 && matchedElementAttribute != null)
						{
							dataAPI.getPersistProcessor().writeRawAttribute(Double.parseDouble(rawIdString), obviviaAttr.getId(), obviviaAttr.getSequence(), matchedElementAttribute.getValue());
						}							
					}                        
				}
			}
		}   
		return requiresDraftStatus;
   	}
   	
   	
   	/**
   	 * Replaces each element that has no positive entity id with its child elements, in place,
   	 * across the subtree. Example: a parent holding text T1, wrapper W and element E2, where W
   	 * holds element E3, text T4 and element E4, ends up holding T1, E3, E4, E2, and T4 is dropped.
   	 */
   	private void removePureWrappers(ObviviaLoadView _loadView, Element _element) throws ObviviaException
   	{ 
   		if(_element != null)
   		{
   			boolean bPureWrapper = false;
  
   			// an element without an entity id is a pure wrapper
   			Double entityId = DataUtilities.getEntityId(_element);

   			if(entityId == null || entityId.doubleValue() == 0)
   			{
   				// I'm on a pure wrapper. My parent now has to adopt my children.
   				// the parent's content is rebuilt in order, replacing the wrapper by its child elements
   				Parent parent = _element.getParent();

   				if(parent != null)
   				{ 
   					// look through all children of parent
   					List contents = parent.getContent();
   					int nOriginalCount = contents.size();

   					// The loop runs once per original item and always takes the head, detaching it
   					// and appending it at the end. This keeps the order while the wrapper's slot
   					// is filled by its adopted children.
   					for(int i=0;i<nOriginalCount;i++)
   					{
   						Content content = (Content)contents.get(0);
   						
   						if(!(content instanceof Element))
   						{
   							content.detach();
   							if (parent instanceof Document) ((Document)parent).addContent(content); else ((Element)parent).addContent(content);
   						}
   						else if((Element)content == _element)
   						{   
   							bPureWrapper = true;
   							// have to adopt my children here
   							_element.detach();
   							   
   							List pureWrapperContents = _element.getContent();
   							int nChildCount = pureWrapperContents.size();

   							for(int nI=0;nI<nChildCount;nI++)
   							{
   								Content contentChild = (Content)pureWrapperContents.get(0);
   	
   								contentChild.detach();
   								
   								// Only element children are adopted, and each one is cleaned in
   								// turn; the wrapper's text and other content is dropped.
   								if(contentChild instanceof Element)
   								{   
   									if (parent instanceof Document) ((Document)parent).addContent(contentChild); else ((Element)parent).addContent(contentChild);
   									removePureWrappers(_loadView, (Element)contentChild);
   								}
   							}
   						}
   						else
   						{
   							content.detach();
   							if (parent instanceof Document) ((Document)parent).addContent(content); else ((Element)parent).addContent(content);
   						}
   					}
   				}
   			} 
   			
   			// A wrapper's children were already cleaned while being adopted, so only a non-wrapper
   			// walks its own content here.
   			if(!bPureWrapper)
   			{
   				// now, go through my children and clean the wrappers if there are any.
   				List contents = _element.getContent();
   				
   				for(int nI=0;nI<contents.size();nI++)
   				{
   					Content contentChild = (Content)contents.get(nI);
   					
   					if(contentChild instanceof Element)
   					{
   						removePureWrappers(_loadView, (Element)contentChild);
   					}
   				}      			
   			}
   		}  		
   	}


   	// handling "other product" subcomponents for sub-loads
	public boolean isLoadOtherProduct()
	{
		return loadOtherProduct;
	}

	public void setLoadOtherProduct(boolean _loadOtherProduct)
	{
		loadOtherProduct = _loadOtherProduct;
	}
	
	/**
	 * When the load-other-product flag is set, increments the data service's other-collection
	 * counter and requires the root component to have sequence_primary options. An empty list
	 * throws, while a null list passes.
	 */
	public void CheckLoadOtherProductProcOpts(Element _root, ObviviaLoadView _loadView) throws ObviviaException
	{
		if (this.isLoadOtherProduct() == true)
		{
			// When loading another product, increment the other collection load counter
			// and make sure the root component supports the sequence_primary event.
			this.dataAPI.IncrementOtherCollectionLoadCounter();
			ObviviaComponent vc = (ObviviaComponent)_loadView.getEditView().findFromElement(_root);
			Vector procOpts = vc.getProcessingOptions("sequence_primary");
			if (procOpts != null)
					if (procOpts.size() <= 0)
							throw new ObviviaException("The load_other_product processing option was applied to a " + _root.getName() + " component, but there is no sequence_primary event support");
		}
	}
	
	/**
	 * Returns the number in pointee.obvivia.entityId, or null when the attribute is absent or
	 * empty; a non-numeric value throws NumberFormatException. resolvePointer tries this before
	 * its own search.
	 */
	public Double GetLoadOtherProductPointeeEntityId(ObviviaComponent _component, Element _element)
	{
		Double pointeeEntityId = null;
		String pointeeEntityIdString = _element.getAttributeValue("pointee.obvivia.entityId");

		if ( (pointeeEntityIdString != null) && (pointeeEntityIdString.length() > 0) )
			pointeeEntityId = new Double (pointeeEntityIdString);
		return pointeeEntityId;
	}    

	
	//
	// Whether the loaded document is complete; cleared when an element
	// is marked as incomplete.
	//
	public boolean isComplete() {
		return complete;
	}
	

	public void setComplete(boolean b) {
		complete = b;
	}

	//
	// generates a transaction id for the global change log
	// and sets it in the in-memory tree element
	//
	private void initGlobalChangeTransaction(Element _docRoot)
	{
		double transId = 0;
		SequenceIdGenerator idGen = new SequenceIdGenerator();
		// Draws the next value of the named database sequence over this controller's connection.
		// The root attribute is set only for a positive id, so a result of zero leaves it absent.
		transId = idGen.getSequenceId("seq_global_change_log_trans_id", this.connection);
		if(transId > 0)
		{
			_docRoot.setAttribute("obvivia.globalchangetransid", Double.toString(transId));
		}

	}
	
	// Child entities fetched for each matched parent.  Those entities that are not
	// re-matched during the course of this load are candidates for deletion.
	public Hashtable getParentChildrenMatchHash()
	{
		// Returns the table itself, so changes made by a caller are seen by this load.
		return this.parentChildrenMatchHash;
	}
	
	
   	//----------------------------------------------------------------//
 	// doesProcOptFire - return boolean value for one specific named processing option
	// there may be more than one
	//----------------------------------------------------------------//
	private boolean doesProcOptFire(ObviviaLoadView _loadView, ObviviaElement _obviviaElement, Element _element, String _optionName)
	{
		// Returns true as soon as one option with this name fires for the element. A null or empty
		// list, or no option firing, gives false.
		Vector optionsList = _loadView.getProcessingOptionsByName(_optionName, _obviviaElement);
		if (optionsList == null)
			return false;
		if (optionsList.size() < 1)
			return false;
		for(int nI=0;nI<optionsList.size();nI++)
		{
			ObviviaProcessingOption option = (ObviviaProcessingOption)optionsList.get(nI);
			ProcOptInterface procOpt = null;
			try
			{    
				// An option whose processor cannot be created is skipped, and the remaining
				// options are still tried.
				procOpt = this.manager.makeProccessingOption(option);
			}
			catch(Exception ex)
			{
			}
			
			if(procOpt != null)
				if (procOpt.DoesProcOptFire(this.dataAPI, option, _loadView, _element))
					return true;
		} 			
		return false;
	}


   	//----------------------------------------------------------------//
 	// DoesLoadOtherProductProcOptFire - return bool to say if the element should be processed for load
 	// check for load_other_product and load_other_collection_attr_restrict
	// and all other load_ processing options supported
	//----------------------------------------------------------------//
	public boolean DoesLoadOtherProductProcOptFire( ObviviaLoadView _loadView, ObviviaElement _obviviaElement, Element _element)
	{
		// check the load_other_product option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_product") == true)
			return true;
		
		// check the load_other_collection option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_collection") == true)
			return true;
			
		// check the load_other_product_attr_restrict option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_product_attr_restrict") == true)
			return true;
			
		// check the load_other_collection_attr_restrict option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_collection_attr_restrict") == true)
			return true;
			
		// check the load_other_product_attr_required option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_product_attr_required") == true)
			return true;
			
		// check the load_other_collection_attr_required option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_collection_attr_required") == true)
			return true;
			
		// check the load_other_product_status option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_product_status") == true)
			return true;
			
		// check the load_other_collection_status option
		if (this.doesProcOptFire(_loadView, _obviviaElement, _element, "load_other_collection_status") == true)
			return true;
		// The names are tried in turn, and the first that fires ends the search. Callers take true
		// to mean that the element's children are not processed.
		return false;
	}
	

	//----------------------------------------------------------------//
 	// WriteGlobalChangeLog - for each entity for which we changed the raw id
	// we had marked that event as such. So write a record into the global change log.
	//----------------------------------------------------------------//
	private void writeGlobalChangeLog() throws ObviviaException
	{
		// Collects the target entity ids already logged at this load's create date; new records
		// for those targets are not inserted.
		Vector inDBList = new Vector();
		Statement stmnt = null;
		ResultSet rs = null;
		
		try
		{
			// collect the targets already logged for this date; they are not added again
			String theDate = this.dataAPI.getCreateDate().toString();
			// The first 19 characters of the timestamp text are the date and time to the second,
			// which to_date parses with the matching mask.
			String sqlSelect = new String("SELECT target_entity_id " +
					" FROM global_change_log " +
					" WHERE global_change_date =  to_date('" +
					theDate.substring(0,19) +
					"','yyyy-mm-dd hh24:mi:ss')");

			stmnt = this.connection.createStatement();
			if(stmnt.execute(sqlSelect))  
			{
				rs = stmnt.getResultSet ();
				while(rs.next()) 
				{
					Double entityID = new Double(rs.getDouble(1));
					inDBList.add(entityID);
				}
				rs.close(); 
			}
			stmnt.close();
		}
		catch(Exception ex)
		{
			// A failed read is printed and ignored, leaving the list empty or partial, and the
			// inserts still run.
			System.out.println("Error in ObviviaLoadController.WriteGlobalChangeLog : " + ex.getMessage());
		}
		finally
		{
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(SQLException sqlEx)
			{
			}
			
			try
			{
				if(stmnt != null)
				{
					stmnt.close();
				}
			}
			catch(SQLException sqlEx)
			{
			}

		}
		
		
		// insert into global_change_log
		PreparedStatement pStmt = null;
		try
		{
			String sqlInsert = "INSERT INTO global_change_log  (target_entity_id, global_change_date, source_entity_id, source_username,  orig_raw_id, new_raw_id, change_applied, target_checkout_user, transaction_id,  source_action, change_username )  values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, 'l', ? )";
			// The insert is prepared once and executed for each record; source_action is always
			// the literal l.
			pStmt = this.dataAPI.getConnection().prepareCall(sqlInsert);
			if(pStmt != null)
			{
				Vector changeList = this.dataAPI.GetGlobalChangeList();
				for (int nI = 0; nI < changeList.size(); nI ++)
				{
					GlobalChangeRecord gcr = (GlobalChangeRecord)changeList.get(nI);
					boolean addIt = true;
					// Only rows that existed before this call are compared; records inserted in
					// this loop are not added to the list.
					for (int nJ = 0; nJ < inDBList.size(); nJ++)
					{
						Double testTargetID = (Double)inDBList.get(nJ);
						if (testTargetID.doubleValue() == gcr.getTargetEntityID().doubleValue() )
							addIt = false;
					}
					if (addIt)
					{
						pStmt.setDouble(1, gcr.getTargetEntityID());
						pStmt.setTimestamp(2, gcr.getCreateDate());
						pStmt.setDouble(3, gcr.getSourceEntityID());
						pStmt.setString(4, gcr.getSourceUserName());
						pStmt.setDouble(5, gcr.getOldRawID());		
						// The new raw id is read from the record's element as it stands after
						// persistence.
						pStmt.setDouble(6, DataUtilities.getRawId(gcr.getElement()));
						pStmt.setString(7, gcr.getChangeApplied());
						pStmt.setString(8, gcr.getCheckoutUser());
						pStmt.setDouble(9, gcr.getTransactionID());
						pStmt.setString(10, gcr.getChangeUserName());
						pStmt.execute();
					}
				}			
			}
		}
		catch(Exception sqlEx)
		{
			// Insert failures are printed, not thrown, and records after the failing one are not
			// written.
			System.out.println("Error while trying write to global_change_log table in ObviviaLoadController.WriteGlobalChangeLog : " + sqlEx.getMessage());
		}
		finally
		{
			if(pStmt != null)
			{
				try
				{
					
					pStmt.close();
					
				}
				catch(Exception ex)
				{
				}
			}
		}
	}
	
	/**
	 * Returns null until an excluded element has been captured.
	 */
	public Vector getExcludedElements()
	{
		return excludedElements;
	}
	
	/**
	 * Fires load_exclude for each direct child, then reads the child's obvivia.excluded mark. Only
	 * children marked excluded are searched further; children without the mark are not descended
	 * into.
	 */
	private void collectExcludedElements(Element _element, ObviviaLoadView _loadView) throws ObviviaException
	{ 
		java.util.List list = _element.getChildren();
		
		for(int nI=0;nI<list.size();nI++)
		{
			Element childElement = (Element)list.get(nI);
		
			this.manager.fireElementEvent("load_exclude", _loadView, childElement);
			
			boolean bProcessChildren = true;
			
			// now capture the excluded element
			String isExcluded = childElement.getAttributeValue("obvivia.excluded");
			
			if( (isExcluded != null) && (isExcluded.equalsIgnoreCase("yes")) )
			{
				// The index is stepped back so the same position is read again, which assumes the
				// excluded child is no longer at that position.
				nI--;
				
				// now capture
				if(loadOtherProduct)
				{
					// Capture happens only when loading another product and the current parent is
					// primary; a captured child is not searched further.
					if(DataUtilities.isPrimary(_element))
					{
						if(this.excludedElements==null)
						{
							this.excludedElements = new Vector();
						}
						
						this.excludedElements.add(childElement);
						
						// don't process children of the parent 
						bProcessChildren = false;						
					}
				}
				
				if(bProcessChildren)
				{
					// recurse down through children
					collectExcludedElements(childElement, _loadView);	
				}
			}
		}	
	}
}
