package com.obvivia.processing;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.database.DataService;
import com.obvivia.design.PointerRelinkInfo;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaClonePointer;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaRawMaterial;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaUserCancelException;
import com.obvivia.processing.options.sort_component_alphabetical;
import com.obvivia.processing.processor.DeleteProcessor;
import com.obvivia.processing.processor.MatchProcessor;
import com.obvivia.processing.processor.PersistProcessor;
import com.obvivia.utilities.ElapsedTimer;
import com.obvivia.utilities.utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The brains behind the cloning system.
 */
public class ObviviaCloneController extends ObviviaBaseController {
    private MatchProcessor matchProcessor = null;
    private ObviviaEntityFactory entityFactory = null;
    private ObviviaDesignFactory designFactory = null;
    private DeleteProcessor deleteProcessor = null;
    /**
     * ObviviaClonePointer entries are added during conformance and consumed by resolvePointers.
     */
    private Vector /* of ObviviaClonePointer */ clonePointers = new Vector();
    private PersistProcessor persistProcessor = null;
    private Double cloneId;
    private int conformedCount;
    private int persistedCount;
    private int totalEntities;
    private int progress;
    private boolean relinkOn;
    private boolean relinked; // true when relinkPointers moved every outside pointer

    /**
     * Maps source entity ids to the target entities cloned from them. It is filled only while
     * relinking is on.
     */
    private Hashtable relinkMap = null;
    /**
     * Starts true on each public clone call and is cleared by any failed validation.
     */
    private boolean complete; // complete means all required fields are filled in
    private boolean doValidation; // validate fields against editview
    private boolean doVariant = false; // insert a new variant entry for source and target

    private boolean ignoreDescendants = false;

    public ObviviaCloneController(DataService _dataAPI, Connection _connection) throws ObviviaException {
        if (_dataAPI == null || _connection == null) {
            throw new ObviviaException("Data service or datbase connection was null");
        } else {
            initialize(_dataAPI, _connection);
        }

        matchProcessor = new MatchProcessor(dataAPI, connection);

        /* Instantiate the Entity Factory */
        entityFactory = new ObviviaEntityFactory(connection);
        if (entityFactory == null) {
            throw new ObviviaException("Could not create ObviviaEntityFactrory object");
        }

        /* Instantiate the Design Factory */
        designFactory = new ObviviaDesignFactory(connection, dataAPI);
        if (designFactory == null) {
            throw new ObviviaException("Could not create ObviviaDesignFactory object");
        }

        relinkMap = new Hashtable();
    }

    /*
        Public single entry method to clone content from one entity down to a target entity
    */
    public double CloneOverwrite(Double _cloneId, Double _sourceEntityId, Double _targetEntityId, String _user) throws ObviviaException {
        // start with the assumption that all required fields have values
        setComplete(true);

        progress = 0;

        /*	Initialize members	*/
        setCloneId(_cloneId);
        setCurrentUser(_user);
        dataAPI.setUserName(_user);

        /* Instantiate the Source Entity returning entity with identity ID = _sourceEntityId */
        ObviviaEntity sourceEntity = entityFactory.getEntityFromId(_sourceEntityId);
        if (sourceEntity == null) {
            throw new ObviviaException("Could not create Source Entity object");
        }

        /* Instantiate the Target Entity returning entity with identity ID = _targetEntityId */
        ObviviaEntity targetEntity = entityFactory.getEntityFromId(_targetEntityId);
        if (targetEntity == null) {
            throw new ObviviaException("Could not create Target Entity object");
        }

        // The target must pass the checkout check before anything is conformed.
        this.verifyCheckOutStatus(targetEntity);

        // Retrieve the EditView of the Source. This should be the product that the root entity belongs to.
        dataAPI.writeStatusMessageToDB(_cloneId, "Getting source edit view", 2);
        // Populate the design factory to include the rules.
        if (sourceEntity.getProductId().doubleValue() == targetEntity.getProductId().doubleValue()) {
            designFactory.setIncludeRules(true);
        }

        /* Instantiate the Source EditView returning edit view with identity ID = sourceRoot.getProductId()*/
        ObviviaEditView sourceEditView = dataAPI.getEditView(sourceEntity.getProductId());
        if (sourceEditView == null) {
            throw new ObviviaException("Could not retrieve edit view for Source Entity ID " + _sourceEntityId);
        }
        /* Instantiate the Target EditView returning edit view with identity ID = targetRoot.getProductId()*/
        ObviviaEditView targetEditView = null;
        // Check if the Product IDs match. If so, use the same edit view
        if (sourceEntity.getProductId().doubleValue() == targetEntity.getProductId().doubleValue()) {
            targetEditView = sourceEditView;
        } else {
            // Otherwise, retrieve the EditView for the Product being cloned to.
            designFactory.setIncludeRules(true);	// Set Include Rules on
            targetEditView = dataAPI
                    .getEditView(targetEntity.getProductId());
        }
        if (targetEditView == null) {
            throw new ObviviaException("Could not retrieve edit view for Target Entity ID " + _targetEntityId);
        }
        /* Instantiate the DeleteProcessor */

        try {
            deleteProcessor = new DeleteProcessor(targetEditView, connection, dataAPI);
        } catch (Exception ex) {
            throw new ObviviaException("Could not create DeleteProcessor " + ex.getMessage());
        }
        /*	Instantiate the PersistProcessor	*/

        try {
            persistProcessor = new PersistProcessor(connection);
        } catch (Exception ex) {
            throw new ObviviaException("Could not create PersistProcessor " + ex.getMessage());
        }
        // Determine how many entities will be conformed and persisted here.
        if (sourceEntity.getPrimaryEntityId().doubleValue() == sourceEntity.getId().doubleValue()) {
            totalEntities = entityFactory.countAllChildrenOfPrimary(sourceEntity.getId());
        } else {
            totalEntities = entityFactory.countAllChildren(sourceEntity.getId());
        }
        conformedCount = 0;
        persistedCount = 0;

        // Check For cancel
        if (dataAPI.checkForCancel(cloneId)) {
            dataAPI.writeStatusMessageToDB(cloneId, getServerCancelError(), 0);
            throw new ObviviaUserCancelException(getCancelError());
        }


        // Conformance phase
        conformPhase(sourceEditView, targetEditView, sourceEntity, targetEntity);

        // Check For cancel
        if (dataAPI.checkForCancel(cloneId)) {
            dataAPI.writeStatusMessageToDB(cloneId, getServerCancelError(), 0);
            throw new ObviviaUserCancelException(getCancelError());
        }

        // Persistance phase
        persistPhase(targetEditView, targetEntity);

        // Check For cancel
        if (dataAPI.checkForCancel(cloneId)) {
            dataAPI.writeStatusMessageToDB(cloneId, getServerCancelError(), 0);
            throw new ObviviaUserCancelException(getCancelError());
        }

        progress = 92;
        dataAPI.writeStatusMessageToDB(cloneId, "ReSorting added components and siblings", progress);
        // Re-sorting runs after persistence and before pointer resolution, so pointers are stored
        // against entities already in their final order.
        sort_component_alphabetical.ResortAlphabetically(getSortedMapResortEntities(), connection);

        // Pointer resolution phase
        resolvePointers();

        // Check For cancel		
        if (dataAPI.checkForCancel(cloneId)) {
            dataAPI.writeStatusMessageToDB(cloneId, getServerCancelError(), 0);
            throw new ObviviaUserCancelException(getCancelError());
        }

        // Trigger cloned event handler to perform post-clone processing		
        manager.firePostCloneEvent("clone_post", sourceEditView, targetEditView, sourceEntity, targetEntity);

        dataAPI.DoCloneVersioning(_sourceEntityId, _targetEntityId);

        // Process if Linking of pointers requested
        if (isRelinkOn() && relinked && (deleteProcessor != null)) {
            // With relinking on, the source is marked for delete only after outside pointers have
            // been moved to the clone.
            deleteProcessor.markEntityAndDescendantsForDelete(_sourceEntityId);
        }
        // process variants
        if (doVariant) {
            // A variant is recorded only when the target has a positive id.
            if (targetEntity.getId() > 0) {
                dataAPI.InsertVariant(_sourceEntityId, targetEntity.getId(), "m", _user);
            }
        }
        return targetEntity.getId();
    }

    /*
        Private method for comparing two entities Raw Types
    */

    private boolean checkRawTypeMatch(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView,
            ObviviaEntity _sourceEntity, ObviviaEntity _targetEntity) {
        boolean matches = false;

        // make sure nothing is null
        if ((_sourceEditView == null) || (_targetEditView == null) || (_sourceEntity == null) || (_targetEntity == null)) {
            return matches;
        } else {

            // get the components
            ObviviaComponent sourceComponent = _sourceEditView.getMappedItem(_sourceEntity.getRuleRelationId());
            ObviviaComponent targetComponent = _targetEditView.getMappedItem(_targetEntity.getRuleRelationId());

            // compare the raw type ids
            if ((sourceComponent != null) && (targetComponent != null)) {
                if (sourceComponent.getRawTypeId().doubleValue() == targetComponent.getRawTypeId().doubleValue()) {
                    matches = true;
                }
            }
        }
        return matches;
    }

    /*
        Private method for comparing and merging the attributes in the entity passed in to the target entity
    */
    private boolean syncAttributes(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _sourceEntity, ObviviaEntity _targetEntity, boolean _isNew) throws ObviviaException {
        boolean anychanges = false;

        // setup hitTable to track changes
        Hashtable hashAttributesToDelete = new Hashtable();

        // add all target attributes to the hash so if we don't match an attribute for the source it will be deleted
        if (_isNew == false) {
            if (!_targetEntity.getAttributes().isEmpty()) {
                Enumeration enumeration = _targetEntity.getAttributes().elements();
                while (enumeration.hasMoreElements()) {
                    ObviviaEntityAttribute attr = (ObviviaEntityAttribute) enumeration.nextElement();
                    // Only attributes with a positive link id are tracked for removal. Any others
                    // on the target survive the sync untouched.
                    if (attr.getAttributeLinkId() > 0) {
                        hashAttributesToDelete.put(attr.getAttributeLinkId(), attr);
                    }
                }
            }
        }
        // get a component, and if it matches work through attributes
        ObviviaComponent targetComponent = _targetEditView.getMappedItem(_targetEntity.getRuleRelationId());
        // If the target entity's rule relation is not mapped, no source attributes are copied, but
        // every tracked target attribute is still marked for delete.
        if ((targetComponent != null) && (!_sourceEntity.getAttributes().isEmpty())) {
            Enumeration enumeration = _sourceEntity.getAttributes().elements();
            while (enumeration.hasMoreElements()) {
                ObviviaEntityAttribute sourceAttribute = (ObviviaEntityAttribute) enumeration.nextElement();
                if (sourceAttribute != null) {
                    // Only attributes the target component defines are copied. Source attributes
                    // unknown to the target are dropped silently.
                    ObviviaAttribute vAttr = targetComponent.getAttribute(sourceAttribute.getAttributeLinkId());
                    if (vAttr != null) {
                        // see if the attribute already exists
                        ObviviaEntityAttribute targetAttribute = (ObviviaEntityAttribute) _targetEntity.getAttributes().get(sourceAttribute.getAttributeLinkId());
                        if (targetAttribute != null) {
                            // On a new entity, an attribute copied by the entity copy constructor
                            // is re-flagged as added so that PersistAttributes writes it.
                            if (_isNew == true) {
                                targetAttribute.setStatus(ObviviaEntityAttribute.STATUSADDED);
                                anychanges = true;
                            } else {
                                // compare to see if values don't match
                                if (targetAttribute.getValue().compareTo(sourceAttribute.getValue()) != 0) {
                                    targetAttribute.setValue(sourceAttribute.getValue());
                                    targetAttribute.setStatus(ObviviaEntityAttribute.STATUSCHANGED);
                                    anychanges = true;
                                }
                            } // F Is new
							/* AND remove the target attribute from the hitTable so we don't delete it */
                            hashAttributesToDelete.remove(sourceAttribute.getAttributeLinkId());
                        } else {
                            // Add a new attribute
                            ObviviaEntityAttribute newAttr = new ObviviaEntityAttribute(sourceAttribute);
                            newAttr.setStatus(ObviviaEntityAttribute.STATUSADDED);
                            _targetEntity.addAttribute(newAttr);
                            anychanges = true;
                        }
                    }
                }
            } // E - While
        } // F rules exist for target entities component
		// if there are any attributes left in the hitTable then they no longer get to live
        Enumeration enumeration = hashAttributesToDelete.elements();
        while (enumeration.hasMoreElements()) {
            ObviviaEntityAttribute attr = (ObviviaEntityAttribute) enumeration.nextElement();
            if (attr != null) {
                ObviviaEntityAttribute removedAttr = (ObviviaEntityAttribute) _targetEntity.getAttributes().get(attr.getAttributeLinkId());
                if (removedAttr != null) {
                    removedAttr.setStatus(ObviviaEntityAttribute.STATUSDELETE);
                }
                // Any attribute left in the hash counts as a change, even when it is no longer
                // present on the entity.
                anychanges = true;
            }
        }

        return anychanges;
    }

    /*
        private method to compare a source entity component to all the elements in a target elements
        vector returning the component match if it exists or null otherwise
    */
    private ObviviaComponent findMatchingChild(Vector _targetChildComponentList, Double _sourceRuleId) {
        ObviviaComponent targetComp = null;

        if ((_targetChildComponentList != null) && (_sourceRuleId != null)) {
            // Iterate the list of target children components
            Enumeration targetEnum = _targetChildComponentList.elements();
            if ((targetEnum != null) && (!_targetChildComponentList.isEmpty())) {
                while (targetEnum.hasMoreElements()) {
                    ObviviaComponent targetChildComponent = (ObviviaComponent) targetEnum.nextElement();
                    if ((targetChildComponent != null) && (targetChildComponent.getRuleId().doubleValue() == _sourceRuleId.doubleValue())) {
                        targetComp = targetChildComponent;
                        break;
                    }
                } // E - target enumeration
            } // F - common target loop check		
        }
        return targetComp;
    }

    /*
        method to resolve pointer references to the entity they point at.
        Replaces all pointers in children list with the entities they point to.
    */
    private void resolveChildPointees(ObviviaEditView _targetEditView, ObviviaEntity _sourceParentEntity) {
        // For each child of the source entity
        Vector originalChildList = _sourceParentEntity.getChildren();
        Vector newChildList = new Vector(originalChildList.size());
        for (int nI = 0; nI < originalChildList.size(); nI++) {
            ObviviaEntity testChild = (ObviviaEntity) originalChildList.get(nI);

            // If it's a pointer
            if ((testChild.getChildren() != null) && (testChild.getChildren().size() > 0)) {
                // Add the pointee instead of the pointer
                ObviviaEntity pointeeEntity = (ObviviaEntity) testChild.getChildren().get(0);
                newChildList.add(pointeeEntity);

            } else {
                newChildList.add(testChild);
            }
        }
        _sourceParentEntity.setChildren(newChildList);
    }

    /*
        Private method for getting and assigning a new sequence number to be added at the end of the existing sequence for _targetEntity
    */
    private void assignSequenceNumber(Hashtable _mapTargetSequences, ObviviaEntity _targetEntity, ObviviaComponent _targetComponent) {
        if ((_targetEntity != null) && (_mapTargetSequences != null) && (_targetComponent != null)) {
            Integer navOrder = new Integer(_targetComponent.getNavOrder());
            // Counters are kept per nav order of the target component. For example, two children
            // in nav order 2 get sequences 1 and 2, and a following child in nav order 3 starts
            // again at 1.
            Integer previousSequence = (Integer) _mapTargetSequences.get(navOrder);
            int newSequence = 1;
            if (previousSequence != null) {
                newSequence = previousSequence.intValue() + 1;
            }
            _targetEntity.setEntitySequenceNumber(new Double(newSequence));
            Integer sequence = new Integer(newSequence);
            _mapTargetSequences.put(navOrder, sequence);
        }
    }

    /*
    all other entities that point to the original entity via a conref attribute
    are updated to point to the new entity id
     */
    private void updateConrefTargets(ObviviaEntity _originalEntity, ObviviaEntity _newEntity) throws ObviviaException {
        ObviviaComponent vc = _originalEntity.getComponent();
        if (vc != null) {
            ObviviaAttribute attr = vc.getAttributeByName("conref");
            if (attr != null) {
                // get array of entities that currently have a target ID that matches _originalEntity.getId
                Vector conrefIDs = dataAPI.GetConrefEntityIDsFromTargetEntityID(_originalEntity.getId());
                if (conrefIDs != null) {
                    if (conrefIDs.size() > 0) {
                        // change the conref targetID in the conref table to match _newEntity.getId
                        dataAPI.UpdateConrefTargets(_originalEntity.getId(), _newEntity.getId());
                        for (int nI = 0; nI < conrefIDs.size(); nI++) {
                            Double conrefSourceEntityID = (Double) conrefIDs.get(nI);
                            // for each entity, update the conref attribute value
                            // have to calculate the conref value
                            String conref = new String();
                            // does new entity have a parent
                            if ((_newEntity.getParentEntityId() != null) && (_newEntity.getParentEntityId() != 0)) {
                                // cref =[primary client key].xml#[primary client key]/[local client key]
                                ObviviaEntity primary = entityFactory.getEntityFromId(_newEntity.getPrimaryEntityId());
                                if (primary != null) {
                                    conref = primary.getClientKey() + ".xml#" + primary.getClientKey() + "/" + _newEntity.getClientKey();
                                }
                            } else {
                                // cref =[client key].xml#[client key]
                                conref = _newEntity.getClientKey() + ".xml#" + _newEntity.getClientKey();
                            }
                            // update the specific entity attribute
                            if (conref.length() > 0) {
                                persistProcessor.updateAttribute(conrefSourceEntityID, "conref", conref, dataAPI.getCreateDate());
                            }
                        }
                    }
                }
            }
        }
    }

    /*
    method to build the list of children in the source entity.
    method to assign each source and target entities parents for bi-direction linking
    other methods for counting the descendants and querying counts to use as a progress bar
    method to deal with sorting and missing and non match entries.
    */
    private void conformChildren(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _sourceParentEntity, ObviviaEntity _targetParentEntity, boolean _isAdd) throws ObviviaException {
        // Conref retargeting runs before the ignoreDescendants check, so the parent being
        // conformed is retargeted even when its children are skipped.
        if (relinkOn) {
            updateConrefTargets(_sourceParentEntity, _targetParentEntity);
        }
        // With ignoreDescendants set, no children are loaded or conformed. Existing target
        // children are therefore neither matched nor marked for delete.
        if (ignoreDescendants) {
            return;
        }
        // Load the source entity children
        try {
            _sourceParentEntity.setChildren(entityFactory.getEntityChildrenSorted(_sourceParentEntity.getId(), _sourceParentEntity.getProductId()));
            // Replace all pointers in children with pointees.
            if (_sourceParentEntity.getChildren() != null) {
                if (_sourceParentEntity.getChildren().size() > 0) {
                    Vector victor = _sourceParentEntity.getChildren();
                    // Nulls are skipped when firing events, but the list is still handed to
                    // resolveChildPointees, which calls getChildren on each entry.
                    for (int nI = 0; nI < victor.size(); nI++) {
                        ObviviaEntity child = (ObviviaEntity) victor.get(nI);
                        if (child != null) {
                            manager.fireCloneEntityEvent("clone_src_retrieved", _sourceEditView, _targetEditView, child);
                        }
                    }
                    // Events fire for the children as loaded, pointers included, before the
                    // pointers are swapped for their pointees.
                    resolveChildPointees(_targetEditView, _sourceParentEntity);
                }
            }

            // Load the target entity children unless adding
            if (!_isAdd) {
                // Target children are loaded only when merging into an existing entity. In add
                // mode the target's children are those attached by conformChildEntity.
                _targetParentEntity.setChildren(entityFactory.getEntityChildrenSorted(_targetParentEntity.getId(), _targetParentEntity.getProductId()));
            }
        } catch (Exception ex) {
            throw new ObviviaException(ex.getMessage());
        }

        if (_sourceParentEntity.getChildren() != null) {
            Vector victor = _sourceParentEntity.getChildren();
            for (int nI = 0; nI < victor.size(); nI++) {
                ObviviaEntity child = (ObviviaEntity) victor.get(nI);
                if (child != null) {
                    child.setParentObviviaEntity(_sourceParentEntity);
                }
            }
        }
        if (_targetParentEntity.getChildren() != null) {
            Vector victor = _targetParentEntity.getChildren();
            for (int nI = 0; nI < victor.size(); nI++) {
                ObviviaEntity child = (ObviviaEntity) victor.get(nI);
                if (child != null) {
                    // Set the target parent designation
                    child.setParentObviviaEntity(_targetParentEntity);

                    // Assume initially that the entity is to be deleted
                    child.setStatus(ObviviaEntity.STATUSDELETE);

                    // Find the ChildComponent for current target parent component
                    // using the ruleRelationId that is already set.
                    ObviviaComponent targetComponent = _targetEditView.getMappedItem(child.getRuleRelationId());
                    // The component is attached now because persistence reads it. One example is
                    // the alias name used in the save error message.
                    child.setComponent(targetComponent);
                }
            }
        }

        // Get the Child Components of each entity in the targetParentEntity's virtual tree parentComponent

        ObviviaComponent targetParentComponent = _targetEditView.getMappedItem(_targetParentEntity.getRuleRelationId());

        if (targetParentComponent != null) {
            Vector targetChildComponentList = _targetEditView.getChildComponents(targetParentComponent);

            if ((targetChildComponentList != null) && (!targetChildComponentList.isEmpty())) {

                // The map is new for each parent, so sequence numbers restart for every sibling
                // group.
                Hashtable mapTargetSequences = new Hashtable();
                Vector victor = _sourceParentEntity.getChildren();
                for (int nI = 0; nI < victor.size(); nI++) {
                    conformedCount++;
                    // Cancel is checked and status is written only on every 25th entity, so a
                    // cancel request can take up to 25 entities to be noticed here.
                    if ((conformedCount % 25) == 0) {
                        // Check For cancel		
                        if (dataAPI.checkForCancel(cloneId)) {
                            dataAPI.writeStatusMessageToDB(cloneId, getServerCancelError(), 0);
                            throw new ObviviaUserCancelException(getCancelError());
                        }
                        // 5 - 40%
                        int tempPercent = 5 + ((35 * conformedCount) / totalEntities);
                        if (tempPercent > progress) {
                            if (tempPercent > 40) {
                                tempPercent = 40;
                            }
                            progress = tempPercent;
                        }
                        dataAPI.writeStatusMessageToDB(cloneId, "Conforming entity : " + conformedCount + " of " + totalEntities, progress);
                    }
                    ObviviaEntity sourceChildEntity = (ObviviaEntity) victor.get(nI);

                    if (sourceChildEntity != null) {
                        // Retrieve the component for the sourceChildEntity
						// and match it (or attempt to anyway!) to a mappedItem
						// on the target edit view

                        ObviviaComponent sourceChildComponent = _sourceEditView
                                .getMappedItem(sourceChildEntity.getRuleRelationId());

                        // Can't find the rule on the edit view, so try to get it
                        // directly from the rule relation.
                        if (sourceChildComponent == null) {
                            sourceChildComponent = designFactory.getComponentFromRuleRelation(sourceChildEntity.getRuleRelationId());
                        }
                        if (sourceChildComponent != null) {
                            // Try and find the target component

                            ObviviaComponent targetComponent = null;

                            targetComponent = this.findMatchingChild(targetChildComponentList, sourceChildComponent.getRuleId());

                            // If we could not find it, see if we can get a cross-match from the Transform table
                            if (targetComponent == null) {
                                // When the rule ids differ, the cross-product transform table
                                // supplies the target rule relation. That relation must still be
                                // mapped in the target edit view.
                                Double targetRuleRelation = getTargetFromTransform(_sourceEditView.getId(), _targetEditView.getId(), sourceChildComponent.getRuleRelationId());
                                if (targetRuleRelation != null) {
                                    targetComponent = _targetEditView.getMappedItem(targetRuleRelation);
                                }
                            }

                            // Reject if no match to the target component has been found
                            if (targetComponent == null) {
                                // Trigger post clone reject event		

                                manager.fireCloneEntityEvent("clone_child_reject", _sourceEditView, _targetEditView, sourceChildEntity);
                            } else {
                                /*	Trigger cloned entity processor events for ACCEPT */

                                try {
                                    manager.fireCloneEntityEvent("clone_child_accept", _sourceEditView, _targetEditView, sourceChildEntity);
                                } catch (Exception ex) {
                                    throw new ObviviaException("Failed while attempting to fire event clone_child_accept "
                                            + ex.getMessage());
                                }
                                // A clone_child_accept handler can set the source child to
                                // STATUSDELETE. That child is then neither matched nor added, and
                                // its subtree is skipped.
                                if (sourceChildEntity.getStatus() != ObviviaEntity.STATUSDELETE) {
                                    // Match the sourceChildEntity with the targetParentEntity children.

                                    ObviviaEntity targetChildEntity = null;

                                    // In add mode the target parent is new and has no loaded
                                    // children, so matching is skipped and every accepted child is
                                    // created fresh.
                                    if (!_isAdd) {
                                        targetChildEntity = matchProcessor.matchEntityToTarget(sourceChildEntity,
                                                _targetParentEntity.getChildren(), targetComponent);

                                    }

                                    // Switch between ADD and EDIT modes based upon the MATCH
                                    if (targetChildEntity != null) {
                                        /* Copy the values from sourceChildEntity to targetChildEntity */
                                        conformEntity(_sourceEditView, _targetEditView, sourceChildEntity, targetChildEntity);

                                        // The old sequence is captured before renumbering, so a
                                        // change caused only by renumbering can be told apart from
                                        // a content change.
                                        double oldSequence = targetChildEntity.getEntitySequenceNumber();

                                        // The sequence is rebuilt from the order of the source
                                        // children, one counter per nav order. A matched target
                                        // child therefore takes its source sibling's position, not
                                        // its old one.
                                        this.assignSequenceNumber(mapTargetSequences, targetChildEntity, targetComponent);

                                        double newSequence = targetChildEntity.getEntitySequenceNumber();

                                        // If no changes have been detected but the sequence number has changed
				// then set adjusted flag to show sequence number was the only thing changed
                                        if (oldSequence != newSequence
                                                && targetChildEntity.getStatus() == ObviviaEntity.STATUSUNCHANGED) {
                                            targetChildEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
                                        }

                                        /* Trigger cloned entity processor events for component */
                                        manager.fireCloneEntityEvent("clone_component", _targetEditView, targetChildEntity);


                                        // Add this mapping to relinkMap
                                        if (isRelinkOn()) {
                                            // Mappings are recorded only when relinking is on.
                                            // relinkPointers later looks up the clone of each
                                            // pointee here.
                                            relinkMap.put(sourceChildEntity.getId(), targetChildEntity);
                                        }

                                        // Merge Children of captured entities
                                        conformChildren(_sourceEditView, _targetEditView, sourceChildEntity, targetChildEntity, false);
                                    } else {
                                        // targetChildEntity == null;
                                        ObviviaEntity newTargetEntity = this.conformChildEntity(_sourceEditView, _targetEditView, sourceChildEntity, targetComponent, _targetParentEntity);
                                        this.assignSequenceNumber(mapTargetSequences, newTargetEntity, targetComponent);

                                        /* Trigger cloned entity processor events for component */
                                        manager.fireCloneEntityEvent("clone_component", _targetEditView,
                                                newTargetEntity);

                                        if (isRelinkOn()) {
                                            relinkMap.put(sourceChildEntity.getId(), newTargetEntity);
                                        }

                                        // Merge Children of captured entities
                                        conformChildren(_sourceEditView, _targetEditView, sourceChildEntity, newTargetEntity, true);
                                    } // F targetChildEntity == null
                                } // F sourcechildentity status is delete
                            } // F targetComponent was null
                        } // F sourceChildComponent was not null

                        // Release the source children
                        sourceChildEntity.setChildren(null);
                    } // F sourceChildEntity is not null

                } // E - getChildren
            } // F - targetChildComponentList is not empty
        } // F - targetParentComponent was not null
    }

    /*
        Private method for creating and duplicating raw text materials and mm into a new object to be overwitten for a normal clone
        not required for copy one version of a piece of content to another version of the same content.
    */
    private void prepareRawMaterial(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView,
            ObviviaEntity _sourceEntity, ObviviaComponent _targetComponent, ObviviaEntity _targetEntity) throws ObviviaException {

        // The client key is rebuilt from the new entity id, so the duplicate does not share the
        // source key.
        _targetEntity.setClientKey("v" + utilities.toIntegerString(_targetEntity.getId()));

        // Raw classes other than 4 and 5 get no new raw material.
        switch (_targetComponent.getRawClass()) {
            // 4 is text
            case ObviviaRawClass.TEXT: {
                String originalText = entityFactory.getTextData(_targetEntity);
                String revisedText = "";
                if ((originalText != null) && (originalText.length() > 0)) {
                    revisedText = originalText;
                }
                // The duplicate's text is the original text followed by a marker with the current
                // user in upper case.
                revisedText += "_DUPLICATE_" + getCurrentUser().toUpperCase();
                ObviviaRawMaterial rawMat = new ObviviaRawMaterial();

                rawMat.setRawText(revisedText, false);
                rawMat.setRawTypeId(_targetComponent.getRawTypeId());
                rawMat.setRawClass(ObviviaRawClass.TEXT);
                // The new raw id is set only if creation succeeds. Otherwise the target keeps the
                // source raw id from the copy.
                if (rawMat.getNewRawTextId(dataAPI.getConnection())) {
                    _targetEntity.setRawID(new Double(rawMat.getRawId()));
                }
                break;
            }
            // 5 is multimedia
            case ObviviaRawClass.MULTIMEDIA: {
                String originalText = entityFactory.getTextData(_sourceEntity);
                entityFactory.populateMMInfo(_sourceEntity);
                String originalMMDesc = _sourceEntity.getMmDescription();
                String revisedMMDesc = "";
                if ((originalMMDesc != null) && (originalMMDesc.length() > 0)) {
                    revisedMMDesc = originalMMDesc;
                }
                revisedMMDesc += "_DUPLICATE_" + getCurrentUser().toUpperCase();
                ObviviaRawMaterial rawMat = new ObviviaRawMaterial();

                rawMat.setRawText(originalText, false);
                rawMat.setRawTypeId(_targetComponent.getRawTypeId());
                rawMat.setRawClass(ObviviaRawClass.MULTIMEDIA);
                rawMat.setMmDescription(revisedMMDesc);
                rawMat.setMmExtension(_sourceEntity.getMmExtension());
                rawMat.setMmExternalFileName(_sourceEntity.getMmFilename());
                rawMat.setMmBytes(entityFactory.getMultimediaData(_sourceEntity));
                if (rawMat.getNewRawMMId(connection)) {
                    _targetEntity.setRawID(new Double(rawMat.getRawId()));
                }
                break;
            }
        } // E - SWITCH		
    }

    /*
        private method to create a copy of the primary method on the target
        match the Child components, create the parent pointer list, sort the siblings
    */
    private ObviviaEntity conformPrimaryEntity(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView,
            ObviviaEntity _sourceEntity, ObviviaComponent _targetComponent, Double _primarySequenceNumber, String _alphaTag) throws ObviviaException {

        if ((_sourceEditView == null) || (_targetEditView == null) || (_sourceEntity == null)
                || (_targetComponent == null) || (_primarySequenceNumber == null) || (_alphaTag == null)) {
            return null;
        }
        // Make the new ObviviaEntity based on the _sourceEntity and reset the
        // identity, parent, and product IDs.
        ObviviaEntity targetEntity = new ObviviaEntity(_sourceEntity);

        targetEntity.setChildren(null);
        targetEntity.setComponent(_targetComponent);
        targetEntity.setId(null);
        targetEntity.setParentEntityId(new Double(0));
        targetEntity.setProductId(_targetEditView.getId());
        targetEntity.setRuleRelationId(_targetComponent.getRuleRelationId());
        targetEntity.setRawClass(_targetComponent.getRawClass());

        // Copy the new EntityAttributes from _sourceEntity
        this.syncAttributes(_sourceEditView, _targetEditView, _sourceEntity, targetEntity, true);

        // Set the status flag to STATUSADDED so it can be marked
        // as added
        targetEntity.setStatus(ObviviaEntity.STATUSADDED);

        // Add the Entity to Persistence. If ID == null make a new Entity ID
        if ((targetEntity.getId() == null) || (targetEntity.getId().doubleValue() == 0)) {
            // Ids are assigned during conformance, so children can record this entity's id as
            // their parent before anything is saved.
            targetEntity.setId(dataAPI.getNewEntityId(connection));
        }

        // Set the PrimaryEntityId AFTER the Entity ID has been assigned.
        targetEntity.setPrimaryEntityId(targetEntity.getId());

        // The conformed entity raw type must be new so the origin of the source
        // raw ID can be tracked.
        // Only do this if the source is a primary and the clone is on the same product !
        if ((_sourceEntity.getPrimaryEntityId().doubleValue() == _sourceEntity.getId().doubleValue())
                && (_targetEditView.getId().doubleValue() == _sourceEditView.getId().doubleValue())) {
            this.prepareRawMaterial(_sourceEditView, _targetEditView, _sourceEntity, _targetComponent, targetEntity);
        }
        // Store the entity if it is a target component that anticipates a pointer.
        // This will be used in the method
        // .resolvePointers()
        // to actually get the pointer.
        ObviviaComponent targetComponent = _targetEditView.getMappedItem(targetEntity.getRuleRelationId());
        ObviviaComponent sourceComponent = _sourceEditView.getMappedItem(_sourceEntity.getRuleRelationId());

        if (targetComponent != null) {
            // The same pointer handling as in conformEntity. The raw id is zeroed now and the
            // pointer is stored once the entity exists in the database.
            if ((targetComponent.getRawClass() == ObviviaRawClass.POINTER) && (sourceComponent != null)) {
                targetEntity.setRawID(new Double(0));
                clonePointers.add(new ObviviaClonePointer(_sourceEntity, sourceComponent, targetEntity, targetComponent));
            }
        }

        // Return the new primary entity.
        return targetEntity;
    }

    /*
        private method to create a copy of a child method on the target parent entity and add it to the list
    */
    private ObviviaEntity conformChildEntity(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _sourceEntity, ObviviaComponent _targetComponent, ObviviaEntity _targetParentEntity)
                throws ObviviaException {

        if ((_sourceEditView == null) || (_targetEditView == null) || (_sourceEntity == null)
                || (_targetComponent == null) || (_targetParentEntity == null)) {
            return null;
        }
        // Make the new ObviviaEntity based on the _sourceEntity and reset the
        // identity, parent, primary, and product IDs.
        ObviviaEntity targetEntity = new ObviviaEntity(_sourceEntity);

        targetEntity.setChildren(null);
        targetEntity.setComponent(_targetComponent);
        targetEntity.setId(null);
        targetEntity.setParentEntityId(_targetParentEntity.getId());
        targetEntity.setParentObviviaEntity(_targetParentEntity);
        targetEntity.setPrimaryEntityId(_targetParentEntity.getPrimaryEntityId());
        targetEntity.setProductId(_targetParentEntity.getProductId());
        targetEntity.setRuleRelationId(_targetComponent.getRuleRelationId());
        targetEntity.setRawClass(_targetComponent.getRawClass());
        targetEntity.setUserName(_sourceEntity.getUserName());
        // The attribute copy is cleared so that syncAttributes adds every attribute through the
        // new-attribute branch with STATUSADDED.
        targetEntity.getAttributes().clear();

        // Copy the new EntityAttributes from _sourceEntity
        this.syncAttributes(_sourceEditView, _targetEditView, _sourceEntity, targetEntity, true);

        // Set the status flag to STATUSADDED so it can be marked
        // as added
        targetEntity.setStatus(ObviviaEntity.STATUSADDED);

        // Add the Entity to Persistence. If ID == null make a new Entity ID
        if ((targetEntity.getId() == null) || (targetEntity.getId().doubleValue() == 0)) {
            targetEntity.setId(dataAPI.getNewEntityId(connection));
        }

        // Add the targetEntity to the targetParent so that later on when
        // the target parent entity is added then all it's children will
        // be added as well

        _targetParentEntity.addChildObviviaEntity(targetEntity);

        // Store the entity if it is a target component that anticipates a pointer.
        // This will be used in the method
        // .resolvePointers()
        // to actually get the pointer.
        ObviviaComponent targetComponent = _targetEditView.getMappedItem(targetEntity.getRuleRelationId());
        ObviviaComponent sourceComponent = _sourceEditView.getMappedItem(_sourceEntity.getRuleRelationId());

        if (targetComponent != null) {
            // The same pointer handling as in conformEntity. The raw id is zeroed now and the
            // pointer is stored once the entity exists in the database.
            if ((targetComponent.getRawClass() == ObviviaRawClass.POINTER) && (sourceComponent != null)) {
                targetEntity.setRawID(new Double(0));
                clonePointers.add(new ObviviaClonePointer(_sourceEntity, sourceComponent, targetEntity, targetComponent));
            }
        }

        // Return the new child entity.
        return targetEntity;
    }

    /*
        private method for sync the data between entity from the source onto the target
    */
    private void conformEntity(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _sourceEntity, ObviviaEntity _targetEntity) throws ObviviaException {

        // Copy the data from sourceEntity to the targetEntity
        if ((_sourceEditView == null) || (_targetEditView == null) || (_sourceEntity == null) || (_targetEntity == null)) {
            return;
        }
        /*	Set the old raw id value */
        _targetEntity.setPreviousRawId(_targetEntity.getRawID());

        // Compare the raw content ID for Text, MM, and Pointer.
        if (_sourceEntity.getRawID().doubleValue() != _targetEntity.getRawID().doubleValue()) {
            _targetEntity.setRawID(_sourceEntity.getRawID());
            _targetEntity.setStatus(ObviviaEntity.STATUSCHANGED);
            _targetEntity.setClientKey(_sourceEntity.getClientKey());
            _targetEntity.setPendingFlag(_sourceEntity.getPendingFlag());
            _targetEntity.setStatusFlag(_sourceEntity.getStatusFlag());
            _targetEntity.setUserName(_sourceEntity.getUserName());
        } else {

            _targetEntity.setStatus(ObviviaEntity.STATUSUNCHANGED);

        }
        // Compare the attributes. First, add any new attributes.

        if (syncAttributes(_sourceEditView, _targetEditView, _sourceEntity, _targetEntity, false) == true) {
            _targetEntity.setStatus(ObviviaEntity.STATUSCHANGED);
        }
        // Only an entity whose raw id and attributes are unchanged has its core fields compared.
        // Such an entity can become STATUSADJUSTED. On a raw id change these fields were already
        // copied above.
        if (_targetEntity.getStatus() == ObviviaEntity.STATUSUNCHANGED) {
            syncEntityFields(_sourceEntity, _targetEntity);
        }
        // Determine whether the entity came from the resident Primary or a different Primary.
        if (_targetEntity.getPrimaryEntityId().doubleValue() == _sourceEntity.getPrimaryEntityId().doubleValue()) {
            _targetEntity.setCloneStatus(ObviviaEntity.CLONESTATUSSAMEPRIMARY);
        } else {
            _targetEntity.setCloneStatus(ObviviaEntity.CLONESTATUSDIFFPRIMARY);
        }
        // Store the entity if it is a target component that anticipates a pointer.
        // This will be used in the method
        // .resolvePointers()
        // to actually get the pointer.
        ObviviaComponent targetComponent = _targetEditView.getMappedItem(_targetEntity.getRuleRelationId());
        ObviviaComponent sourceComponent = _sourceEditView.getMappedItem(_sourceEntity.getRuleRelationId());

        if (targetComponent != null) {
            // A target component of raw class 1 holds a pointer. Its raw id is zeroed and the pair
            // is queued for resolvePointers, which stores the real pointer after persistence.
            if ((targetComponent.getRawClass() == ObviviaRawClass.POINTER) && (sourceComponent != null)) {
                _targetEntity.setRawID(new Double(0));
                clonePointers.add(new ObviviaClonePointer(_sourceEntity, sourceComponent, _targetEntity, targetComponent));
            }
        }
    }

    /*
        private method for comparing all the static fields between the and setting all the core settings
        to the same values
    */
    private void syncEntityFields(ObviviaEntity _sourceEntity, ObviviaEntity _targetEntity) {
        if (_sourceEntity.getClientKey() != null) {
            if ((_targetEntity.getClientKey() == null) || (_targetEntity.getClientKey().compareTo(_sourceEntity.getClientKey()) != 0)) {
                _targetEntity.setClientKey(_sourceEntity.getClientKey());
                _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
            }
        } else if (_targetEntity.getClientKey() != null) {
            _targetEntity.setClientKey(null);
            _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
        }

        if (_sourceEntity.getPendingFlag() != null) {
            if ((_targetEntity.getPendingFlag() == null) || (_targetEntity.getPendingFlag().compareTo(_sourceEntity.getPendingFlag()) != 0)) {
                _targetEntity.setPendingFlag(_sourceEntity.getPendingFlag());
                _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
            }
        } else if (_targetEntity.getPendingFlag() != null) {
            _targetEntity.setPendingFlag(null);
            _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
        }

        if (_sourceEntity.getStatusFlag() != null) {
            if ((_targetEntity.getStatusFlag() == null) || (_targetEntity.getStatusFlag().compareTo(_sourceEntity.getStatusFlag()) != 0)) {
                _targetEntity.setStatusFlag(_sourceEntity.getStatusFlag());
                _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
            }
        } else if (_targetEntity.getStatusFlag() != null) {
            _targetEntity.setStatusFlag(null);
            _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
        }

        if (_sourceEntity.getUserName() != null) {
            if ((_targetEntity.getUserName() == null) || (_targetEntity.getUserName().compareTo(_sourceEntity.getUserName()) != 0)) {
                _targetEntity.setUserName(_sourceEntity.getUserName());
                _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
            }
        } else if (_targetEntity.getUserName() != null) {
            _targetEntity.setUserName(null);
            _targetEntity.setStatus(ObviviaEntity.STATUSADJUSTED);
        }

    }

    /*
        private method for the first phase of the conformance
    */
    private void conformPhase(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _sourceEntity, ObviviaEntity _targetEntity) throws ObviviaException {
        progress = 5;
        dataAPI.writeStatusMessageToDB(cloneId, "Conforming " + totalEntities + " entities", progress);

        // compare the raw info of the entities passed in
        if (!this.checkRawTypeMatch(_sourceEditView, _targetEditView, _sourceEntity, _targetEntity)) {
            throw new ObviviaException("Unable to Clone to target entity: " + _targetEntity.getId() + " because the Raw Type does not match source component.");
        }
        /* Count the root entity */
        conformedCount++;

        /* Add this mapping to relinkMap */

        if (isRelinkOn()) {
            relinkMap.put(_sourceEntity.getId(), _targetEntity);
        }
        // Conform the entity
        this.conformEntity(_sourceEditView, _targetEditView, _sourceEntity, _targetEntity);

        // Merge Children
        this.conformChildren(_sourceEditView, _targetEditView, _sourceEntity, _targetEntity, false);

        // Relink Pointers if required
        if (isRelinkOn()) {
            this.relinkPointers(_sourceEditView, _targetEditView, _sourceEntity, _targetEntity);
        }
        progress = 39;

        dataAPI.writeStatusMessageToDB(cloneId, "Conformance phase complete", progress);
    }

    /*
        private method for persisting the data of the entity as well as the raw information
    */
    private void persistEntity(ObviviaEditView _targetEditView, ObviviaEntity _targetEntity) throws ObviviaException {
        if (_targetEntity != null) {
            String statusFlag = _targetEntity.getStatusFlag();
            // check for completion if necessary
            if (doValidation) {
                if (!dataAPI.isComplete(_targetEditView, _targetEntity)) {
                    // An entity that fails validation is saved with status flag "i", and the whole
                    // clone is then flagged incomplete.
                    statusFlag = "i";
                    this.setComplete(false);
                }
            }
            // A missing or non-positive inline raw id is saved as -1.
            if ((_targetEntity.getRawInlineId() == null) || (_targetEntity.getRawInlineId() < 1)) {
                _targetEntity.setRawInlineId(new Double(-1.0));
            }

            // If the status of the entity was changed, then persist those changes.
            if (_targetEntity.getStatus() == ObviviaEntity.STATUSCHANGED) {

                try {

                    if (!dataAPI.getPersistProcessor()
                            .saveExistingProdEntity(_targetEntity.getUserName(),
                                    _targetEntity.getRawClass(),
                                    _targetEntity.getProductId(), _targetEntity.getRuleRelationId(),
                                    _targetEntity.getId(), _targetEntity.getParentEntityId(),
                                    _targetEntity.getPrimaryEntityId(), _targetEntity.getRawInlineId(),
                                    _targetEntity.getEntitySequenceNumber().intValue(),
                                    _targetEntity.getClientKey(), _targetEntity.getRawID(), statusFlag,
                                    dataAPI.getCreateDate(), _targetEntity.getPendingFlag())) {
                        // For changed entities, a false return from saveExistingProdEntity is an
                        // error.
                        throw new ObviviaException(
                                "Could not change entity for component " + _targetEntity.getComponent().getAliasName());
                    } else {
                        /*	Trigger post entity addition/modification event processor */
                        manager.fireCloneEntityEvent("post_edit", _targetEditView, _targetEntity);
                    }
                } catch (Exception ex) {
                    throw new ObviviaException("Could not update entity " + ex.getMessage());
                }
                // Persist attributes in _targetEntity to the database.
                this.PersistAttributes(_targetEditView, _targetEntity);
            } else {
                // If the status of the entity was not changed as in a "STATUSADDED", then persist the new entry.
                if (_targetEntity.getStatus() == ObviviaEntity.STATUSADDED) {
                    try {
                        /* Make a new id before adding the entity only if the entity does not already have an id */
                        if ((_targetEntity.getId() == null) || (_targetEntity.getId().doubleValue() == 0)) {
                            _targetEntity.setId(dataAPI.getNewEntityId(connection));
                        }

                        // A false return from saveNewProdEntity is not treated as an error here.
                        // Only the post_add event is skipped.
                        if (dataAPI.getPersistProcessor()
                                .saveNewProdEntity(_targetEntity.getUserName(),
                                        _targetEntity.getRawClass(),
                                        _targetEntity.getProductId(), _targetEntity.getRuleRelationId(),
                                        _targetEntity.getId(), _targetEntity.getParentEntityId(),
                                        _targetEntity.getPrimaryEntityId(), _targetEntity.getRawInlineId(),
                                        _targetEntity.getEntitySequenceNumber().intValue(),
                                        _targetEntity.getClientKey(), _targetEntity.getRawID(), statusFlag,
                                        dataAPI.getCreateDate(),
                                        _targetEntity.getPendingFlag())) {
                            /*	Trigger post entity addition/modification event processor */
                            manager.fireCloneEntityEvent("post_add", _targetEditView, _targetEntity);
                        }
                    } catch (Exception ex) {
                        throw new ObviviaException("Could not add entity " + ex.getMessage());
                    }
                    // Persist attributes in _targetEntity to the database.
                    this.PersistAttributes(_targetEditView, _targetEntity);
                } else {
                    if (_targetEntity.getStatus() == ObviviaEntity.STATUSDELETE) {
                        try {
                            // Deleting the entity removes its descendants as well. Attributes are
                            // not persisted for deleted entities.
                            deleteProcessor.deleteEntityAndDescendants(_targetEntity);
                        } catch (Exception ex) {
                            throw new ObviviaException("Could not delete entity " + ex.getMessage());
                        }
                    } else {
                        // Update the entity fields such as the sequence number
                        if (_targetEntity.getStatus() == ObviviaEntity.STATUSADJUSTED) {

                            try {
                                Timestamp statusDate = new Timestamp(_targetEntity.getStatusDate().getTime());
                                dataAPI.getPersistProcessor()
                                        .saveExistingProdEntity(_targetEntity.getUserName(),
                                                _targetEntity.getRawClass(),
                                                _targetEntity.getProductId(), _targetEntity.getRuleRelationId(),
                                                _targetEntity.getId(), _targetEntity.getParentEntityId(),
                                                _targetEntity.getPrimaryEntityId(), -1.0,
                                                _targetEntity.getEntitySequenceNumber().intValue(),
                                                _targetEntity.getClientKey(),
                                                _targetEntity.getRawID(), statusFlag, statusDate,
                                                _targetEntity.getPendingFlag());
                            } catch (Exception ex) {
                                throw new ObviviaException("Could not update entity " + ex.getMessage());
                            }
                        } // F Status Adjusted			
                    } // F Status Delete
                } // F Status Added
            } // F Status Modified
        } // F entity is not null
    }

    /*
        private method for persisting all the entities form the conversion
    */
    private void persistPhase(ObviviaEditView _targetEditView, ObviviaEntity _targetEntity) throws ObviviaException {
        progress = 40;
        dataAPI.writeStatusMessageToDB(cloneId, "Persisting " + totalEntities + " entities", progress);
        // The root entity counts as the first persisted entity.
        persistedCount++;
        // Persist the entity.
        this.persistEntity(_targetEditView, _targetEntity);

        // Persist Children
        this.persistChildren(_targetEditView, _targetEntity);

        // Any incomplete entity in the tree marks the primary incomplete after all entities are
        // saved.
        if (!this.isComplete()) {
            dataAPI.debugOut("Setting primary to incomplete");
            dataAPI.getPersistProcessor().setPrimaryToIncomplete(_targetEntity.getId());
        }

        progress = 90;
        dataAPI.writeStatusMessageToDB(cloneId, "Persistence phase complete", progress);
    }

    /*
        private method for persisting the child entities for the conversion
    */
    private void persistChildren(ObviviaEditView _targetEditView, ObviviaEntity _targetEntity) throws ObviviaException {
        // Get the children of the entity
        Vector children = _targetEntity.getChildren();

        if ((children != null) && (!children.isEmpty())) {
            Enumeration enumeration = children.elements();
            // Persist each child and its descendants

            while (enumeration.hasMoreElements()) {
                persistedCount++;

                // This uses the same 25-entity cadence as the conformance loop. persistedCount
                // keeps counting across the whole recursive walk.
                if ((persistedCount % 25) == 0) {

                    // Check For cancel		
                    if (dataAPI.checkForCancel(cloneId)) {
                        dataAPI.writeStatusMessageToDB(cloneId, getServerCancelError(), 0);
                        throw new ObviviaUserCancelException(getCancelError());
                    }
                    // 40 - 90%
                    int tempPercent = 40 + ((50 * persistedCount) / totalEntities);
                    if (tempPercent > progress) {
                        if (tempPercent > 90) {
                            tempPercent = 90;
                        }
                        progress = tempPercent;
                    }
                    dataAPI.writeStatusMessageToDB(cloneId, "Persisting entity : " + persistedCount + " of " + totalEntities, progress);
                }

                ObviviaEntity child = (ObviviaEntity) enumeration.nextElement();

                if (child != null) {
                    // Set the parent id of child as id of the _targetEntity
                    child.setParentEntityId(_targetEntity.getId());

                    // Persist entity.
                    this.persistEntity(_targetEditView, child);

                    // Persist Children for next generation of children.
                    this.persistChildren(_targetEditView, child);
                }
            } // E - while has elements
        }
    }

    /*
        public method for persisting the attributes
    */
    public void PersistAttributes(ObviviaEditView _targetEditView, ObviviaEntity _entity) throws ObviviaException {
        try {
            // Get the Attributes of the Entity.
            Hashtable attrHash = _entity.getAttributes();

            if ((attrHash != null) && (!attrHash.isEmpty())) {
                Enumeration enumeration = attrHash.elements();

                // Loop through the Attributes to persist each one.
                while (enumeration.hasMoreElements()) {
                    ObviviaEntityAttribute attr = (ObviviaEntityAttribute) enumeration.nextElement();
                    if (attr != null) {
                        // If the attribute was added, then write it to the
						// persistent data store.
                        if (attr.getStatus() == ObviviaEntityAttribute.STATUSADDED) {
                            // Save the attribute to the database
                            if (!persistProcessor.writeAttribute(_entity.getId(), attr.getAttributeLinkId(), attr.getValue(), dataAPI.getCreateDate())) {
                                throw new ObviviaException("Could not write new attribute " + attr.getName() + " with value " + attr.getValue() + " for entity id " + _entity.getId());
                            } else {
                                /*	Trigger Post Attribute Add event processor */
                                manager.fireCloneEntityAttributeEvent("attribute_add", _targetEditView, _entity, attr);
                            }
                            // If the attribute status was CHANGED from the original, then update it.
                        } else if (attr.getStatus() == ObviviaEntityAttribute.STATUSCHANGED) {
                            // Change the value of the current attribute
                            if (!persistProcessor.updateAttribute(_entity.getId(), attr.getAttributeLinkId(), attr.getValue(), dataAPI.getCreateDate())) {
                                throw new ObviviaException("Could not update existing attribute " + attr.getName() + " with value " + attr.getValue() + " for entity id " + _entity.getId());
                            } else {
                                /*	Trigger Post Attribute Edit event processor */
                                manager.fireCloneEntityAttributeEvent("attribute_edit", _targetEditView, _entity, attr);
                            }
                            // Anything flagged for deletion
                        } else if (attr.getStatus() == ObviviaEntityAttribute.STATUSDELETE) {
                            // Delete the attribute
                            deleteProcessor.deleteAttribute(attr, _entity.getId());
                            /*	Trigger Post Attribute Delete event processor */
                            manager.fireCloneEntityAttributeEvent("attribute_delete", _targetEditView, _entity, attr);
                        }
                        // Conref links are recorded only for attributes added or changed in this
                        // clone. Deleted or unchanged conref attributes are not looked up.
                        if ((attr.getStatus() == ObviviaEntityAttribute.STATUSADDED)
                                || (attr.getStatus() == ObviviaEntityAttribute.STATUSCHANGED)) {
                            if (attr.getName().equalsIgnoreCase("conref")) {
                                if (attr.getValue() != null) {
                                    // if starts with a # then prepend client key
                                    // get value
                                    String conrefValue = attr.getValue();
                                    int nWheresThePound = conrefValue.indexOf("#");
                                    // The value is rewritten only when '#' is its first character.
                                    // The rewritten value is stored on the attribute object before
                                    // the lookup.
                                    if (nWheresThePound == 0) {
                                        int nWheresTheSlash = conrefValue.indexOf("/");
                                        String primaryClientKey;
                                        if (nWheresTheSlash > 0) {
                                            // get primary client key
                                            primaryClientKey = conrefValue.substring(1, nWheresTheSlash);
                                        } else {
                                            // get my client key
                                            primaryClientKey = conrefValue.substring(1);
                                        }
                                        conrefValue = primaryClientKey + ".xml" + conrefValue;
                                        attr.setValue(conrefValue);
                                    }
                                    // have to add conref table lookup for this one
                                    Double destinationEntityId = dataAPI.GetConrefEntityID(conrefValue, _entity.getComponent().getRawTypeId());
                                    // An entry is inserted only when the lookup returns a positive
                                    // id.
                                    if (destinationEntityId > 0) {
                                        // insert ID here
                                        dataAPI.InsertConref(_entity.getId(), destinationEntityId, dataAPI.getUserName());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new ObviviaException("Failed while persisting attribute : " + ex.getMessage());
        }
    }

    /*
        private method for converting pointers to the correct destination points
    */
    private void resolvePointers() throws ObviviaException {

        Enumeration enumeration = clonePointers.elements();
        int nTotal = clonePointers.size();
        progress = 93;
        dataAPI.writeStatusMessageToDB(cloneId, "Resolving " + nTotal + " pointers", progress);
        int nCount = 0;
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                nCount++;
                // Pointers are resolved in batches of 10 between cancel checks and status writes.
                if ((nCount % 10) == 0) {

                    // Check For cancel		
                    if (dataAPI.checkForCancel(cloneId)) {
                        dataAPI.writeStatusMessageToDB(cloneId, getServerCancelError(), 0);
                        throw new ObviviaUserCancelException(getCancelError());
                    }
                    // 90 - 100%
                    int tempPercent = 90 + ((10 * nCount) / nTotal);
                    if (tempPercent > progress) {
                        if (tempPercent > 100) {
                            tempPercent = 100;
                        }
                        progress = tempPercent;
                    }
                    dataAPI.writeStatusMessageToDB(cloneId, "Resolving Pointer : " + nCount + " of " + nTotal, progress);
                }

                Double sourcePointeeEntityId;
                ObviviaClonePointer clonePointer = (ObviviaClonePointer) enumeration.nextElement();
                try {
                    // The source entity is set to raw class 1 before its pointer data and text are
                    // read.
                    clonePointer.getSourceEntity().setRawClass(ObviviaRawClass.POINTER);
                    String elementText = null;

                    // Get the text if there is text to restore. If not, then just get the pointer data
                    if (clonePointer.getSourceComponent().isAllowText()) {
                        elementText = entityFactory.getTextData(clonePointer.getSourceEntity());
                    }
                    sourcePointeeEntityId = entityFactory.getPointerData(clonePointer.getSourceEntity());

                    // First, find the entity ID to which the pointer points.
                    Double pointeeEntityId = this.getPointeeEntityId(clonePointer.getTargetComponent(),
                            elementText, clonePointer.getSourceEntity().getClientKey(),
                            clonePointer.getTargetEntity().getPrimaryEntityId());

                    // As a last resort the clone points at the source pointee. This requires the
                    // same rule relation and the same product. The target entity must also not be
                    // an ancestor of that pointee, since the link would then point into its own
                    // parent chain.
                    if (pointeeEntityId == null) {
                        // if we didn't find the pointee and
                        // if this is the same product and
                        // if the components are the same rule relation and
                        // if the target entity is not an ancestor of the source pointee
                        // We will make a link as a last resort
                        if ((clonePointer.getTargetComponent().getRuleRelationId().doubleValue() ==
                                clonePointer.getSourceComponent().getRuleRelationId().doubleValue()
                                && clonePointer.getSourceEntity().getProductId().doubleValue() ==
                                clonePointer.getTargetEntity().getProductId().doubleValue())
                                && (isAncestor(clonePointer.getTargetEntity().getId(), sourcePointeeEntityId) == false)) {

                            pointeeEntityId = sourcePointeeEntityId;
                        }
                    }
                    if (pointeeEntityId != null) {
                        // store the pointer, otherwise mark the target entity incomplete
                        Double rawId = dataAPI.getPersistProcessor().storePointer(clonePointer.getTargetComponent().getRawTypeId(),
                                pointeeEntityId, elementText);
                        // The new raw id is written back only when storing the pointer returns
                        // one.
                        if (rawId != null) {
                            dataAPI.getPersistProcessor().updateProdEntityWithNewRawId(clonePointer.getTargetEntity().getId(), rawId);
                        }
                    } else {
                        // A pointer whose pointee cannot be resolved leaves its target entity
                        // marked incomplete instead of failing the clone.
                        dataAPI.getPersistProcessor().makeEntityIncomplete(clonePointer.getTargetEntity().getId());
                    }
                } catch (Exception ex) {
                    throw new ObviviaException(ex.getMessage());
                }
            }
        } // F enumeration is not null
        progress = 99;
        dataAPI.writeStatusMessageToDB(cloneId, "Resolution phase complete", progress);
    }

    /*
        Public single entry method to clone a new primary entity down to the selected target depth, first depth new child is down from parent
    */
    public double CloneAddPrimary(Double _cloneId, Double _sourceEntityId, Double _targetProductId,
            Double _sequenceNumber, String _alphaTag, String _user)
                throws ObviviaException {
        // start with the assumption that all required fields have values
        setComplete(true);
        progress = 0;
        try {

            /*	Initialize members	*/
            setCurrentUser(_user);
            setCloneId(_cloneId);
            dataAPI.setUserName(_user);
            /* Instantiate the Source Entity returning entity with identity ID = _sourceEntityId */
            ObviviaEntity sourceEntity = entityFactory.getEntityFromId(_sourceEntityId);

            dataAPI.writeStatusMessageToDB(_cloneId, "Getting source root and target root", 1);

            if (sourceEntity == null) {
                throw new ObviviaException("Could not create Source Entity object");
            }

            // Retrieve the EditView of the Source. This should be the product that the root entity belongs to.
            dataAPI.writeStatusMessageToDB(_cloneId, "Getting source edit view", 2);

            // Check if the Source Entity Product ID and the Target Product ID are the same.
            //Populate the design factory to include the rules.
            if (sourceEntity.getProductId().doubleValue() == _targetProductId.doubleValue()) {
                designFactory.setIncludeRules(true);
            }

            /* Instantiate the Source EditView returning edit view with identity ID = sourceRoot.getProductId()*/
            ObviviaEditView sourceEditView = dataAPI.getEditView(sourceEntity.getProductId());

            if (sourceEditView == null) {
                throw new ObviviaException("Could not retrieve edit view for Product ID " + sourceEntity.getProductId());
            }

            dataAPI.writeStatusMessageToDB(_cloneId, "Getting target edit view", 3);

            /* Instantiate the Target EditView returning edit view with identity ID = _targetProductId*/
            ObviviaEditView targetEditView = null;

            // Check if the Product IDs match. If so, use the same edit view
            if (sourceEntity.getProductId().doubleValue() == _targetProductId.doubleValue()) {
                targetEditView = sourceEditView;
            } else {
				// Otherwise, retrieve the EditView for the Product being cloned to.
                // then retrieve the target product design.

				//Set Include Rules on
                designFactory.setIncludeRules(true);
                targetEditView = dataAPI.getEditView(_targetProductId);
            }

            if (targetEditView == null) {
                throw new ObviviaException("Could not retrieve edit view for Product ID " + _targetProductId);
            }

            /*	Instantiate the DeleteProcessor	*/

            dataAPI.writeStatusMessageToDB(_cloneId, "Creating processors", 4);
            try {
                deleteProcessor = new DeleteProcessor(targetEditView, connection, dataAPI);
            } catch (Exception ex) {
                throw new ObviviaException("Could not create DeleteProcessor " + ex.getMessage());
            }

            /*	Instantiate the PersistProcessor	*/
            try {
                persistProcessor = new PersistProcessor(connection);
            } catch (Exception ex) {
                throw new ObviviaException("Could not create PersistProcessor " + ex.getMessage());
            }

            // Determine how many entities will be conformed and persisted here.
            dataAPI.writeStatusMessageToDB(_cloneId, "Assembling entities", 5);

            if (sourceEntity.getPrimaryEntityId().doubleValue() == sourceEntity.getId().doubleValue()) {
                totalEntities = entityFactory.countAllChildrenOfPrimary(sourceEntity.getId());
            } else {
                totalEntities = entityFactory.countAllChildren(sourceEntity.getId());
            }

            // Get the Root Component of the Target Edit View.
            ObviviaComponent targetComponent = targetEditView.getRoot();

            if (targetComponent == null) {
                throw new ObviviaException("Could not find root component for target edit view ");
            }

            // Conform the primary entity
            ObviviaEntity targetEntity = this.conformPrimaryEntity(sourceEditView, targetEditView, sourceEntity, targetComponent, _sequenceNumber, _alphaTag);

            if (targetEntity == null) {
                throw new ObviviaException("Could not conform primary entity for target product");
            }

            // The requested sequence number replaces the one copied from the source.
            targetEntity.setEntitySequenceNumber(_sequenceNumber);

            // Conformance Phase
            dataAPI.writeStatusMessageToDB(_cloneId, "Conformance phase", 5);
            /*	Add this mapping to relinkMap */

            if (isRelinkOn()) {
                relinkMap.put(sourceEntity.getId(), targetEntity);
            }

            this.conformChildren(sourceEditView, targetEditView, sourceEntity, targetEntity, true);

            // Relink pointers if required
            if (isRelinkOn()) {
                this.relinkPointers(sourceEditView, targetEditView, sourceEntity, targetEntity);
            }

            // Persistance phase if there is a valid target primary entity ID
            if ((targetEntity.getId() != null) && (targetEntity.getId() > 0)) {
                // The primary's product entry is saved before persistPhase writes the entity tree.
                dataAPI.getPersistProcessor().saveNewPrimaryProdEntity(targetEditView.getId(), targetEntity.getId(),
                        _sequenceNumber, _alphaTag, 1.0);

                dataAPI.writeStatusMessageToDB(_cloneId, "Persistance phase", 40);

                // The untracked-pointer hash is reset before persistence. It is validated for the
                // new primary after re-sorting.
                dataAPI.initializeUntrackedPointersHash();

                this.persistPhase(targetEditView, targetEntity);

                progress = 92;
                dataAPI.writeStatusMessageToDB(cloneId, "ReSorting added components and siblings", progress);
                sort_component_alphabetical.ResortAlphabetically(getSortedMapResortEntities(), connection);
                dataAPI.writeStatusMessageToDB(_cloneId, "Pointer resolution phase", 93);
                dataAPI.validateUntrackedPointers(targetEntity.getPrimaryEntityId());

                // Pointer resolution Phase
                this.resolvePointers();

                // Trigger cloned event handler to perform post-clone processing
                manager.firePostCloneEvent("clone_post", sourceEditView,
                        targetEditView, sourceEntity, targetEntity);

                dataAPI.DoCloneVersioning(_sourceEntityId, targetEntity.getId());

                // Process if Linking of pointers requested
                if (isRelinkOn() && relinked && (deleteProcessor != null)) {
                    deleteProcessor.markEntityAndDescendantsForDelete(_sourceEntityId);
                }

                // process variants
                if (doVariant) {
                    if (targetEntity.getId() > 0) {
                        dataAPI.InsertVariant(_sourceEntityId, targetEntity.getId(), "m", _user);
                    }
                }

                return targetEntity.getId();
            } else {
                return 0;
            }

        } catch (Exception ex) {
            throw new ObviviaException(ex.getMessage());
        }
    }

    /*
        Public single entry method to clone a new child component down to the selected target depth, first depth new child is down from parent
    */
    public double CloneAddComponent(Double _cloneId, Double _sourceEntityId,
            Double _targetParentEntityId, Double _targetRuleRelationID,
            Double _sequenceNumber, String _user) throws ObviviaException {

        progress = 0;
        setComplete(true);

        try {

            /*	Initialize members	*/
            setCurrentUser(_user);
            setCloneId(_cloneId);
            dataAPI.setUserName(_user);

            /* Instantiate the Source Entity returning entity with identity ID = _sourceEntityId */
            ObviviaEntity sourceEntity = entityFactory.getEntityFromId(_sourceEntityId);

            dataAPI.writeStatusMessageToDB(_cloneId, "Getting source root and target root", 1);

            if (sourceEntity == null) {
                throw new ObviviaException("Could not create Source Entity object");
            }

            /* Instantiate the Target Parent Entity returning entity with identity ID = _targetParentEntityId */
            ObviviaEntity targetParentEntity = entityFactory.getEntityFromId(_targetParentEntityId);

            if (targetParentEntity == null) {
                throw new ObviviaException("Could not create Target Parent Entity object");
            } else {
                // The target parent must pass the checkout check of its ancestors before any
                // change.
                this.getAncestorCheckOutStatus(_targetParentEntityId);
            }

            // Retrieve the EditView of the Source. This should be the product that the root entity belongs to.
            dataAPI.writeStatusMessageToDB(_cloneId, "Getting source edit view", 2);

            // Check if the Source Entity Product ID and the Target Product ID are the same.
            //Populate the design factory to include the rules.

            if (sourceEntity.getProductId().doubleValue() == targetParentEntity.getProductId().doubleValue()) {
                designFactory.setIncludeRules(true);
            }

            designFactory.setIncludeRules(true);
            /* Instantiate the Source EditView returning edit view with identity ID = sourceRoot.getProductId()*/
            ElapsedTimer timer = new ElapsedTimer(dataAPI);

            ObviviaEditView sourceEditView = dataAPI.getEditView(sourceEntity.getProductId());
            timer.Finish("Time to get source edit view");

            if (sourceEditView == null) {
                throw new ObviviaException("Could not retrieve edit view for Source Entity ID "
                        + _sourceEntityId);
            }

            dataAPI.writeStatusMessageToDB(_cloneId, "Getting target edit view", 3);

            /* Instantiate the Target EditView returning edit view with identity ID = targetParentEntity.getProductId()*/
            ObviviaEditView targetEditView = null;

            // Check if the Product IDs match. If so, use the same edit view
            if (sourceEntity.getProductId().doubleValue() == targetParentEntity.getProductId().doubleValue()) {
                targetEditView = sourceEditView;
            } else {
				// Otherwise, retrieve the EditView for the Product being cloned to.
                // then retrieve the target product design.

				//Set Include Rules on

                designFactory.setIncludeRules(true);

                targetEditView = dataAPI.getEditView(targetParentEntity.getProductId());
            }

            if (targetEditView == null) {
                throw new ObviviaException("Could not retrieve edit view for Target Parent Entity ID "
                        + targetParentEntity);
            }

            /*	Instantiate the DeleteProcessor	*/

            dataAPI.writeStatusMessageToDB(_cloneId, "Creating processors", 4);
            try {
                deleteProcessor = new DeleteProcessor(targetEditView, connection, dataAPI);
            } catch (Exception ex) {
                throw new ObviviaException("Could not create DeleteProcessor " + ex.getMessage());
            }

            /*	Instantiate the PersistProcessor	*/
            try {
                persistProcessor = new PersistProcessor(connection);
            } catch (Exception ex) {
                throw new ObviviaException("Could not create PersistProcessor " + ex.getMessage());
            }

            // Determine how many entities will be conformed and persisted here.
            dataAPI.writeStatusMessageToDB(_cloneId, "Assembling entities", 5);
            if (sourceEntity.getPrimaryEntityId().doubleValue() == sourceEntity.getId().doubleValue()) {
                totalEntities = entityFactory.countAllChildrenOfPrimary(sourceEntity.getId());
            } else {

                totalEntities = entityFactory.countAllChildren(sourceEntity.getId());
            }

            // Get the target entity's rule relation id
			// And use it to get the corresponding mapped component from
			// the target edit view.
            ObviviaComponent targetComponent = targetEditView.getMappedItem(_targetRuleRelationID);

            // If the target rule relation is not mapped in the target edit view, nothing is cloned
            // and 0 is returned.
            if (targetComponent != null) {
                // Conform the source entity into the targetParent's children.
                ObviviaEntity targetEntity = this.conformChildEntity(sourceEditView, targetEditView,
                        sourceEntity, targetComponent, targetParentEntity);

                if (targetEntity != null) {
                    // Shift the sequence numbers of the siblings with the same nav order
                    // to make room for the new entity
                    this.makeRoomInSequence(targetParentEntity.getId(),
                            _sequenceNumber, targetParentEntity.getProductId(),
                            targetComponent.getNavOrder());

                    targetEntity.setEntitySequenceNumber(_sequenceNumber);
                    targetEntity.setPendingFlag("a");
                    targetEntity.setStatusFlag("d");

                    this.conformChildren(sourceEditView, targetEditView, sourceEntity, targetEntity, true);

                    // Pointer Pre-processing Phase
                    if (isRelinkOn()) {
                        this.relinkPointers(sourceEditView, targetEditView, sourceEntity, targetEntity);
                    }

                    // Persistance phase
                    this.persistPhase(targetEditView, targetEntity);

                    progress = 92;
                    dataAPI.writeStatusMessageToDB(cloneId, "ReSorting added components and siblings", progress);

                    sort_component_alphabetical.ResortAlphabetically(getSortedMapResortEntities(), connection);
                    // Pointer Resolution Phase
                    this.resolvePointers();

                    // Trigger cloned event handler to perform post-clone processing
                    manager.firePostCloneEvent("clone_post",
                            sourceEditView, targetEditView, sourceEntity,
                            targetEntity);

                    dataAPI.DoCloneVersioning(_sourceEntityId, targetEntity.getId());

                    // Process if Linking of pointers requested
                    if (isRelinkOn() && relinked && (deleteProcessor != null)) {
                        deleteProcessor.markEntityAndDescendantsForDelete(_sourceEntityId);
                    }

                    // process variants
                    if (doVariant) {
                        if (targetEntity.getId() > 0) {
                            dataAPI.InsertVariant(_sourceEntityId, targetEntity.getId(), "m", _user);
                        }
                    }
                    return targetEntity.getId();
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } catch (Exception ex) {
            throw new ObviviaException(ex.getMessage());
        }
    }

    /*
        Access method for clone id
    */
    public Double getCloneId() {
        return cloneId;
    }

    public void setCloneId(Double CloneId) {
        cloneId = CloneId;
    }

    /*
        Access method for the server message of a cancelled clone
    */
    public static String getServerCancelError() {
        return "Server Clone cancelled at user's request!";
    }

    /*
        Access method for client clone errors, clone cancelled by client user
    */
    public static String getCancelError() {
        return "Clone cancelled at user's request!";
    }

    /*
        Access method for generic client clone errors, for all problems with cloning not specifically handled
    */
    public static String getGenericError() {
        return "Clone process could not complete";
    }

    public boolean isRelinkOn() {
        return relinkOn;
    }

    public void setRelinkOn(boolean relinkOn) {
        this.relinkOn = relinkOn;
    }

    private boolean isPointeeAllowed(Double _pointerRuleRelationId, Double _pointerProdId, Double _targetProdId
            , Double _targetRuleRelationId) throws ObviviaException {
        boolean bAllowed = false;

        try {
            String selectSql =
                    new String("SELECT count(pointee_rule_relation_id) as pointeeCount  FROM prod_rule_pointer  WHERE rule_relation_id = "
                            + _pointerRuleRelationId + " AND prod_id = " + _pointerProdId
                            + " AND pointee_prod_id = " + _targetProdId +
                            " AND pointee_rule_relation_id = " + _targetRuleRelationId);
            Statement stmnt = connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectSql);

            // A pointee is allowed only when at least one prod_rule_pointer row links the pointer
            // rule and product to the pointee rule and product.
            if (rs.next()) {
                double pointeeCount = rs.getDouble("pointeeCount");
                if (pointeeCount > 0) {
                    bAllowed = true;
                }
            }
            rs.close();
            stmnt.close();
            return bAllowed;
        } catch (Exception ex) {
            throw new ObviviaException("Error while accessing database in "
                    + "ObviviaClonecontroller.isPointeeAllowed:" + ex);
        }
    }

    private void makeRoomInSequence(Double _parentEntityID, Double _sequenceNumber
            , Double _prodID, int _navOrder) throws ObviviaException {

        String sqlString =
                "UPDATE \tprod_entity pe"
                + " SET entity_seq_no = (entity_seq_no + 1)"
                + " WHERE pe.parent_entity_id = " + _parentEntityID + " AND"
                + "\tpe.entity_seq_no >= " + _sequenceNumber + " AND"
                + "\tpe.rule_relation_id in "
                + "\t(Select\tprr.rule_relation_id "
                + "  FROM\tprod_rule_relation prr "
                + "  WHERE prr.prod_id = " + _prodID + "  AND"
                + " prr.nav_order = " + _navOrder + ")";

        try {

            Statement stmt = connection.createStatement();

            stmt.executeUpdate(sqlString);

            stmt.close();
        } catch (Exception ex) {
            throw new ObviviaException("Error while accessing database in "
                    + "ObviviaClonecontroller.MakeRoomInSequence:" + ex);
        }
    }

    /*
        private method to determine of an entity is one of the decendants of another entity
    */
    private boolean isDescendantOrSelf(Double _entityId, ObviviaEntity _rootEntity) {
        // Ids are compared by value. The entity itself counts as a match.
        if (_entityId.doubleValue() == _rootEntity.getId().doubleValue()) {
            return true;
        }

        // Released child lists are checked against the stored tree instead.
        if (_rootEntity.getChildren() == null) {
            return this.isAncestor(_rootEntity.getId(), _entityId);
        }
        // if _rootEntity has kids, search through them and their descendants
        for (int nI = 0; nI < _rootEntity.getChildren().size(); nI++) {
            ObviviaEntity child = (ObviviaEntity) _rootEntity.getChildren().get(nI);
            if (this.isDescendantOrSelf(_entityId, child) == true) {
                return true;
            }
        }
        return false;
    }

    /*
        private method for returning and collecting info on all pointers that need to be relinked
    */
    private Vector /* of ObviviaEntities */ getRelinkPointers(ObviviaEditView _editView, ObviviaEntity _sourceEntity, ObviviaEntity _rootSourceEntity) throws ObviviaException {
        // Get all pointers into the subtree of _sourceEntity which are not themselves within _rootSourceEntity
        Vector pointersToRelink = new Vector();

        Statement stmnt = null;
        ResultSet rs = null;

        try {
            String selectSql =
                    new String("SELECT entity_id, rule_relation_id, prod_id, raw_id "
                            + "From prod_entity pe  WHERE\tpe.raw_id IN  "
                            + "(SELECT\trp.raw_id  From raw_pointer rp  WHERE\trp.entity_id IN  "
                            + "(SELECT pe2.entity_id from prod_entity pe2  START WITH pe2.entity_id = "
                            + _sourceEntity.getId() + " CONNECT BY PRIOR pe2.entity_id = pe2.parent_entity_id) )");

            stmnt = connection.createStatement();

            rs = stmnt.executeQuery(selectSql);
            while (rs.next()) {
                Double entityId = new Double(rs.getDouble("entity_id"));

                // Skip pointers that are the root itself or its descendants
                if (this.isDescendantOrSelf(entityId, _rootSourceEntity) == false) {
                    Double rrId = new Double(rs.getDouble("rule_relation_id"));
                    Double prodId = new Double(rs.getDouble("prod_id"));
                    Double rawId = new Double(rs.getDouble("raw_id"));

                    // Create a pointer entity and add to list of ones that need to be relinked
                    ObviviaEntity pointerEntity = new ObviviaEntity();
                    pointerEntity.setRawID(rawId);
                    pointerEntity.setId((entityId));
                    pointerEntity.setRuleRelationId(rrId);
                    pointerEntity.setProductId(prodId);
                    pointersToRelink.add(pointerEntity);
                }
            }
        } catch (Exception ex) {
            throw new ObviviaException("Could not check pointer references. Error occurred in ObviviaCloneController.GetRelinkPointers " + ex.getMessage());
        } finally {

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (Exception e) {
                }
            }
        }
        return pointersToRelink;
    }

    /*
        private method for relinking pointers after the main conversion process.
    */
    private void relinkPointers(ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _sourceEntity, ObviviaEntity _targetEntity) throws ObviviaException {

        Vector listPointers = getRelinkPointers(_sourceEditView, _sourceEntity, _sourceEntity);

        Vector listRelinks = new Vector();
        boolean okToRelink = true;
        for (int nI = 0; nI < listPointers.size(); ++nI) {
            ObviviaEntity pointerEntity = (ObviviaEntity) listPointers.get(nI);
            double pointeeId = 0;
            String selectSql = new String("SELECT entity_id  FROM raw_pointer  WHERE raw_id = " + pointerEntity.getRawID());

            Statement stmnt = null;
            ResultSet rs = null;
            try {
                stmnt = connection.createStatement();
                rs = stmnt.executeQuery(selectSql);

                // Only the first raw_pointer row for the raw id is read.
                if (rs.next()) {
                    pointeeId = rs.getDouble("entity_id");
                }
            } catch (Exception ex) {
                throw new ObviviaException("Error while accessing database in ObviviaCloneController."
                        + "RelinkPointers:" + ex);
            } finally {

                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (stmnt != null) {
                    try {
                        stmnt.close();
                    } catch (Exception e) {
                    }
                }
            }
            // A pointee id of 0 means the raw_id had no raw_pointer row, or the stored id was 0.
            // Either case blocks the whole relink.
            if (pointeeId > 0) {
                Double pointeeEntityId = new Double(pointeeId);
                // relinkMap is keyed by source entity id and holds the target entity that was
                // conformed from it. A source pointee that was rejected or skipped has no entry
                // here.
                ObviviaEntity targetEntity = (ObviviaEntity) relinkMap.get(pointeeEntityId);
                if (targetEntity != null) {
                    // The new pointee must be allowed by the pointer's rule. If it is not, the
                    // pointer keeps its old pointee and all other relinks are dropped too.
                    if (isPointeeAllowed(pointerEntity.getRuleRelationId(),
                            pointerEntity.getProductId(), targetEntity.getProductId(),
                            targetEntity.getRuleRelationId())) {
                        PointerRelinkInfo pri = new PointerRelinkInfo();
                        pri.setNewPointeeEntityId(targetEntity.getId());
                        pri.setOldPointeeEntityId(pointeeEntityId);
                        pri.setRawId(pointerEntity.getRawID());

                        listRelinks.add(pri);
                    } else {
                        okToRelink = false;
                    }
                } else {
                    // Target entity was null
                    okToRelink = false;
                }
            } else {
                // Pointee was 0
                okToRelink = false;
            }
        }
        // Relinking is all or nothing. If any outside pointer has no pointee, has no mapped clone,
        // or is not allowed to point at its clone, then okToRelink is false and no raw_pointer row
        // is updated.
        relinked = okToRelink;
        if (okToRelink) {
            try {
                String sqlUpdate = new String("UPDATE raw_pointer SET entity_id = ? "
                        + "WHERE raw_id = ? AND entity_id = ? ");

                PreparedStatement pstmt = connection.prepareStatement(sqlUpdate);
                for (int nI = 0; nI < listRelinks.size(); ++nI) {
                    PointerRelinkInfo pri = (PointerRelinkInfo) listRelinks.get(nI);
                    pstmt.setDouble(1, pri.getNewPointeeEntityId());
                    pstmt.setDouble(2, pri.getRawId());
                    // The old pointee id is part of the WHERE clause, so a row is updated only if
                    // it still points at the source pointee. A row whose raw_id now points
                    // elsewhere is left untouched.
                    pstmt.setDouble(3, pri.getOldPointeeEntityId());
                    pstmt.executeUpdate();
                }
                pstmt.close();
            } catch (Exception ex) {
                throw new ObviviaException("Error while accessing database in ObviviaCloneController."
                        + "RelinkPointers:" + ex.getMessage());
            }
        }
    }

    /*
        public method for retrieving transforms
    */
    public Double getTargetFromTransform(Double _sourceProdId, Double _targetProdId, Double _sourceRuleRelation) throws ObviviaException {
        Double targetRRID = null;
        try {
            String selectSql =
                    new String("SELECT to_rule_relation_id  FROM prod_rule_transform  WHERE prod_id = "
                            + _sourceProdId + " AND to_prod_id = " + _targetProdId
                            + " AND rule_relation_id = " + _sourceRuleRelation);

            Statement stmnt = connection.createStatement();
            ResultSet rs = stmnt.executeQuery(selectSql);

            // Only the first matching transform row is used. null means there is no cross-match.
            if (rs.next()) {
                targetRRID = new Double(rs.getDouble("to_rule_relation_id"));
            }
            rs.close();
            stmnt.close();
            return targetRRID;
        } catch (Exception ex) {
            throw new ObviviaException(ex.getMessage());
        }
    }

    public boolean isComplete() {
        return this.complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isDoValidation() {
        return doValidation;
    }

    public void setDoValidation(boolean doValidation) {
        this.doValidation = doValidation;
    }

    public boolean isIgnoreDescendants() {
        return ignoreDescendants;
    }

    public void setIgnoreDescendants(boolean ignore) {
        ignoreDescendants = ignore;
    }

    public boolean isDoVariant() {
        return doVariant;
    }

    public void setDoVariant(boolean doVariant) {
        this.doVariant = doVariant;
    }

    private boolean isAncestor(Double _ancestorEntityId, Double _possibleDescendantEntityID) {

        boolean retVal = false;

        // The walk goes up from the possible descendant through its parents. That chain includes
        // the descendant itself, so equal ids count as an ancestor.
        String sqlSelect = new String("SELECT count(entity_id)  "
                + "FROM\tprod_entity  "
                + "WHERE entity_id = " + _ancestorEntityId + " "
                + "AND entity_id IN "
                + " (SELECT\tentity_id "
                + "FROM "
                + " prod_entity "
                + " START WITH entity_id = " + _possibleDescendantEntityID.toString()
                + " CONNECT BY PRIOR parent_entity_id = entity_id)");

        // see if we got anything!
        Statement stmt;
        try {
            stmt = connection.createStatement();
            if (stmt != null) {
                if (stmt.execute(sqlSelect)) {
                    ResultSet results = stmt.getResultSet();
                    if (results.next()) {
                        int count = results.getInt(1);
                        if (count > 0) {
                            retVal = true;
                        }
                    }
                    results.close();
                }
            }
            stmt.close();
        } catch (SQLException ex) {
            dataAPI.debugOut("Error in ObviviaCloneController.isAncestor: " + ex.getMessage());
        }
        return retVal;
    }
} // E - class ObviviaCloneController
