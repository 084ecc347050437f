package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.ProcessingInstruction;

public class MatchProcessor {
    private Connection connection = null;
    private DataService dataService;        //reference to the data service to get entity id's

    public MatchProcessor(DataService _dataService, Connection _connection)
    {
        dataService = _dataService;
        connection = _connection;
    }

    private double getParentEntityId(Element _element)
    {
        Parent parent = _element.getParent() ;

        if (parent != null && parent instanceof Element)
        {
            Element parentElement = (Element)parent;

            // A missing or empty attribute gives zero, which callers read as no parent entity.
            String parentEntityIdString = parentElement.getAttributeValue("obvivia.entityId");
            if (parentEntityIdString != null && parentEntityIdString.length() > 0)
                return Double.parseDouble(parentEntityIdString);
        }
        return 0.0;
    }

    /**
     * finds the primary entity id by walking the ancestors of the element
     * looking for an element that has a primary entity id and then if found puts
     * it into the same attribute on the passed in element
     * @param _loadView
     * @param _element
     */
    private void setPrimaryEntityIdFromAncestors(ObviviaLoadView _loadView, Element _element) throws ObviviaException
    {
        ObviviaElement obviviaElement = _loadView.find(_element);
        ObviviaEditView editView = _loadView.getEditView();
        Parent parent = _element.getParent();
        if (parent != null && parent instanceof Element)
        {
            Element parentElement = (Element)parent;
            if (_element != null && parentElement != null && obviviaElement != null && editView != null)
            {
                ObviviaComponent component = (ObviviaComponent)editView.findFromElement(_element);

                if (component != null)
                {
                    String primaryEntityIdString = parentElement.getAttributeValue("obvivia.primaryEntityId");

                    // This climbs past ancestors without a primary entity id until one has it or
                    // the root is reached. When none has it, nothing is set.
                    while (primaryEntityIdString == null && parentElement != null)
                    {
                        parent = parentElement.getParent();
                        if (parent != null && parent instanceof Element)
                        {
                            parentElement = (Element)parent;
                            primaryEntityIdString = parentElement.getAttributeValue("obvivia.primaryEntityId");
                        }
                        else parentElement = null;
                    }

                    if (primaryEntityIdString != null)
                    {
                          // Set the primary Entity_ID from the parent that has one
                          _element.setAttribute("obvivia.primaryEntityId", primaryEntityIdString);
                    }
                }
            }
        }
    }

    /**
     * looks at the match criteria for the component and finds the
     * matching entity id for the incoming child element
     * @param _loadView
     * @param _element
     * @param _parentElement
     * @throws ObviviaException
     */
    private void matchChildElement(ObviviaLoadView _loadView, Element _element, Element _parentElement)
        throws ObviviaException
    {
        ObviviaElement obviviaElement = _loadView.find(_element);
        ObviviaEditView editView = _loadView.getEditView();

        Element parentElement = _parentElement;
        Parent parent;

        if (_element != null && _parentElement != null && obviviaElement != null && editView != null)
        {
            ObviviaComponent component = (ObviviaComponent)editView.findFromElement(_element);
            if (component != null)
            {
                Double entityID = null;

                String parentAction = _parentElement.getAttributeValue("obvivia.action");
                String primaryEntityIdString = _parentElement.getAttributeValue("obvivia.primaryEntityId");

                // The walk climbs until an ancestor has a primary entity id. The parent action
                // read on the way belongs to that same ancestor, which is then the parent used for
                // matching.
                while (primaryEntityIdString == null && parentElement != null)
                {
                    parent = parentElement.getParent();
                    if (parent != null && parent instanceof Element)
                    {
                        parentElement = (Element)parent;
                        parentAction = parentElement.getAttributeValue("obvivia.action");
                        primaryEntityIdString = parentElement.getAttributeValue("obvivia.primaryEntityId");
                    }
                    else parentElement = null;
                }

                // Without any ancestor that has a primary entity id, the element is left without
                // an entity id.
                if (primaryEntityIdString == null)
                     return;
                else
                    // Set the primary Entity_ID from the parent that has one
                    _element.setAttribute("obvivia.primaryEntityId", primaryEntityIdString);

                // Children of an added parent are never matched, since the parent is new and
                // cannot have stored children. They get fresh entity ids. A null parent action
                // also skips matching.
                if (parentAction != null && ! parentAction.equalsIgnoreCase("a"))    // if parent is an add dont even try to match on a child entity
                {
                    if (component.getMatchCriteria().equalsIgnoreCase("ck"))
                    {
                        entityID = getChildMatchClientKey(obviviaElement, _element, parentElement);
                    }
                    else if (component.getMatchCriteria().equalsIgnoreCase("rm"))
                    {
                        entityID = getChildMatchRawMaterial(component, obviviaElement, _element, parentElement, _loadView);
                    }
                }

                if (entityID == null)
                {
                    entityID = dataService.getEntityId(connection, _element);
                }
                else
                {
                    // we have a match so if the action is set for this element
                    // and its not one of the protected actions
                    // then change it to an update ...
                    if (! DataUtilities.isProtectedAction(_element))
                        _element.setAttribute("obvivia.action", "n");
                }

                //set the element with the entity id attribute
                _element.setAttribute("obvivia.entityId", utilities.toIntegerString(entityID));
            }
        }
    }

    private boolean hasProdEntity(Double _entityID, Double _productID)
    {
        int nCount = 0;

        if (_entityID != null && _productID != null && connection != null)
        {
            try {
                String selectSql = new StringBuffer("SELECT count(*) ")
                                    .append(" FROM prod_entity ")
                                    .append(" WHERE entity_id = ").append(_entityID)
                                    .append(" AND prod_id = ").append(_productID).toString();

                Statement stmnt = connection.createStatement();
                ResultSet rs = stmnt.executeQuery(selectSql);

                if (rs.next())
                    nCount = rs.getInt(1);

                rs.close();
                stmnt.close();
            }
            catch (Exception e) {};
        }
        // Any failure leaves the count at zero, so an error reads as no product entity.
        return nCount > 0;
    }

    /**
     * returns true if the component for the passed in element is a primary component
     * @param _loadView
     * @param _element
     * @return
     */
    public boolean isPrimary(ObviviaLoadView _loadView, Element _element)
    {
        if (_loadView != null && _element != null)
        {
            ObviviaComponent component = (ObviviaComponent)_loadView.getEditView().findFromElement(_element);
            return isPrimaryComponent(component);
        }
        return false;
    }

    private boolean isPrimaryComponent(ObviviaComponent _component)
    {
        if (_component != null)
        {
            // A component with a null or zero parent rule id is primary.
            if (_component.getParentRuleId() == null || _component.getParentRuleId().doubleValue() == 0)
                return true;
        }
        return false;
    }

    /**
     * handles setting the matching criteria for a top level element. This is the
     * top level element in the incoming xml. This is similar to matchChildElement except
     * that it doesn't use a parent element to match, it uses the loadView object.
     * @param _loadView
     * @param _element
     * @param _parent
     * @param _passedEntityId
     * @return true if the element is a primary component
     * @throws ObviviaException if no matching component can be found
     */
    private boolean matchTopLevelElement(ObviviaLoadView _loadView, Element _element, Parent _parent, Double _passedEntityId)
        throws ObviviaException
    {
        ObviviaEditView editView = _loadView.getEditView();
        // For a top-level element, the passed entity id wins when it is positive. Otherwise only a
        // primary component can be matched; a non-primary component with no id fails the load.
        if (_element != null && _parent != null && editView != null)
        {
            Double entityID = null;

            // an entity id has been passed in, so use it
            if (_passedEntityId != null && _passedEntityId > 0)
            {
                entityID = _passedEntityId;
            }

            if (entityID == null)
            {
                ObviviaElement obviviaElement = _loadView.find(_element);
                ObviviaComponent component = (ObviviaComponent)editView.findFromElement(_element);

                if (isPrimaryComponent(component))
                {
                    if (component.getMatchCriteria().equalsIgnoreCase("ck"))
                    {
                        entityID = getPrimaryMatchClientKey(obviviaElement, _element, _loadView);
                    }
                    else if (component.getMatchCriteria().equalsIgnoreCase("rm"))
                    {
                        entityID = getPrimaryMatchRawMaterial(component, obviviaElement, _element, _loadView);
                    }
                }
                else
                {
                    //
                    // the top level component is a sub component
                    // or nested and no entity id was passed in,
                    // so fail the load
                    throw new ObviviaException("Top level component is not a primary but no entity ID passed from Obvivia");
                }

                // An unmatched primary gets a fresh id from the data service. Either way, the
                // entity id and the primary entity id are set to the same value.
                if (entityID == null)
                    entityID = dataService.getEntityId(connection, _element);
                else
                {
                    // we have a match so if the action is set for this element
                    // then change it to an update
                    if (! DataUtilities.isProtectedAction(_element))
                        _element.setAttribute("obvivia.action", "n");
                }

                //set the element with the entity id attribute
                _element.setAttribute("obvivia.entityId", utilities.toIntegerString(entityID));

                //set the element with the primary entity id attribute
                _element.setAttribute("obvivia.primaryEntityId", utilities.toIntegerString(entityID));

                // set the rule relation id but only for primary components
                _element.setAttribute("obvivia.ruleRelationId", utilities.toIntegerString(component.getRuleRelationId()));

                return true;
            }
            else
            {
                // With a passed id, the component is found through the rule relation stored for
                // that entity. The element tag must equal that component's tag or the load fails.
                Double ruleRelationId = dataService.getRuleRelationFromEntityId(connection, entityID);
                if (ruleRelationId != null)
                {
                    ObviviaComponent component = editView.getMappedItem(ruleRelationId);
                    if (component != null)
                    {
                        ObviviaElement obviviaElement = component.getObviviaElement();
                        if (obviviaElement != null)
                        {
                            if (_element.getName().compareTo(obviviaElement.getName()) != 0)
                            {
                                throw new ObviviaException(new StringBuffer("The entity ID, ")
                                                        .append(entityID)
                                                        .append(" passed for the subcomponent load is for a <")
                                                        .append(obviviaElement.getName()).append("> component. But the top level ")
                                                        .append("component in the xml is <").append(_element.getName())
                                                        .append(">").toString());
                            }

                            // For client-key components, a non-empty client key in the file must
                            // equal the stored entity's client key. The stored raw id is then kept
                            // as the old raw id before it is overwritten.
                            if (component.getMatchCriteria().equalsIgnoreCase("ck"))
                            {
                                //
                                // first let's make sure that the given top level component
                                // has the same client key as the one being loaded into
                                // if not, generate an error and fail the load
                                //
                                String clientKey = obviviaElement.getClientKeyValueFromElement(_element);
                                if (clientKey != null && clientKey.length() > 0)
                                {
                                    ObviviaEntityFactory vef = new ObviviaEntityFactory(connection);
                                    if (vef != null)
                                    {
                                        ObviviaEntity entity = vef.getEntityFromId(entityID);
                                        if (entity != null)
                                        {
                                            String clientKeyFromEntity = entity.getClientKey();
                                            if (clientKeyFromEntity != null && clientKeyFromEntity.length() > 0)
                                            {
                                                if (clientKey.compareTo(clientKeyFromEntity) != 0)
                                                {
                                                    throw new ObviviaException(new StringBuffer("The match criteria for ")
                                                                            .append(obviviaElement.getName())
                                                                            .append(" is client_key  and the client key's for the file and component being ")
                                                                            .append("overwritten do not match.").toString());
                                                }
                                                //
                                                // we're about to overwrite this prod_entity
                                                // so keep the raw id from it on the element
                                                //
                                                _element.setAttribute("obvivia.oldrawid", entity.getRawID().toString());
                                            }
                                        }
                                    }
                                }
                            }

                            // we have a match so if the action is set for this element
                            // then change it to an update
                            if (! DataUtilities.isProtectedAction(_element))
                                _element.setAttribute("obvivia.action", "n");

                            //set the element with the entity id attribute
                            _element.setAttribute("obvivia.entityId", utilities.toIntegerString(entityID));

                            //set the rule_relation_id on this element
                            _element.setAttribute("obvivia.ruleRelationId", utilities.toIntegerString(ruleRelationId));

                            //
                            // now figure out the primary entity id
                            // if the component is a top level element
                            // then set the primary entity id to be the entity id
                            //
                            if (obviviaElement.isTopLevel())
                            {
                                if (isPrimaryComponent(component))
                                {
                                    //set the element with the primary entity id attribute
                                    _element.setAttribute("obvivia.primaryEntityId", utilities.toIntegerString(entityID));
                                    return true;
                                }
                                else
                                {
                                    //
                                    // the top level component is nested under another
                                    // component, and the entity id that has been passed
                                    // in is for this sub component and not its primary
                                    // parent so set the Primary ID based on the data
                                    // for this entity
                                    //
                                    Double primaryId = dataService.getPrimaryEntityId(connection, entityID);
                                    if (primaryId != null && primaryId > 0)
                                    {
                                        //set the element with the primary entity id attribute
                                        _element.setAttribute("obvivia.primaryEntityId", utilities.toIntegerString(primaryId));

                                        // mark this element as not being a primary
                                        return false;
                                    }
                                    else
                                    {
                                        throw new ObviviaException(new StringBuffer("Could not find primary for subcomponent ")
                                                                .append("load of entity ").append(entityID).toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // if we've got this far then there's something wrong go generate that error
        // and get outta here
        throw new ObviviaException(new StringBuffer("Could not find a matching component for this top level xml element: " )
                                .append(_element.getName()).toString());
    }

    /**
     * does all the matching at the beginning of a full data load. If the top level
     * element of the incoming file cannot be matched then an exception will be generated
     * and the load will be aborted
     * @param _design
     * @param _element
     * @param _passedEntityId
     * @throws ObviviaException
     */
    public void matchElementToDB(ObviviaLoadView _design, Element _element, Double _passedEntityId)
        throws ObviviaException
    {
        // This is the full-load entry point. An element that already has both a positive entity id
        // and a positive primary entity id is only marked as an update, and no matching is run.
        Double testEntityId = DataUtilities.getEntityId(_element);

        //
        // if we don't have an entity_id on this element
        // and/or a primary entity_id
        //
        if (testEntityId == null || testEntityId <= 0 ||
            DataUtilities.getPrimaryEntityId(_element) <= 0)     // if no primary _entity_id exists then this is a new entity
        {
            // mark the start of the action
            // set action to 'a' if no action
            // already exists
            if ( ! DataUtilities.isProtectedAction(_element))
                _element.setAttribute("obvivia.action", "a");
        }
        else
        {
            // mark the start of the action
            // set action to 'n' (update) 
            // if no action already exists
            if ( ! DataUtilities.isProtectedAction(_element))
                _element.setAttribute("obvivia.action", "n");
            return;
        }

        Parent parent = _element.getParent();
        // The nested instanceof test repeats the outer condition, so any element parent goes to
        // child matching. A Document parent or no parent goes to top-level matching.
        if (parent != null && parent instanceof Element)
        {
            if (parent instanceof Element)
            {
                // this is not a top level element
                matchChildElement(_design, _element, (Element)parent);
            }
        }
        else
        {
            // here we handle a top level element
            matchTopLevelElement(_design, _element, parent, _passedEntityId);
        }
    }

    private Double getEntityIdByClientKey(Double parentEntityID, Double ruleRelationID, String clientKey)
    {
        PreparedStatement stmnt = null;
        ResultSet rs = null;

        String sql = new String("SELECT entity_id "
                                        + "FROM prod_entity  "
                                        + "WHERE parent_entity_id = ? "
                                        + " AND client_key = ? "
                                        + " AND rule_relation_id = ?");

        Double id = null;
        try
        {
            stmnt = connection.prepareStatement(sql);
            if (stmnt != null)
            {
                stmnt.setDouble(1, parentEntityID.doubleValue());
                stmnt.setString(2, clientKey);
                stmnt.setDouble(3, ruleRelationID.doubleValue());

                rs = stmnt.executeQuery();

                if (rs.next())
                {
                    double entityId = rs.getDouble("entity_id");
                    if (entityId > 0)
                    {
                        id = new Double(entityId);
                    }
                }
                rs.close();
            }
            stmnt.close();
        }
        catch(Exception ex)
        {
            dataService.debugOut(ex);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch(SQLException sqlex) {}
            try
            {
                if (stmnt != null)
                    stmnt.close();
            }
            catch(SQLException sqlex) {}
        }
        return id;
    }

    /**
     * this represents the partial data load version of this method. This one
     * works with sibling xml elements and tries to find a match.
     * @param _design
     * @param _element
     * @param _siblingEntityList
     * @throws ObviviaException
     */
    public void matchElementToDB(ObviviaLoadView _design, Element _element, Vector _siblingEntityList)
                throws ObviviaException
    {
        // This is the partial-load entry point. Pieces of the sibling entity list that get matched
        // are removed from it, so the caller's vector is changed.
        Double testEntityId = DataUtilities.getEntityId(_element);

        //
        // if we don't have an entity_id on this element
        // and/or a primary entity_id
        //
        if (testEntityId == null || testEntityId <= 0 ||
            DataUtilities.getPrimaryEntityId(_element) <= 0)     // if no primary _entity_id exists then this is a new entity
        {
            // mark the start of the action
            // set action to 'a' if no action
            // already exists
            if ( ! DataUtilities.isProtectedAction(_element))
                _element.setAttribute("obvivia.action", "a");
        }
        else
        {
            // mark the start of the action
            // set action to 'n' (update) 
            // if no action already exists and this is not a load from another product
            if ( ! DataUtilities.isProtectedAction(_element))
            {
                // When the element is loaded from another product, an existing action is left as
                // it is instead of being forced to an update.
                String otherProdLoad = _element.getAttributeValue("obvivia.load_other_product");
                if (otherProdLoad == null || otherProdLoad.length() == 0)
                    _element.setAttribute("obvivia.action", "n");
            }
            return;
        }

        Parent parent = _element.getParent(); 
        if (parent != null && parent instanceof Element)
        {

            ObviviaComponent component =
                        (ObviviaComponent)_design.getEditView().findFromElement(_element);

            // The primary entity id is copied from the nearest ancestor that has one before
            // matching, so the element carries it whatever the outcome.
            setPrimaryEntityIdFromAncestors(_design, _element);
            ObviviaElement obviviaElement = _design.find(_element);

            if (component != null)
            {
                Double entityId = null;

                /*
                    we search through the list of sibling entities
                    to find one with the same rule_relation_id as us and then
                    make sure its ck matches this element
                */
                Double rrId = component.getRuleRelationId();
                if (rrId != null && rrId > 0)
                {
                    if (component.getMatchCriteria().equalsIgnoreCase("ck"))
                    {
                        String clientKey = null;

                        if (obviviaElement != null)
                            clientKey = obviviaElement.getClientKeyValueFromElement(_element);

                        // Sibling entities are used first. The lookup below the parent entity by
                        // client key is run only when the sibling list is null or empty.
                        if (_siblingEntityList != null && _siblingEntityList.size() > 0)
                        {
                            for (int nI = 0; nI < _siblingEntityList.size(); nI++)
                            {
                                ObviviaEntity testEntity = (ObviviaEntity)_siblingEntityList.get(nI);
                                // A sibling entity is taken only when its rule relation and a
                                // non-empty client key both match. It is removed from the list so
                                // no later element can claim the same entity.
                                if (testEntity != null && testEntity.getRuleRelationId().doubleValue() == rrId.doubleValue())
                                {
                                    String testClientKey = testEntity.getClientKey();
                                    if (testClientKey != null && testClientKey.length() > 0 && clientKey != null && clientKey.length() > 0 && testClientKey.compareTo(clientKey) == 0)
                                    {
                                        entityId = testEntity.getId();
                                        _siblingEntityList.remove(testEntity);      // remove this from processing, we just used it
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            //
                            // the parent entity id might already have been set,
                            // so try to match below the parent by client key
                            //
                            double parentEntityId = getParentEntityId(_element);
                            // Zero here means the parent has no entity id attribute, so there is
                            // nothing to match under.
                            if (parentEntityId != 0 && rrId != null && rrId > 0 && clientKey != null && clientKey.length() > 0)
                                entityId = getEntityIdByClientKey(new Double(parentEntityId), rrId, clientKey);
                        }

                        //
                        // here we need to make one last check, we need to make
                        // sure that we aren't trying to use an entity id that 
                        // is already being used by one of our sibling elements.
                        //
                        Parent parentNode = _element.getParent();
                        if (entityId != null && parentNode != null && parentNode instanceof Element)
                        {
                            Element parentElement = (Element)parentNode;
                            List children = parentElement.getChildren();
                            if (children != null)
                            {
                                for (int nI = 0; nI < children.size(); nI++)
                                {
                                    Element sibling = (Element)children.get(nI);
                                    if (sibling.getName().compareTo(_element.getName()) == 0)
                                    {
                                        //
                                        // here we need to go get the entity
                                        // id of the sibling and make sure that the
                                        // one that we're trying to use isn't its own
                                        //
                                        String siblingEntityIDString = sibling.getAttributeValue("obvivia.entityId");
                                                
                                        if (siblingEntityIDString != null && siblingEntityIDString.length() > 0)
                                        {
                                            double siblingEntityID = Double.parseDouble(siblingEntityIDString);
                                            if (entityId.doubleValue() == siblingEntityID)
                                            {
                                                entityId = null;    // we're using the same entity id as a sibling
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (component.getMatchCriteria().equalsIgnoreCase("rm"))
                    {
                        if (_siblingEntityList != null)
                        {
                            for (int nI = 0; nI < _siblingEntityList.size(); nI++)
                            {
                                ObviviaEntity testEntity = (ObviviaEntity)_siblingEntityList.get(nI);
                                // Each sibling entity of this rule relation is tried in turn. Text
                                // components with raw class 4 match on text under that entity's
                                // parent, and any other class is matched as binary attachment
                                // data.
                                if (testEntity != null && testEntity.getRuleRelationId().doubleValue() == rrId.doubleValue())
                                {
                                    if (component.getRawClass() == ObviviaRawClass.TEXT)       // text
                                    {
                                        String text = DataUtilities.getTextFromElement(_element);
                                        if (text != null && text.length() > 0)
                                        {
                                            entityId = getChildMatchRawMaterialText(text, rrId, testEntity.getParentEntityId(), obviviaElement, _element);
                                        }
                                        else
                                            entityId = GetEmptyRawTextMatch(component.getRawTypeId(), 
                                                                            testEntity.getParentEntityId(), rrId, _element);
                                    }
                                    else        // binary, get the image / attachment data and try it
                                    {
                                        byte[] bytes = dataService.readAttachmentRow(dataService.getConnection(), _element);
                                        entityId = getEntityIdBlobMatch(bytes, obviviaElement, _element, rrId, _design.getProductId());
                                    }

                                    // The first positive match ends the search and takes that
                                    // sibling entity out of the list.
                                    if (entityId != null && entityId > 0)
                                    {
                                        _siblingEntityList.remove(testEntity);      // remove this from processing, we just used it
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (entityId == null)
                {
                    // When nothing matched, a new id comes from the data service. The action is
                    // forced to add even when it is protected, and the prevent-update-descendants
                    // marker is removed.
                    entityId = dataService.getEntityId(connection, _element);

                    //
                    // no match was found, so this is always logged as a new 'add'
                    //
                    _element.setAttribute("obvivia.action", "a");
                    _element.removeAttribute("obvivia.prevent_update_descendants");
                }
                else
                {
                    // we have a match so if the action is set for this element
                    // then change it to an update.
                    if (! DataUtilities.isProtectedAction(_element))
                        _element.setAttribute("obvivia.action", "n");
                }

                //set the element with the entity id attribute
                _element.setAttribute("obvivia.entityId", utilities.toIntegerString(entityId));
            }
        }
        else
        {
            // Partial-load top-level elements never get a passed entity id, so primary components
            // must be matched by their criteria or the load fails.
            matchTopLevelElement(_design, _element, parent, null);
        }
    }

    public ObviviaEntity matchEntityToTarget(ObviviaEntity _sourceEntity, Vector _targetChildren, ObviviaComponent _targetComponent)
        throws ObviviaException
    {
        if (_sourceEntity != null && _targetChildren != null &&
            _targetComponent != null && (! _targetChildren.isEmpty()))
        {
            Vector victor = new Vector();
            Enumeration enumeration = _targetChildren.elements();

            while (enumeration.hasMoreElements())
            {
                ObviviaEntity temp = (ObviviaEntity)enumeration.nextElement();
                // Only target children whose rule relation equals the target component's id are
                // candidates. They are then matched by client key or raw id according to the
                // component's match criteria.
                if (temp.getRuleRelationId().doubleValue() == _targetComponent.getId().doubleValue())
                    victor.add(temp);
            }

            if (_targetComponent.getMatchCriteria().equalsIgnoreCase("ck"))
            {
                return findEntityByClientKey(_sourceEntity, victor);
            }
            else if (_targetComponent.getMatchCriteria().equalsIgnoreCase("rm"))
            {
                return findEntityByRawId(_sourceEntity, victor);
            }
        }
        return null;
    }

    private Double getEntityIdFromProcessingInstruction(Parent parent)
    {
        Double retVal = null;
        // The entity id is read from the first processing instruction at document level that has a
        // non-empty entity_id pseudo attribute.
        if (parent != null && parent instanceof Document)
        {
            Document doc = (Document)parent;
            List list = doc.getContent();
            if (list != null)
            {
                for (int nI = 0; nI < list.size(); nI++)
                {
                    Content content = (Content)list.get(nI);
                    if (content != null && content instanceof ProcessingInstruction)
                    {
                        ProcessingInstruction pi = (ProcessingInstruction)content;
                        String entityIdString = pi.getPseudoAttributeValue("entity_id");
                        if (entityIdString != null && entityIdString.length() > 0)
                        {
                            retVal = new Double(Double.parseDouble(entityIdString));
                            break;
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     *  this should get a match on the prod entity table by using the passed in element
     * and its obvivia tag
     * @param _obviviaElement
     * @param _element
     * @param _lv
     * @return
     */
    private Double getPrimaryMatchClientKey(ObviviaElement _obviviaElement, Element _element, ObviviaLoadView _lv)
        throws ObviviaException
    {
        Double retVal = null;

        if (dataService != null && _obviviaElement != null &&
            _element != null && _lv != null)
        {
            String clientKey = _obviviaElement.getClientKeyValueFromElement(_element);
            if (clientKey != null && clientKey.length() > 0)
            {
                Double ruleRelationId = _obviviaElement.getRuleRelationId();
                if (ruleRelationId != null)
                {
                    Double prodId = _lv.getProductId();
                    if (prodId != null)
                    {
                        // The search is limited to one product. The client key is bound as a
                        // parameter and the numeric ids are inlined. When several rows match, the
                        // first returned row is used.
                        String sql = new StringBuffer("SELECT entity_id, raw_id FROM prod_entity WHERE ")
                                        .append("prod_id = ").append(prodId.toString())
                                        .append(" AND client_key = ? ")
                                        .append(" AND rule_relation_id = ").append(ruleRelationId.toString()).toString();

                        PreparedStatement select = null;
                        ResultSet results = null;
                        try
                        {
                            select = connection.prepareStatement(sql);
                            select.setString(1, clientKey);
                            if (select.execute())
                            {
                                results = select.getResultSet();
                                if (results.next())
                                {
                                    retVal = new Double(results.getDouble("entity_id"));
                                    _element.setAttribute("obvivia.oldrawid", Double.toString(results.getDouble("raw_id")));
                                }

                                results.close();
                            }
                            select.close();
                        } catch (Exception ex)
                        {
                            throw new ObviviaException(new StringBuffer("Error in MatchProcessor.getPrimaryMatchClientKey : ").append(ex.getMessage()).toString());
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * goes and sees if we have a match for this binary blob.
     *
     * First the entity blob hash is checked for an entity already matched
     * to the raw id of the element's attachment with the same rule relation
     * and parent entity. If none is found the data service is asked for a
     * matching raw id and the prod_entity holding it is looked up; a match
     * found that way is then added to the entity blob hash.
     *
     * @param _bytes
     * @param _obviviaElement
     * @param _element
     * @param _ruleRelationId
     * @param _prodId
     * @return
     */
    private Double getEntityIdBlobMatch(byte[] _bytes, ObviviaElement _obviviaElement, Element _element, Double _ruleRelationId, Double _prodId)
    {
        Double entityId = null;
        Double entitySeqNo = null;

        Double parentEntityId = new Double(DataUtilities.getParentEntityId(_element));
        String attachmentIdString = _element.getAttributeValue("obvivia.attachmentId");

        // The entity blob hash is created on first use, so later calls and AddEntityBlobToHash can
        // rely on it being there.
        if (dataService.getEntityBlobHash() == null)
        {
            Hashtable hash = new Hashtable();
            dataService.setEntityBlobHash(hash);
        }

        // is it a dup?
        if (attachmentIdString != null && attachmentIdString.length() > 0)
        {
            Double rawId = null;
            Double attachmentId = new Double(attachmentIdString);

            rawId = (Double)dataService.getHashAttachments().get(attachmentId);
            if (rawId != null)
            {
                Vector matches = (Vector)dataService.getEntityBlobHash().get(rawId);
                if (matches != null)
                {
                    // The loop does not break, so when several cached entities qualify, the last
                    // one wins.
                    for (int nI = 0; nI < matches.size(); nI++)
                    {
                        ObviviaEntity ve = (ObviviaEntity)matches.get(nI);
                        if (ve.getRuleRelationId().doubleValue() == _ruleRelationId.doubleValue())
                        {
                            // check the parent Entity Id
                            Double testParentEntityId = ve.getParentEntityId();
                            if (testParentEntityId == null && parentEntityId.doubleValue() == 0)
                            {
                                entityId = ve.getId();
                                // Sequence number, duplicate flag and old raw id are recorded only
                                // for top-level blobs, where parent is zero.
                                if (parentEntityId.doubleValue() == 0)
                                {
                                    _element.setAttribute("obvivia.sequence", ve.getEntitySequenceNumber().toString());
                                    _element.setAttribute("obvivia.duplicate.found", "yes");
                                    _element.setAttribute("obvivia.oldrawid", ve.getRawID().toString());
                                }
                            }
                            else if (testParentEntityId.doubleValue() == parentEntityId.doubleValue())
                            {
                                entityId = ve.getId();
                                if (parentEntityId.doubleValue() == 0)
                                {
                                    _element.setAttribute("obvivia.sequence", ve.getEntitySequenceNumber().toString());
                                    _element.setAttribute("obvivia.duplicate.found", "yes");
                                    _element.setAttribute("obvivia.oldrawid", ve.getRawID().toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (entityId == null)
        {
            try
            {
                Double rawId = dataService.getMatchRawMaterialBlob(_bytes, _obviviaElement, _element, _ruleRelationId, _prodId);
                if (rawId != null)
                {
                    String sql = null;

                    // A top-level blob (parent zero) also matches rows whose parent is null or
                    // zero, and it reads the sequence number so the existing order can be kept.
                    if (parentEntityId != null && parentEntityId.doubleValue() != 0)
                    {
                        sql = new String(new StringBuffer("SELECT entity_id FROM prod_entity  WHERE prod_id = ")
                                                                    .append(_prodId).append(" AND parent_entity_id = ")
                                                                    .append(parentEntityId).append(" AND rule_relation_id = ")
                                                                    .append(_ruleRelationId).append(" AND raw_id = ").append(rawId).toString());
                    }
                    else
                    {
                        // make sure we get the correct sequence here
                        sql = new String(new StringBuffer("SELECT entity_id, entity_seq_no FROM prod_entity  WHERE prod_id = ")
                                                                    .append(_prodId).append(" AND ( parent_entity_id IS NULL OR parent_entity_id = 0 )").append(" AND rule_relation_id = ")
                                                                    .append(_ruleRelationId).append(" AND raw_id = ").append(rawId).toString());
                    }

                    Statement select = null;
                    ResultSet results = null;

                    select = connection.createStatement();
                    if (select.execute(sql))
                    {
                        results = select.getResultSet();
                        if (results.next())
                        {
                            entityId = new Double(results.getDouble("entity_id"));
                            if (parentEntityId == null || parentEntityId.doubleValue() == 0)
                            {
                                double tempSeq = results.getDouble("entity_seq_no");
                                if (tempSeq > 0)
                                {
                                    entitySeqNo = new Double(tempSeq);
                                    _element.setAttribute("obvivia.sequence", entitySeqNo.toString());
                                }
                            }
                        }

                        results.close();
                    }
                    select.close();
                }

                //
                // remember a match for an attachment
                // in the entity blob hash
                if (entityId != null && attachmentIdString != null)
                {
                    ObviviaEntity ve = new ObviviaEntity(entityId);
                    ve.setRuleRelationId(_ruleRelationId);
                    ve.setParentEntityId(parentEntityId);
                    if (entitySeqNo != null)
                        ve.setEntitySequenceNumber(entitySeqNo);
                    dataService.AddEntityBlobToHash(rawId, ve);
                }
            }
            catch (Exception ex)
            {
                System.out.println(new StringBuffer("Error in MatchProcessor.getEntityIdBlobMatch : ").append(ex.getMessage()).toString());
            }
        }
        return entityId;
    }

    /**
     * returns a match on a prod entity for this element
     * @param _component
     * @param _obviviaElement
     * @param _element
     * @param _lv
     * @return
     */
    private Double getPrimaryMatchRawMaterial(ObviviaComponent _component, ObviviaElement _obviviaElement, Element _element, ObviviaLoadView _lv)
        throws ObviviaException
    {
        Double retVal = null;
        if (dataService != null && _component != null &&
            _element != null && _lv != null && _obviviaElement != null)
        {
            Double ruleRelationId = _obviviaElement.getRuleRelationId();
            if (ruleRelationId != null)
            {
                Double prodId = _lv.getProductId();
                if (prodId != null)
                {
                    // Raw class 4 is matched as text and raw class 5 as a binary attachment. Any
                    // other class returns null, and a new entity id is then taken.
                    if (_component.getRawClass() == ObviviaRawClass.TEXT)       // text
                    {
                        String text = DataUtilities.getTextFromElement(_element);
                        // Empty text is never matched for a primary, unlike child matching, which
                        // falls back to the empty raw text lookup.
                        if (text != null && text.length() > 0)
                        {
                            // this sql statement will get a resultset that will
                            // have in pieces each and every entity that matches
                            // our search paramaters.
                            String sql = new StringBuffer("SELECT pe.entity_id as ID, rt.text, rt.raw_seq_no as Seq, pe.raw_id as rawId ")
                                        .append(" FROM prod_entity pe, raw_text rt")
                                        .append(" WHERE pe.prod_id = ").append(prodId.toString())
                                        .append(" AND pe.rule_relation_id = ").append(ruleRelationId.toString())
                                        .append(" AND rt.raw_id = pe.raw_id ")
                                        .append(" ORDER BY pe.entity_id, rt.raw_seq_no").toString();

                            Statement select = null;
                            ResultSet results = null;
                            try
                            {
                                select = connection.createStatement();
                                if (select.execute(sql))
                                {
                                    results = select.getResultSet();
                                    double currentEntityId = 0;
                                    double currentRawId = 0;
                                    String currentText = null;
                                    while (results.next())
                                    {
                                        double tempId = results.getDouble("ID");
                                        // Consecutive rows with the same id are chunks of one
                                        // text, so each chunk is appended. For example, rows
                                        // (7,"ab"),(7,"cd"),(9,"x") give "abcd" for entity 7,
                                        // which is compared when the row for 9 arrives.
                                        if (currentEntityId == tempId)
                                        {
                                            currentText += results.getString("text");
                                        }
                                        else
                                        {
                                            // time to check for a match
                                            if (currentText != null && currentText.equals(text))
                                            {
                                                retVal = new Double(currentEntityId);
                                                _element.setAttribute("obvivia.oldrawid", Double.toString(currentRawId));
                                                break;
                                            }
                                            // This resets the accumulator to the first chunk of
                                            // the next entity. Its raw id is kept so a match can
                                            // record it as the old raw id.
                                            currentEntityId = tempId;
                                            currentText = new String(results.getString("text"));
                                            currentRawId = results.getDouble("rawId");
                                        }
                                    }

                                    // we need to check this here because we don't check the results
                                    // in the loop unless we have a break of the entityId's
                                    if (retVal == null)
                                    {
                                        if (currentText != null && currentEntityId > 0)
                                        {
                                            // we have a different check here since it's possible
                                            // for there to only be one record returned and so we
                                            // won't hit the 'else' above even once.
                                            if (currentText.equals(text))
                                                retVal = new Double(currentEntityId);
                                        }
                                    }
                                    
                                    results.close();
                                }

                                select.close();
                            } catch (Exception ex)
                            {
                                throw new ObviviaException(new StringBuffer("Error in MatchProcessor.getPrimaryMatchRawMaterial : ").append(ex.getMessage()).toString());
                            }
                        }
                    }
                    else if (_component.getRawClass() == ObviviaRawClass.MULTIMEDIA)       // binary
                    {
                        byte[] bytes = dataService.readAttachmentRow(dataService.getConnection(), _element);
                        retVal = getEntityIdBlobMatch(bytes, _obviviaElement, _element, ruleRelationId, prodId);
                    }
                }
            }
        }
        return retVal;
    }

    private ObviviaEntity findEntityByRawId(ObviviaEntity _sourceEntity, Vector _targetChildren)
        throws ObviviaException
    {
        if (_targetChildren != null && (! _targetChildren.isEmpty()) && _sourceEntity != null)
        {
            Enumeration enumeration = _targetChildren.elements();
            while (enumeration.hasMoreElements())
            {
                ObviviaEntity testEntity = (ObviviaEntity)enumeration.nextElement();
                // The first candidate with the same raw id as the source is returned.
                if (testEntity.getRawID().doubleValue() == _sourceEntity.getRawID().doubleValue())
                    return testEntity;
            }
        }
        return null;
    }

    /**
     * gets a match on the possible children below this parent entity
     * @param _component
     * @param _obviviaElement
     * @param _element
     * @param _parent
     * @param _loadView
     * @return
     */
    private Double getChildMatchRawMaterial(ObviviaComponent _component, ObviviaElement _obviviaElement, Element _element,
                                                Element _parent, ObviviaLoadView _loadView)
        throws ObviviaException
    {
        Double retVal = null;
        if (dataService != null && _component != null &&
            _element != null && _parent != null && _obviviaElement != null)
        {
            Double ruleRelationId = _obviviaElement.getRuleRelationId();
            if (ruleRelationId != null)
            {
                // The parent must carry a numeric entity id attribute. A missing attribute makes
                // the Double constructor throw rather than produce null.
                Double parentEntityId = new Double(_parent.getAttributeValue("obvivia.entityId"));
                if (parentEntityId != null)
                {
                    if (_component.getRawClass() == ObviviaRawClass.TEXT)           // text
                    {
                        String text = DataUtilities.getTextFromElement(_element);
                        if (text != null && text.length() > 0)
                        {
                            retVal = getChildMatchRawMaterialText(text, ruleRelationId, parentEntityId, _obviviaElement, _element);
                        }
                        else
                        {
                            // we found an empty text node so let's try to match it
                            // against whats out in the DB
                            retVal = GetEmptyRawTextMatch(_component.getRawTypeId(), parentEntityId, ruleRelationId, _element);
                        }
                    }
                    else      // image/binary
                    {
                        byte[] bytes = dataService.readAttachmentRow(dataService.getConnection(), _element);
                        retVal = getEntityIdBlobMatch(bytes, _obviviaElement, _element, ruleRelationId, _loadView.getProductId());
                    }
                }
            }
        }
        return retVal;
    }

    private ObviviaEntity findEntityByClientKey(ObviviaEntity _sourceEntity, Vector _targetChildren)
        throws ObviviaException
    {
        ObviviaEntity retValEntity = null;
        if (dataService != null && _sourceEntity != null && _targetChildren != null && (! _targetChildren.isEmpty()))
        {
            String clientKey = _sourceEntity.getClientKey();

            // A source with no client key never matches.
            if (clientKey != null && clientKey.length() > 0)
            {
                Enumeration enumeration = _targetChildren.elements();
                while (enumeration.hasMoreElements())
                {
                    ObviviaEntity testtargetEntity = (ObviviaEntity)enumeration.nextElement();
                    String testClientKey = testtargetEntity.getClientKey();
                    if (testClientKey != null && testClientKey.length() > 0)
                    {
                        if (testClientKey.compareTo(clientKey) == 0)
                        {
                            return testtargetEntity;
                        }
                    }
                }
            }
            else return null;
        }
        return retValEntity;
    }

    private Double getChildMatchClientKey(ObviviaElement _obviviaElement, Element _element, Element _parent)
        throws ObviviaException
    {
        Double retVal = null;
        if (dataService != null && _obviviaElement != null &&
            _element != null && _parent != null)
        {
            String clientKey = _obviviaElement.getClientKeyValueFromElement(_element);
            if (clientKey != null && clientKey.length() > 0)
            {
                Double ruleRelationId = _obviviaElement.getRuleRelationId();
                if (ruleRelationId != null)
                {
                    // As in the raw material match, the parent's entity id attribute has to be
                    // present and numeric before the query runs.
                    Double parentEntityId = new Double(_parent.getAttributeValue("obvivia.entityId"));
                    if (parentEntityId != null)
                    {
                        String sql = new StringBuffer("SELECT entity_id, raw_id FROM prod_entity ")
                                        .append("WHERE parent_entity_id = ").append(parentEntityId.toString())
                                        .append(" AND client_key = ? ")
                                        .append(" AND rule_relation_id = ").append(ruleRelationId.toString()).toString();

                        PreparedStatement select = null;
                        ResultSet results = null;
                        try
                        {
                            select = connection.prepareStatement(sql);
                            select.setString(1, clientKey);
                            if (select.execute())
                            {
                                results = select.getResultSet();
                                if (results.next())
                                {
                                    retVal = new Double(results.getDouble("entity_id"));
                                    _element.setAttribute("obvivia.oldrawid", Double.toString(results.getDouble("raw_id")));
                                }

                                results.close();
                            }
                            select.close();
                        } catch (Exception ex)
                        {
                            throw new ObviviaException(new StringBuffer("Error while trying to match by client key for element ").append(_element.getName())
                                    .append(" in MatchProcessor.getChildMatchClientKey : ").append(ex.getMessage()).toString());
                        }
                    }
                }
            }
        }
        return retVal;
    }

    public Double getChildMatchRawMaterialText(String _text, Double _ruleRelationId, Double _parentEntityId, 
                                                    ObviviaElement _obviviaElement, Element _element) 
        throws ObviviaException
    {
        //
        // strip the CR's and LF's out of the text when the
        // element has the CR/LF load replacement processing option
        if (_obviviaElement != null && _obviviaElement.getProcessingOption("bypass_CR_LF_replacements", "load_replacements") != null)
            _text = DataUtilities.cleanUpCarraigeReturns(_text);

        Double retVal = null;
        if (connection != null && _text != null && _ruleRelationId != null && _parentEntityId != null)
        {
            // this sql statement will get a resultset that will
            // have in pieces each and every entity that might match
            // our search paramaters.
            String sql = new StringBuffer("SELECT pe.entity_id as ID, pe.raw_id as rawId, rt.text, rt.raw_seq_no as Seq ")
                        .append(" FROM prod_entity pe, raw_text rt")
                        .append(" WHERE pe.parent_entity_id = ").append(_parentEntityId.toString())
                        .append(" AND pe.rule_relation_id = ").append(_ruleRelationId.toString())
                        .append(" AND rt.raw_id = pe.raw_id ")
                        .append(" ORDER BY pe.entity_id, rt.raw_seq_no").toString();

            Statement select = null;
            ResultSet results = null;
            try
            {
                select = connection.createStatement();
                if (select.execute(sql))
                {
                    results = select.getResultSet();
                    double currentEntityId = 0;
                    double currentRawId = 0;
                    String currentText = null;
                    while (results.next())
                    {
                        double tempId = results.getDouble("ID");
                        // Chunks of the same entity are appended in raw sequence order to rebuild
                        // the full stored text before comparing.
                        if (currentEntityId == tempId)
                        {
                            currentText += results.getString("text");
                        }
                        else
                        {
                            // time to check for a match
                            if (currentText != null && currentText.equals(_text))
                            {
                                retVal = new Double(currentEntityId);
                                _element.setAttribute("obvivia.oldrawid", Double.toString(currentRawId));
                                break;
                            }
                            // When a new entity id starts, the previous entity has already been
                            // compared above. Its id, raw id and first chunk now become the
                            // current accumulation.
                            currentEntityId = tempId;
                            currentRawId = results.getDouble("rawId");
                            currentText = new String(results.getString("text"));
                        }
                    }

                    // we need to check this here because we don't check the results
                    // in the loop unless we have a break of the entityId's
                    if (retVal == null)
                    {
                        if (currentText != null && currentEntityId > 0)
                        {
                            // we have a different check here since it's possible
                            // for there to only be one record returned and so we
                            // won't hit the 'else' above even once.
                            if (currentText.equals(_text))
                                retVal = new Double(currentEntityId);
                        }
                    }
                    results.close();
                }

                select.close();
            } catch (Exception ex)
            {
                throw new ObviviaException(new StringBuffer("Error while trying to get raw material match for ").append(_element.getName())
                                .append(" in MatchProcessor.getChildMatchRawMaterialText : ").append(ex.getMessage()).toString());
            }
        }
        return retVal;
    }

    /*
        gets an empty text record match against whats in the DB.
        This will return null if there is no match.
    */
    public Double GetEmptyRawTextMatch(Double _rawTypeId, Double _parentEntityId, Double _ruleRelationId, Element _element)
        throws ObviviaException
    {
        double entityID = 0;
        try
        {
            // This is an outer join (old-style (+) syntax) on the raw text index, kept only where
            // the index row is null. The result is raw material of this type with no indexed text,
            // under the given parent and rule relation.
            String sql = new String(new StringBuffer("SELECT pe.entity_id as entityID, pe.raw_id as rawId ")
                                                        .append(" FROM raw_material rm, raw_text_index rti, prod_entity pe")
                                                        .append(" WHERE rm.raw_type_id = ").append(_rawTypeId)
                                                        .append(" AND rti.raw_id(+) = rm.raw_id ")
                                                        .append(" AND rti.raw_id IS NULL")
                                                        .append(" AND pe.parent_entity_id = ").append(_parentEntityId)
                                                        .append(" AND pe.rule_relation_id = ").append(_ruleRelationId)
                                                        .append(" AND pe.raw_id = rm.raw_id").toString());
            Statement select = connection.createStatement();

            if (select.execute(sql))
            {
                ResultSet results = select.getResultSet();
                if (results.next())
                {
                    entityID = results.getDouble("entityID");
                    _element.setAttribute("obvivia.oldrawid", Double.toString(results.getDouble("rawId")));
                }
                results.close();
            }
            select.close();
        }
        catch(SQLException sqlEx)
        {                 
            throw new ObviviaException(new StringBuffer("Error in MatchProcessor.GetEmptyRawTextMatch : ").append(sqlEx.getMessage()).toString());
        }

        // An entity id of zero or less counts as no match, so the caller gets null rather than
        // zero.
        if (entityID > 0)
            return new Double(entityID);

        return null;
    }

    /**
     * checks that the element is loaded under the right component by comparing
     * its component with the component of the nearest tracked ancestor.
     * @param _loadView
     * @param _element
     * @return
     */
    public boolean CheckForMismatchedLoadComponent(ObviviaLoadView _loadView, Element _element)
    {

        //
        // here we will walk the parent elements looking for
        // one that has the attribute 'obvivia.tracked' on it
        //
        // we will take the tag of that parent and of this element
        // (_element) and search the design for it.
        //
        // the component found must have a parent rule id equal
        // to the rule id of the component of the tracked parent.
        //
        // If this is all true then we consider it true.
        //
        Parent parent = _element.getParent();
        if (parent != null && parent instanceof Element)
        {
            String parentTag = null;

            // The walk climbs to the nearest ancestor marked as tracked. The check uses the design
            // path of that ancestor's tag followed by this element's tag.
            while (parent != null && parent instanceof Element)
            {
                Element parentEle = (Element)parent;
                Attribute attr = parentEle.getAttribute("obvivia.tracked");
                if (attr != null)
                {
                    parentTag = new String(new StringBuffer("<").append(parentEle.getName()).append(">").toString());
                    break;
                }

                parent = parentEle.getParent();
            }

            if (parentTag != null)
            {
                String searchString = new String(new StringBuffer(parentTag)
                                        .append("<").append(_element.getName())
                                        .append(">").toString());

                ObviviaElement obviviaElement = _loadView.find(searchString);
                if (obviviaElement != null)
                {
                    // The parent still refers to the tracked ancestor here, because the loop broke
                    // on it.
                    Element parentEle = (Element)parent;
                    String parentRRIdString = parentEle.getAttributeValue("obvivia.ruleRelationId");

                    if (parentRRIdString != null)
                    {
                        ObviviaComponent obviviaComponent = _loadView.getEditView().getMappedItem(obviviaElement.getRuleRelationId());
                        ObviviaComponent parentObviviaComponent = _loadView.getEditView().getMappedItem(new Double(parentRRIdString));

                        if (obviviaComponent != null && parentObviviaComponent != null)
                        {
                            // The element's component must be a direct child rule of the tracked
                            // ancestor's component.
                            if (obviviaComponent.getParentRuleId().doubleValue() == parentObviviaComponent.getRuleId().doubleValue())
                                return true;        // parent tags match and so does the parent rule id
                        }
                    }
                }
            }

            //
            // either no tracked parent was found or we
            // could not verify the pair of components
            //
            return false;
        }
        else
            _element.setAttribute("obvivia.tracked", "yes");

        //
        // the element is at the top of the document, so
        // mark it as tracked and accept it.
        return true;
    }
}
