package com.obvivia.design;

import com.obvivia.exceptions.ObviviaException;
import com.obvivia.utilities.utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements the read-only methods for building representations of
 * collection entities.
 */
public class ObviviaEntityFactory 
{

  //
  // data member declaration
  //
  private Connection  connection = null;  
  
  
  //
  //methods
  //
  
  //constructor
  public ObviviaEntityFactory(Connection _connection)
  {
    // The connection belongs to the caller; this class opens and closes statements on it but never
    // closes the connection itself.
    this.connection = _connection;
  }

  
  //get the connection
  private Connection getConnection()
  {
    return this.connection;
  }

 
  /**
   * Accepts an entity ID and returns the product ID that corresponds to it.
   */
  public Double getProductIdFromEntityId(Double _entityId)
    throws ObviviaException
  {
    // Stays null unless a row with a positive prod_id is found.
    Double prodId = null;

    // Build up the SQL select statement we need to run.
    String selectSQL = (new StringBuffer( "SELECT prod_id FROM prod_entity WHERE entity_id = " )).append(_entityId).toString();

    Statement stmt = null;
    ResultSet results = null;
    try
    {
      stmt = connection.createStatement();
      if (stmt != null && stmt.execute(selectSQL))
      {
        results = stmt.getResultSet();
        if (results.next())
        {
          double dbl = results.getDouble("prod_id");
          // Non-positive values, including the 0 that a SQL NULL reads as, are returned as null,
          // the same as when no row is found.
          if (dbl > 0)
          {
            prodId = new Double(dbl);
          }
        }
        results.close();
        stmt.close();
      }
    }
    catch (Exception e)
    {
      // Only the message is carried over into the ObviviaException.
      throw new ObviviaException(e.getMessage());
    }
    finally
    {
      // Closing a JDBC object a second time has no effect, so the finally block can close again
      // whatever the try block already closed; errors on close are ignored.
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (stmt != null) { stmt.close(); } } catch (SQLException e1) {}
    }

    return prodId;
  }

	/**
	 * This method populates the MM info for the entity passed in
	 */
	public void populateMMInfo( ObviviaEntity _entity )
		throws ObviviaException
	{
	  // Build up the SQL select statement we need to run.
		String sqlSelect = 
		  (new StringBuffer(   "SELECT mm_pathname, mm_description, file_extension, mm_status_flag "  ))
			.append(                               "FROM	mm, prod_entity pe "                           )
			.append(                              "WHERE mm.raw_id = pe.raw_id "                           )
			.append(                              "AND	pe.entity_id = "                                 )
		  .append(              _entity.getId()                                                          )
			.toString                        (     ); 
			
		Statement    stmt  =  null;
    ResultSet results  =  null;
		try
		{
			stmt           = connection.createStatement();
			if (stmt != null && 
					stmt.execute(sqlSelect))
			{
		    // Only the first row is read; any further rows for the same entity are ignored.
		    results      = stmt.getResultSet();
		    // We expect that the query for which we are populating is only going to return one row.
		    // Peel off the MM - related fields here, and set them on the entity.
		    if (results.next())
		    {
		    	// MM pathname.
		    	String pathname = results.getString("mm_pathname");
		    	// Each field is set only when it is non-empty, so values the entity already holds
		    	// are kept when a column is NULL or blank.
		    	if (pathname != null && pathname.length() > 0 )
		    		_entity.setMmFilename( pathname );
		    	// mm_description
		    	String description = results.getString("mm_description");
		    	if (description != null && description.length() > 0 )
		    		_entity.setMmDescription( description );
		    	// file extension.
		    	String extension = results.getString("file_extension");
		    	if (extension != null && extension.length() > 0 )
		    		_entity.setMmExtension( extension );
		    	// mm_status_flag
		    	String flag = results.getString("mm_status_flag");
		    	if (flag != null && flag.length() > 0 )
		    		_entity.setMmStatusFlag( flag );
		    }
	
			  results.close  (      );
			  stmt.close     (      );
			}
		}

    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (stmt    != null) { stmt.close();    } } catch (SQLException e1) {}
    }
	}

  /**
   * Adds one attribute per prod_entity_attribute row of the entity, with the attribute's sgml_name
   * as its name.
   */
  public void populateAttributes( ObviviaEntity _entity )
    throws ObviviaException
  {
    //create the select statement
    String selectSQL =
      (new StringBuffer (  "SELECT al.sgml_name as attrName, pea.seq_no as sequenceNo, "   ))
      .append(             " pea.varchar2_var as attrValue, pea.attribute_link_id as attributeLinkId ")
      .append (                         " FROM attribute_link al, prod_entity_attribute pea "           ) 
      .append (                         " WHERE al.attribute_link_id = pea.attribute_link_id "           )
      .append (                         " AND pea.entity_id = ? "                                        )
      .append (                         " ORDER BY attrName, sequenceNo"                                 )
      .toString                        (		);
      
    PreparedStatement select  =  null;
    ResultSet results  =  null;
    try  {
      select = this.getConnection().prepareStatement( selectSQL );
      if (select != null) {
          // A PreparedStatement binds the id as a double; a null entity id fails when it is
          // auto-unboxed, and the failure surfaces as a ObviviaException.
          select.setDouble(1, _entity.getId());
          results = select.executeQuery();
          while (results.next()) {
              Double linkId = new Double(results.getDouble("attributeLinkId"));
              Double sequenceNo = new Double(results.getDouble("sequenceNo"));
              // Rows are stored in the order of the SQL ORDER BY, by attribute name and then by
              // sequence number, so repeated values of one attribute stay in sequence order.
              if (linkId != null && sequenceNo != null)
              {
                  _entity.addAttribute(linkId, 
                                        sequenceNo, 
                                        results.getString("attrName"), 
                                        results.getString("attrValue"));
              }
          }
           
          results.close();
          select.close();
      }
    }
    catch ( Exception e ) {
      throw new ObviviaException( e.getMessage() );
    }
    finally
    {
      try  {if (results!=null) results.close(); } catch (SQLException e1) {}
      try  {if (select!=null) select.close();   } catch (SQLException e1) {}
    }
  }
  
  /**
   * Returns an entity representation given an id and its raw class.
   */
  public ObviviaEntity getEntityFromId(Double _entityId, int _rawClass)
    throws ObviviaException
  {
    ObviviaEntity entity = null;

    // Build up the SQL select statement we need to run.
    String selectSQL = buildEntityQuery((new StringBuffer(" AND pe.entity_id = ")).append(_entityId.doubleValue()).toString());

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        if (results.next())
        {
          // This setRawClass runs after populateEntity, so the caller's _rawClass overrides the
          // rawClass column that the query just set.
          entity = new ObviviaEntity(_entityId);
          // Populate the entity using values from the result set.
          populateEntity(results, entity);
          // Seed the entity with its raw class.
          entity.setRawClass(_rawClass);
          // Retrieve the attributes back out.
          populateAttributes(entity);
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
    }

    return entity;
  }
  
  /**
   * Returns a primary entity representation of the given entity if it is a
   * primary entity, otherwise null.
   */
  public ObviviaPrimaryEntity getPrimaryEntityIfPrimary(ObviviaEntity _entity)
    throws ObviviaException
  {
    ObviviaPrimaryEntity vpe = null;

    Double parentEntityId = _entity.getParentEntityId();
    // getDouble returns 0 for a SQL NULL, so a parent id of 0 is treated the same as no parent; in
    // either case the entity counts as primary.
    if (parentEntityId == null || parentEntityId.doubleValue() == 0)
    {
      vpe = new ObviviaPrimaryEntity(_entity); // entity is primary; make primary entity out of it

      // Build up the SQL select statement we need to run.
      String selectSQL = new String(
            (new StringBuffer("SELECT alpha_tag, primary_seq_no ")
      ).append( " FROM primary_prod_entity "
      ).append( " WHERE primary_entity_id = "
      ).append( vpe.getId()
      ).toString() );

      Statement select = null;
      ResultSet results = null;
      try
      {
        select = getConnection().createStatement();
        if (select.execute(selectSQL))
        {
          results = select.getResultSet();
          if (results.next())
          {
            String alphaTag = results.getString("alpha_tag");
            if (alphaTag != null)
            {
              vpe.setPrimaryAlphaTag(alphaTag);
            }
            double seqno = results.getDouble("primary_seq_no");
            // A sequence number of 0, which is also what a SQL NULL reads as, is treated as absent
            // and left unset.
            if (seqno > 0)
            {
              vpe.setPrimarySequnceNo(new Double(seqno));
            }
          }
          results.close();
        }

        select.close();
      }
      catch (Exception e)
      {
          throw new ObviviaException(e.getMessage());
      }
      finally
      {
        try { if (results != null) { results.close(); } } catch (SQLException e1) {}
        try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      }

    }

    // This returns null for a non-primary entity; for a primary entity with no primary_prod_entity
    // row, it returns one with no alpha tag or sequence number.
    return vpe;
  }

  /**
   * Returns a primary entity representation given an id.
   */
  public ObviviaPrimaryEntity getPrimaryEntityFromId(Double _entityId)
    throws ObviviaException
  {
    // The entity is loaded through the raw-material query; the primary row read below is matched
    // on the caller's _entityId rather than on ve's id.
    ObviviaEntity ve = getEntityFromId(utilities.toIntegerString(_entityId));
    ObviviaPrimaryEntity vpe = new ObviviaPrimaryEntity(ve);

    // Build up the SQL select statement we need to run.
    String selectSQL = new String(
            (new StringBuffer("SELECT alpha_tag, primary_seq_no ")
    ).append( " FROM primary_prod_entity "
    ).append( " WHERE primary_entity_id = "
    ).append( _entityId                        	                               
    ).toString());

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        if (results.next())
        {
          String alphaTag = results.getString("alpha_tag");
          if (alphaTag != null)
          {
            vpe.setPrimaryAlphaTag(alphaTag);
          }
          double seqno = results.getDouble("primary_seq_no");
          if (seqno > 0)
          {
            vpe.setPrimarySequnceNo(new Double(seqno));
          }
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
    }
    
    // Unlike getPrimaryEntityIfPrimary, a missing alpha tag, or a sequence number of 0 or NULL, is
    // an error here.
    if (vpe.getPrimaryAlphaTag() == null || (vpe.getPrimarySequnceNo() == null))
    {
      throw new ObviviaException( 
          (new StringBuffer( 
        		  "Could not determine primary sequence number or alpha tag for entity - "
        ).append( vpe.getId() 
        ).toString() ).toString());
    }

    return vpe;
  }

  /**
   * Returns an entity representation given an id.
   */
  public ObviviaEntity getEntityFromId(Double _entityId)
    throws ObviviaException
  {
    // The id is turned into an integer string first, so the SQL literal carries no fractional
    // part; for example, 42.0 is written as 42.
    return this.getEntityFromId(utilities.toIntegerString(_entityId));
  }

  /**
   * Returns an entity representation given an id, either as a Double or a
   * String.
   */
  public ObviviaEntity getEntityFromId(String _entityId)
    throws ObviviaException
  {
    ObviviaEntity entity = null;

    // Build up the SQL select statement we need to run.
    String selectSQL = buildRawMaterialEntityQuery((new StringBuffer( " WHERE pe.entity_id = " ))
                                                   .append(utilities.toIntegerString(_entityId)).toString());

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        if (results.next())
        {
          // The string is parsed back into a number, so an id that is not numeric fails here with
          // a NumberFormatException, wrapped in a ObviviaException.
          entity = new ObviviaEntity(new Double(_entityId));
          // Populate the entity using values from the result set.
          populateEntity(results, entity);
          // Retrieve the attributes back out.
          populateAttributes(entity);
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
    }

    return entity;
  }

  /**
   * Returns an entity representation given an id.
   */
  public ObviviaEntity getEntityFromIdNoRaw(Double _entityId)
    throws ObviviaException
  {
    ObviviaEntity entity = null;

    // Build up the SQL select statement we need to run.
    String selectSQL = buildEntityQuery(new StringBuffer(" AND pe.entity_id = ").append(_entityId).toString());

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        if (results.next())
        {
          entity = new ObviviaEntity(_entityId);
          // Populate the entity using values from the result set.
          populateEntity(results, entity);
          // Retrieve the attributes back out.
          populateAttributes(entity);
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
    }

    return entity;
  }
  

  /**
   * builds a sql query used to grab entities with primary sequence number and alpha tag info
   */
  private String buildPrimaryEntitiesQuery (Double _prodId)
  {
    return new String(
        (new StringBuffer(" SELECT  pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, "))
       .append("\tpe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, ")
       .append(" pe.entity_id as entityId, pe.entity_username as userName, ")
       .append("\tpe.primary_entity_id as primary, pe.parent_entity_id as parent, ")
       .append("\tpe.client_key as clientKey, pe.pending_flag as pendingFlag, pe.raw_inline_id as rawInlineId, ")
       .append("\tpe.create_date as createDate, pe.prod_id as prodId, rt.raw_type_id as rawClass, ")
       .append("\tppe.primary_seq_no, ppe.alpha_tag ")
       .append(" FROM prod_entity pe, rule_relation rr, rule, raw_type rt, primary_prod_entity ppe ")
       .append(" WHERE pe.rule_relation_id = rr.rule_relation_id ")
       .append("\tAND rr.child_rule_id = rule.rule_id ")
       .append("\tAND ppe.primary_entity_id = pe.entity_id ")
       .append(" AND rule.raw_type_id = rt.raw_type_id ")
       .append(" AND pe.prod_id = ")
       .append( _prodId )
       .append("\tORDER BY ppe.primary_seq_no ")
       .toString  ( )
       );
  }
  
  
  /**
   * builds a sql query used to grab entities with check-out info
   */
  private String buildPrimaryEntitiesWithCheckOutQuery (Double _prodId)
  {
    // The check_out outer join adds coDate and coUser; they are null for entities that are not
    // checked out.
    return new String(
        (new StringBuffer(" SELECT  pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, "))
       .append("\tpe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, ")
       .append(" pe.entity_id as entityId, pe.entity_username as userName, ")
       .append("\tpe.primary_entity_id as primary, pe.parent_entity_id as parent, ")
       .append("\tpe.client_key as clientKey, pe.pending_flag as pendingFlag, pe.raw_inline_id as rawInlineId, ")
       .append("\tpe.create_date as createDate, pe.prod_id as prodId, rt.raw_type_id as rawClass, ")
       .append("\tppe.primary_seq_no, ppe.alpha_tag, ")
       .append(" co.check_out_date as coDate, co.username as coUser")
       .append(" FROM prod_entity pe, rule_relation rr, rule, raw_type rt, primary_prod_entity ppe, check_out co ")
       .append(" WHERE pe.rule_relation_id = rr.rule_relation_id ")
       .append("\tAND rr.child_rule_id = rule.rule_id ")
       .append("\tAND ppe.primary_entity_id = pe.entity_id ")
       .append(" AND rule.raw_type_id = rt.raw_type_id ")
       .append(" AND pe.entity_id = co.entity_id (+) ")
       .append(" AND pe.prod_id = ")
       .append( _prodId )
       .append("\tORDER BY ppe.primary_seq_no ")
       .toString  ( )
       );
  }
  
  /**
   * Returns a SQL query that will select the entity components for ObviviaEntity out of the database.
   */
  private String buildEntityQuery(String _whereClause)
  {
    // Rows are kept only when their rule relation, rule and raw type rows all exist, because these
    // are inner joins.
    return new String(
        (new StringBuffer(" SELECT  pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, "))
       .append("\tpe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, ")
       .append(" pe.entity_id as entityId, pe.entity_username as userName, ")
       .append("\tpe.primary_entity_id as primary, pe.parent_entity_id as parent, ")
       .append("\tpe.client_key as clientKey, pe.pending_flag as pendingFlag, pe.raw_inline_id as rawInlineId, ")
       .append("\tpe.create_date as createDate, pe.prod_id as prodId, rt.raw_type_id as rawClass ")
       .append(" FROM prod_entity pe, rule_relation rr, rule, raw_type rt ")
       .append(" WHERE pe.rule_relation_id = rr.rule_relation_id ")
       .append("\tAND rr.child_rule_id = rule.rule_id ")
       .append("\tAND rule.raw_type_id = rt.raw_type_id ")
       .append(                                         _whereClause )
       .toString        (     )
       );
  }
  
  
  /**
   * Returns a SQL query that will select the entity components for ObviviaEntity out of the database.
   * This query also retrieves check-out info
   */
  private String buildEntityWithCheckOutQuery(String _whereClause)
  {
    return new String(
        (new StringBuffer(" SELECT  pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, "))
       .append("\tpe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, ")
       .append(" pe.entity_id as entityId, pe.entity_username as userName, ")
       .append("\tpe.primary_entity_id as primary, pe.parent_entity_id as parent, ")
       .append("\tpe.client_key as clientKey, pe.pending_flag as pendingFlag, pe.raw_inline_id as rawInlineId, ")
       .append("\tpe.create_date as createDate, pe.prod_id as prodId, rt.raw_type_id as rawClass, ")
       .append(" co.check_out_date as coDate, co.username as coUser")
       .append(" FROM prod_entity pe, rule_relation rr, rule, raw_type rt, check_out co ")
       .append(" WHERE pe.rule_relation_id = rr.rule_relation_id ")
       .append("\tAND rr.child_rule_id = rule.rule_id ")
       .append(" AND pe.entity_id = co.entity_id (+) ")
       .append(" AND rule.raw_type_id = rt.raw_type_id   ")
       .append(                                         _whereClause )
       .toString        (     )
       );
  }
  /**
   * Returns a SQL query that will select the entity components for a
   * ObviviaEntity that contains raw material.
   */
  private String buildRawMaterialEntityQuery(String _whereClause)
  {
    // This query reads rt.raw_class_id as rawClass, while buildEntityQuery reads rt.raw_type_id
    // under the same alias; populateEntity stores whichever one the query supplied.
    return new String(
        (new StringBuffer(" SELECT  pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, "))
       .append("\tpe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, ")
       .append(" pe.entity_id as entityId, pe.entity_username as userName, ")
       .append(" pe.primary_entity_id as primary, pe.parent_entity_id as parent, ")
       .append(" pe.client_key as clientKey, pe.pending_flag as pendingFlag, pe.raw_inline_id as rawInlineId, ")
       .append(" pe.create_date as createDate, pe.prod_id as prodId, ")
       .append(" rt.raw_class_id as rawClass  ")
       .append(" FROM  prod_entity pe, raw_type rt,raw_material rm ")
       .append(                                                 _whereClause )
       .append(" AND pe.raw_id = rm.raw_id ")
       .append(" AND rm.raw_type_id = rt.raw_type_id")
       .toString()
       );
  }

  /**
   * Populates a primary entity representation with of values from a ResultSet.
   * Retrieved by running a primary entity query.
   */
  private void populatePrimaryEntity(ResultSet _resultSet, ObviviaPrimaryEntity _entity)
    throws ObviviaException
  {
    try
    {
      // populateEntity runs first and sets the common fields; the primary fields below are then
      // added on top.
      populateEntity(_resultSet, _entity);

      // Determine the primary sequence number.
      Double seqNo = new Double(_resultSet.getDouble("primary_seq_no"));
      _entity.setPrimarySequnceNo(seqNo);

      // Determine the alpha tag.
      String alphatag = _resultSet.getString("alpha_tag");
      _entity.setPrimaryAlphaTag(alphatag);
    }
    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }
  }

  /**
   * Populates a primary entity representation, including check-out info,
   * with values from a ResultSet.
   * Retrieved by running a primary entity query.
   */
  private void populatePrimaryEntityWithCheckOut(ResultSet _resultSet, ObviviaPrimaryEntity _entity)
    throws ObviviaException
  {
    try
    {
      populateEntityWithCheckOut(_resultSet, _entity);

      // Determine the primary sequence number.
      Double seqNo = new Double(_resultSet.getDouble("primary_seq_no"));
      _entity.setPrimarySequnceNo(seqNo);

      // Determine the alpha tag.
      String alphatag = _resultSet.getString("alpha_tag");
      _entity.setPrimaryAlphaTag(alphatag);
    }
    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }    
  }

  /**
   * Populates an entity representation, including check-out info, with
   * values from a ResultSet.
   * Retrieved by running an entity query.
   */
  private void populateEntityWithCheckOut(ResultSet _resultSet, ObviviaEntity _entity)
    throws ObviviaException
  {
      populateEntity(_resultSet, _entity);

      //populate check out info
      try
      {
        // A NULL check-out date or a blank user leaves the entity's current value in place.
        Timestamp date = _resultSet.getTimestamp("coDate");
        if (date != null)
        {
          _entity.setCheckOutDate(date);
        }
        String user = _resultSet.getString("coUser");
        if (user != null && user.length() > 0)
        {
          _entity.setCheckOutUser(user);
        }
      }
      catch (Exception e)
      {
        throw new ObviviaException(e.getMessage());
      }
  }

  /**
   * Populates an entity representation with values from a ResultSet.
   * Retrieved by running an entity query.
   */
  private void populateEntity(ResultSet _resultSet, ObviviaEntity _entity)
    throws ObviviaException
  {
    // The result set must expose the aliases that the entity query builders use (entityId,
    // ruleRelation, rawId, rawClass and so on), or the lookup by name fails.
    try 
    {
      // Retrieve the entity ID.
      Double entityId = new Double( _resultSet.getDouble("entityId") );
      _entity.setId(entityId);

      // Retrieve the rule relation ID.
      Double rrid = new Double( _resultSet.getDouble("ruleRelation") );
      _entity.setRuleRelationId(rrid);

      // Retrieve the entity sequence number.
      Double sequence = new Double( _resultSet.getDouble("entity_seq_no") );
      _entity.setEntitySequenceNumber(sequence);

      // Determine the entity status flag.
      _entity.setStatusFlag(_resultSet.getString("statusFlag"));
      // Determine the entity status date.
      _entity.setStatusDate(_resultSet.getTimestamp("statusDate"));
      // Determine the entity user name.
      _entity.setUserName(_resultSet.getString("userName"));

      // Get the primary entity ID.
      Double primaryId = new Double( _resultSet.getDouble("primary") );
      _entity.setPrimaryEntityId(primaryId);

      // Get the parent entity ID.
      Double parentId = new Double( _resultSet.getDouble("parent") );
      _entity.setParentEntityId(parentId);

      // Get the raw ID.
      Double rawId = new Double( _resultSet.getDouble("rawId") );
      _entity.setRawID(rawId);

      // Get the inline raw ID.
      double rawInlineId = _resultSet.getDouble("rawInlineId");
      _entity.setRawInlineId(new Double(rawInlineId));

      // Determine the raw class.
      _entity.setRawClass(_resultSet.getInt("rawClass"));

      // Determine the client key.
      _entity.setClientKey(_resultSet.getString("clientKey"));

      // Determine the pending flag.
      _entity.setPendingFlag(_resultSet.getString("pendingFlag"));

      // Determine the create date.
      _entity.setCreateDate(_resultSet.getTimestamp("createDate"));

      // Finally, figure out the product ID that this object is associated with.
      Double prodId = new Double( _resultSet.getDouble("prodId") );
      _entity.setProductId(prodId);
    }
    catch (Exception e)
    {
      throw new ObviviaException(e.getMessage());
    }
  }


  public ObviviaEntityTree getEntityTree(Double _rootEntityId)
    throws ObviviaException
  {
    ObviviaEntityTree tree = new ObviviaEntityTree(_rootEntityId);
    // The root comes from the raw-material query, while its descendants below come from
    // buildEntityQuery; the two set rawClass from different columns.
    ObviviaEntity rootEntity = getEntityFromId(_rootEntityId);

    // When the root is not found, the tree is returned with only the id passed to its constructor
    // and an empty map.
    if (rootEntity != null)
    {
      tree.setId(_rootEntityId);
      tree.getMap().put(_rootEntityId, rootEntity);
      // Build up the SQL select statement we need to run.
      String selectSQL = buildEntityQuery(new StringBuffer(" AND primary_entity_id = ").append(_rootEntityId.doubleValue())
                                                       .append(" AND entity_id <> ").append(_rootEntityId.doubleValue()).toString());
      Statement select = null;
      ResultSet results = null;
      try
      {
        select = getConnection().createStatement();
        if (select.execute(selectSQL))
        {
          results = select.getResultSet();
          while (results.next())
          {
            ObviviaEntity entity = new ObviviaEntity();
            // Populate the entity using values from the result set.
            populateEntity(results, entity);
            if (entity != null)
            {
              tree.getMap().put(entity.getId(), entity);
            }
          }
          results.close();
          select.close();
        }
      }
      catch (Exception e)
      {
          throw new ObviviaException(e.getMessage());
      }
      finally
      {
        try { if (results != null) { results.close(); } } catch (SQLException e1) {}
        try { if (select != null) { select.close(); } } catch (SQLException e1) {}
        
      }
    }

    return tree;
  }

  /**
   * Returns a vector of siblings to the entity specified.
   */
  public Vector getEntitySiblings(Double _entityId)
    throws ObviviaException
  {
    Vector victor = new Vector();

    // Build up the SQL select statement we need to run.
    String selectSQL = buildEntityQuery(new StringBuffer(" AND entity_id <> "		                             )
    		                                 .append(        _entityId.doubleValue()                              )
    	                                   .append(        " AND parent_entity_id = (SELECT parent_entity_id "	 )  
    	                                   .append(        " FROM prod_entity WHERE entity_id = "				         )
    	                                 .append(        _entityId.doubleValue()                              )
    	                                 .append(        ")"                                                  )
    	                                 .toString       (	   )                                                  );

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        while (results.next())
        {
          ObviviaEntity entity = new ObviviaEntity();
          // Populate the entity using values from the result set.
          populateEntity(results, entity);
          if (entity != null)
          {
            victor.add(entity);
          }
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }

    return victor;
  }

  /**
   * Returns a vector of children of the entity specified. This version relies
   * on a parameter hashtable that the method will draw the children out of.
   * This parameter hash table is generally produced by one of the SQL-based
   * getAllChildren() methods in this class.
   */
  public Vector getEntityChildren(Double _entityId, Hashtable _hashAllMyChildren)
  {
    // No database access is made here; a null table, or an id that has no children in it, gives
    // null.
    if (_hashAllMyChildren == null)
    {
      return null;
    }

    return (Vector) _hashAllMyChildren.get(_entityId);
  }


  /**
   * Returns a vector of children of the entity specified. Sorts the children
   * into the order specified by the product given.
   */
  public Vector getEntityChildrenSorted(Double _entityId, Double _prodId)
    throws ObviviaException
  {
    Vector victor = new Vector();

    // Build up the SQL select statement we need to run.
    String selectSQL = new StringBuffer("SELECT pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, ")
      .append(" pe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, ")
      .append(" pe.entity_id as entityId, pe.entity_username as userName, ")
      .append(" pe.primary_entity_id as primary, pe.parent_entity_id as parent, ")
      .append(" pe.client_key as clientKey, pe.pending_flag as pendingFlag, pe.raw_inline_id as rawInlineId, ")
      .append(" pe.create_date as createDate, pe.prod_id as prodId, rt.raw_type_id as rawClass ")
      .append(" FROM prod_entity pe, rule_relation rr, rule, raw_type rt, prod_rule_relation pr ")
      .append(" WHERE pe.rule_relation_id = rr.rule_relation_id ")
      .append(" AND pe.rule_relation_id = pr.rule_relation_id ")
      .append(" AND pr.prod_id = ").append(_prodId)      
      .append(" AND rr.child_rule_id = rule.rule_id ")
      .append(" AND rule.raw_type_id = rt.raw_type_id ")
      .append(" AND parent_entity_id = ").append(_entityId)
      .append(" ORDER BY pr.nav_order, pe.entity_seq_no").toString();

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        while (results.next())
        {
          ObviviaEntity entity = new ObviviaEntity();
          // Populate the entity using values from the result set.
          populateEntity(results, entity);
          if (entity != null)
          {
            // Every sorted child is returned with its attributes loaded.
            populateAttributes( entity );
            victor.add(entity);
          }
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }

    return victor;
  }


  /**
   * Returns a vector of "skeletal" child entities for entityId. A "skeletal"
   * child is one that has only few populated attributes: id, client key, rule
   * relation id, raw id, primary id and parent id.
   */
  public Vector getEntityChildrenSkeletal(Double _entityId)
    throws ObviviaException
  {
      Vector victor = new Vector();

      // Skeletal rows need no joins, so child entities whose rule relation or raw type rows are
      // absent are still returned.
      String selectSQL = "SELECT entity_id, client_key, rule_relation_id, raw_id, primary_entity_id "
        + "FROM prod_entity "
        + "WHERE parent_entity_id = ?";

      PreparedStatement select = null;
      ResultSet results = null;
      try
      {
        select = getConnection().prepareStatement(selectSQL);
        if (select != null)
        {
          select.setDouble(1, _entityId);
          results = select.executeQuery();
          while (results.next())
          {
              ObviviaEntity entity = new ObviviaEntity();
              Double entityId = new Double(results.getDouble("entity_id"));
              entity.setId(entityId);

              // Retrieve the rule relation ID.
              Double rrid = new Double(results.getDouble("rule_relation_id") );
              entity.setRuleRelationId(rrid);
            
              // Get the raw ID.
              Double raw_id = new Double(results.getDouble("raw_id") );
              entity.setRawID(raw_id);
              
              Double primary_entity_id = new Double(results.getDouble("primary_entity_id") );
              entity.setPrimaryEntityId(primary_entity_id);
              
            // Set parent id.
              entity.setParentEntityId(_entityId);
              
            // Set client key.
              entity.setClientKey(results.getString("client_key"));
              
              victor.add(entity);
          }
        }
      }
      catch (Exception e)
      {
        throw new ObviviaException(e.getMessage());
      }
      finally
      {
        try { if (results != null) { results.close(); } } catch (SQLException e1) {}
        try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      }

      return victor;
  }




  /**
   * Returns a Vector of primary entities in _collectionId.
   */
  public Vector getPrimaryEntities(Double _collectionId,
                                   boolean _includeAttributes)
    throws ObviviaException
  {
    // Check-out info is left out by default.
    return this.getPrimaryEntities(_collectionId, _includeAttributes, false);
  }

  /**
   * Returns a Vector of primary entities in _collectionId.
   */
  public Vector getPrimaryEntities(Double _collectionId, 
                                   boolean _includeAttributes,
                                   boolean _includeCheckOutInfo)
    throws ObviviaException
  {
    Vector victor = new Vector();
    String selectSQL = null;

    // Build up the SQL select statement we need to run.
    if (_includeCheckOutInfo)
    {
      // Both builders join primary_prod_entity, so only entities that have a primary row appear,
      // ordered by primary sequence number.
      selectSQL = buildPrimaryEntitiesWithCheckOutQuery(_collectionId);
    }
    else
    {
      selectSQL = buildPrimaryEntitiesQuery(_collectionId);
    }    

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        while (results.next())
        {
          ObviviaPrimaryEntity entity = new ObviviaPrimaryEntity();
          // Populate the entity using values from the result set.
          if (_includeCheckOutInfo)
          {
            // The check-out populate reads coDate and coUser, which exist only in the check-out
            // query's columns.
            populatePrimaryEntityWithCheckOut(results, entity);
          }
          else
          {
            populatePrimaryEntity(results, entity);
          }
          if (entity != null)
          {
            // Attributes cost one extra query per entity, so they are loaded only when asked for.
            if (_includeAttributes)
            {
              populateAttributes( entity );
            }
            victor.add(entity);
          }
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }

    return victor;
  }



  /**
   * Returns a vector of children to the entity specified.
   */
  public Vector getEntityChildren(Double _entityId, boolean _includeAttributes)
    throws ObviviaException
  {
    // Check-out info is left out by default.
    return this.getEntityChildren(_entityId, _includeAttributes, false);
  }


  /**
   * Returns a vector of children to the entity specified.
   */
  public Vector getEntityChildren(Double _entityId, 
                                  boolean _includeAttributes,
                                  boolean _includeCheckOutInfo)
    throws ObviviaException
  {
    Vector victor = new Vector();
    String selectSQL = null;

    // Build up the SQL select statement we need to run.
    
    if (_includeCheckOutInfo)
    {
      // The check-out variant outer-joins check_out, so children that are not checked out are
      // still returned, with no check-out date or user set.
      selectSQL = buildEntityWithCheckOutQuery(new StringBuffer(" AND parent_entity_id = ")
                                                            .append(_entityId.doubleValue()).toString());
    }
    else
    {
      selectSQL = buildEntityQuery(new StringBuffer(" AND parent_entity_id = ")
                                                            .append(_entityId.doubleValue()).toString());
    }

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        while (results.next())
        {
          ObviviaEntity entity = new ObviviaEntity();
          // Populate the entity using values from the result set.
          if (_includeCheckOutInfo)
          {
            // The populate method must match the query variant, because only the check-out query
            // supplies the coDate and coUser columns.
            populateEntityWithCheckOut(results, entity);
          }
          else
          {
            populateEntity(results, entity);
          }
          if (entity != null)
          {
            if(_includeAttributes)
            {
              populateAttributes( entity );
            }
            victor.add(entity);
          }
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}      
    }

    return victor;
  }

  /**
   * Returns a Vector of the entities containing raw_pointers to the _entityId.
   */
  public Vector getReferences (Double _entityId, boolean _includeAttributes)
    throws ObviviaException
  {
    Vector victor = new Vector();
    String selectSQL = null;

    // Build up the SQL select statement we need to run.
    selectSQL = (new StringBuffer(" SELECT  pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, "                             )
                             .append("	pe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, "                                )
                             .append(" pe.entity_id as entityId, pe.entity_username as userName, "                                               )
                             .append("	pe.primary_entity_id as primary, pe.parent_entity_id as parent, "                                          )
                             .append("	pe.client_key as clientKey, pe.pending_flag as pendingFlag, pe.raw_inline_id as rawInlineId, "             )
                             .append("	pe.create_date as createDate, pe.prod_id as prodId, rt.raw_type_id as rawClass "                           )
                             .append(" FROM prod_entity pe, prod, raw_pointer rp, rule_relation rr, rule, raw_type rt "                          )
                             .append(" WHERE prod.prod_id = pe.prod_id "                                                                         )
                             .append(" AND pe.rule_relation_id = rr.rule_relation_id "                                                           )
                             .append(" AND rr.child_rule_id = rule.rule_id "                                                                     )
                             .append(" AND rule.raw_type_id = rt.raw_type_id "                                                                   )
                             .append("	AND pe.raw_id = rp.raw_id "                                                                               )
                             .append( " AND rp.entity_id = "                                                                                     )
                             .append(_entityId.toString()                                                                                        )
                             .toString()                                                                                                            );  
    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        while (results.next())
        {
          ObviviaEntity entity = new ObviviaEntity();
          // Populate the entity using values from the result set.
            populateEntity(results, entity);
          if (entity != null)
          {
            if(_includeAttributes)
            {
              populateAttributes( entity );
            }
            victor.add(entity);
          }
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }

    return victor;
  }


  public Vector getEntityChildren(Double _entityId)
    throws ObviviaException
  {
    // This overload always loads attributes.
    return getEntityChildren(_entityId, true);
  }

  /**
   * Multimedia-related method for retrieving the description of the
   * multimedia blob associated with an entity.
   */
  public String getMultimediaDescription(ObviviaEntity _entity)
    throws ObviviaException
  {
    // A null entity returns null; only the first mm row's description is returned.
    if(_entity == null)
    {
      return null;
    }

    // Build up the SQL select statement we need to run.
    String selectSQL = new String(
        (new StringBuffer("SELECT mm_description FROM mm WHERE raw_id = ")
                                        ).append(_entity.getRawID().doubleValue()).toString()
                                        );

    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        if (results.next())
        {
          String description = results.getString("mm_description");
          results.close();
          select.close();
          return description;
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }

    return null;
  }
  
/**
 * Method to get retrieve multimedia data out of the database.
 * 
 *  @param  _entity  - the entity that the requested multimedia belongs.
 *  @return byte[]   - the multimedia data or null if no data is found or
 *                     if the entity is null or if the entity is not of
 *                      the multimedia raw class.
 *  @throws ObviviaException if the database call fails.   
 */
public byte[] getMultimediaData( ObviviaEntity _entity )
	throws ObviviaException
{
	// the byte array to return
	byte[] bytes = null;
	// Per the method comment, raw class 5 is the multimedia raw class; any other class, a null raw
	// id, or a missing connection returns null without running a query.
	if (   (_entity          != null      )     && 
			(_entity.getRawClass() == ObviviaRawClass.MULTIMEDIA            ) && 
			(_entity.getRawID()    != null         ) &&
			(this.getConnection()  != null         )    )
  {
		// our sql select that will be used to retrieve the multimedia data
		String selectSql =
			(new StringBuffer("SELECT mm_blob FROM mm_blob WHERE raw_id = "))
			.append(_entity.getRawID()).toString();
		  
		Statement stmnt = null;
		ResultSet rs = null;
		try {
			// grab a statement
			stmnt = getConnection().createStatement();
	      
			// run the query
			rs = stmnt.executeQuery(selectSql);
      
			// does a row exist?
			if( rs.next() ) {
				// Only the first matching blob row is used.
				bytes = rs.getBytes("mm_blob");
			} // end if
			// close the stuff we aren't using anymore
			rs.close();
			stmnt.close();
		}
		catch(Exception e) {
			throw new ObviviaException(e.getMessage());
		}
		finally {
			try { if (rs != null) rs.close(); } catch (SQLException sqle) {};
			try { if (stmnt != null) stmnt.close(); } catch (SQLException sqle) {};
		}
  }
	return bytes;

} // end method getMultimediaData

/**
 * Method to get retrieve text data for an entity from the raw_text table.
 * 
 *  @param  _entity  - the entity that the requested text belongs.
 *  @return String   - the text data or null if no data is found or
 *                     if the entity is null or if the entity does not
 *                      contain a text reference.
 *  @throws ObviviaException if the database call fails.   
 */
public String getTextData(ObviviaEntity _entity)
  throws ObviviaException
{
  String text = null;
  // A null entity or a null raw id returns null without running a query.
  if (_entity != null && _entity.getRawID() != null)
  {
    // Text is stored in pieces; ordering by raw_seq_no lets the pieces be concatenated back in
    // their stored order.
    String selectSQL = new String(
        (new StringBuffer("SELECT text FROM raw_text "
                         ).append( " WHERE raw_id = "
                         ).append( _entity.getRawID().doubleValue() 
                         ).append( " ORDER BY raw_seq_no" )
                          ).toString  (   )
                          );
    Statement select  =  null;
    ResultSet results  =  null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSQL))
      {
        results = select.getResultSet();
        while (results.next())
        {
          // The first piece starts the string, so null is returned only when there are no rows at
          // all.
          if (text == null) 
          {
            text = new String(results.getString("text"));
          }
          else  
          {
            text += results.getString("text");   
          } 
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }
  }
  return text;  
}

/**
 * Method to get retrieve pointer data for an entity from the raw_pointer table.
 * 
 *  @param  _entity  - the entity that the requested pointer belongs.
 *  @return Double   - the entity ID of the pointer associated with _entity or null
 *                       no data was found.
 *  @throws ObviviaException if the database call fails.   
 */
public Double getPointerData(ObviviaEntity _entity)
  throws ObviviaException
{
  // only pointer entities (raw class 1) carry pointer data
  if (_entity == null || ObviviaRawClass.POINTER != _entity.getRawClass())
  {
    return null;
  }

  String selectSQL = new String(
        (new StringBuffer(   "SELECT entity_id FROM raw_pointer "
                             ).append( " WHERE raw_id = "
                             ).append( _entity.getRawID().doubleValue()
                             ).toString(     )
                             )
                             );
  Statement select = null;
  ResultSet results = null;
  try
  {
    select = getConnection().createStatement();
    if (select.execute(selectSQL))
    {
      results = select.getResultSet();
      if (results.next())
      {
        Double dbl = new Double(results.getDouble("entity_id"));
        select.close();
        return dbl;
      }
      results.close();
      select.close();
    }
  }    
  catch (Exception e)
  {
      throw new ObviviaException(e.getMessage());
  }
  finally
  {
    try { if (results != null) { results.close(); } } catch (SQLException e1) {}
    try { if (select != null) { select.close(); } } catch (SQLException e1) {}
    
  }

  return null;
} 

  /**
   * Counts the entities whose primary entity is the given entity.
   */
  public int countAllChildrenOfPrimary(Double _entityId)
    throws ObviviaException
  {
    // The entity itself is counted only if its own primary_entity_id equals its id.
    int nCount = 0;
    
    // Build up the SQL select statement we need to run.
    String selectSql    = new String(
                           (new StringBuffer(  "SELECT count(*) "                   ))
                           .append          (  " FROM prod_entity pe "             )
                           .append          (  "WHERE pe.primary_entity_id = "     ) 
                           .append          (    _entityId                         )
                           .toString        ()                                          );
  
    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSql))
      {
        results = select.getResultSet();
        // should only be one row - with one attribute in it.
        if (results.next())
        {
          // grab the count
          nCount = results.getInt(1);
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }

    return nCount;
  }
  
  /**
   * Counts the entities in the tree starting at an entity: the entity itself,
   * its first-generation children, their children, and so on.
   */
  public int countAllChildren(Double _entityId)
    throws ObviviaException
  {
    // START WITH includes the entity itself, so an entity with no children counts 1, and an id
    // that does not exist counts 0.
    int nCount = 0;
    
    // Build up the SQL select statement we need to run.
    String selectSql    = new String(
                           (new StringBuffer(  "SELECT count(*) "                   ))
                           .append          (  " FROM prod_entity pe "             )
                           .append          (  "START WITH pe.entity_id = "        ) 
                           .append          (    _entityId                         )
                           .append          (  " CONNECT BY PRIOR pe.entity_id = pe.parent_entity_id "  )
                           .toString        (				)                                          );
  
    Statement select = null;
    ResultSet results = null;
    try
    {
      select = getConnection().createStatement();
      if (select.execute(selectSql))
      {
        results = select.getResultSet();
        // should only be one row - with one attribute in it.
        if (results.next())
        {
          // grab the count
          nCount = results.getInt(1);
        }
        results.close();
        select.close();
      }
    }
    catch (Exception e)
    {
        throw new ObviviaException(e.getMessage());
    }
    finally
    {
      try { if (results != null) { results.close(); } } catch (SQLException e1) {}
      try { if (select != null) { select.close(); } } catch (SQLException e1) {}
      
    }

    return nCount;
  }
  
  /**
   * Returns all children of an entity, including the children's
   * children, and so on.
   */
  public Hashtable getAllChildren(Double _entityId) 
    throws ObviviaException 
  {
    // Defaults to the hierarchical walk, not the primary_entity_id lookup.
    return getAllChildren(_entityId, false);
  }


/**
 * Method that builds a structure for the raw attributes linked to a version.
 * @param _versionId the version of the matierial.
 * @returns a hashtable with key = raw id and value = Vector of <RawAttribute>;
 *         will be null if no records are found.
 * @throws ObviviaException if the select fails.
 */
public Hashtable getAllRawAttributes(Double _versionId)
	throws ObviviaException
{
	Hashtable hash = null;

	// Build up the SQL select statement we need to run.
	String selectSql    = new String(
	                        (new StringBuffer(   "SELECT ra.raw_id as rid, ra.attribute_link_id as alid, ra.varchar2_var as text "  ))
	                        .append(            " FROM raw_attribute ra, version_attribute_link val "                               )
	                        .append(            " WHERE val.attribute_link_id = ra.attribute_link_id "                              ) 
	                        .append(            " AND val.version_id = "                                                            )
	                        .append(            _versionId                                                                          )
	                        .toString           (																														   )	);

	Statement select = null;
	ResultSet results = null;
	try {
		select = this.getConnection().createStatement();
		if( select.execute( selectSql ) ) {
			results = select.getResultSet();
		    while (results.next())
		    {
		    	RawAttribute ra = new RawAttribute();
		    	ra.setValue(              results.getString("text"     )   );
		     	ra.setRawId(  new Double( results.getDouble("rid"      ) )   );
		    	ra.setAttributeLinkId( 
		    			new Double( results.getDouble("alid"           ) )   );
		    	// The table is created on the first row, so null is returned when the version has
		    	// no linked attributes.
		    	if (hash == null) hash = new Hashtable(1);
		    	// Attributes are grouped by raw id, in the order the database returns them.
		    	Vector attribs = ((Vector)hash.get(ra.getRawId()));
		    	if (attribs == null) 
		    	{
		    		attribs = new Vector(1);
		    		hash.put(ra.getRawId(),attribs);
		    	}
		    	attribs.add(ra);
		    }
			results.close();
		}
		select.close(  );
	}
	catch( Exception e ) {
		throw new ObviviaException( e.getMessage( ) );
	}
	finally
	{
	  try { if (results != null) { results.close(); } } catch (SQLException e1) {}
	  try { if (select != null) { select.close(); } } catch (SQLException e1) {}
	  
	}

	return hash;
}

/**
 * Gets a flat vector of skeletal entities below the given entity whose status
 * flag is 'd' or 'i' and whose pending flag is not 'd'.
 * @param _entityId             the entity's id.
 * @param _isPrimary            boolean that indicates if the enitity is a
 *                              primary.
 * @param _pendingAttributeLinkId not used.
 * @return a vector of entities, or null if none are found
 * @throws ObviviaException if the select fails.
 */
public Vector getAllUnapprovedDescendantsSkeletal( Double  _entityId        ,
                                                   boolean _isPrimary       , 
                                                   Double _pendingAttributeLinkId)
	throws ObviviaException {

	Vector victor = null;
	// Build up the SQL select statement we need to run.
	String selectSql = null;
	if (_isPrimary)
  {
	  // In the primary case, the descendants are found through primary_entity_id rather than a
	  // tree walk, and the status and pending filter is applied directly to those rows.
	  selectSql    = new String(
	                              
                                    "SELECT pe.entity_id, pe.client_key, pe.rule_relation_id, pe.raw_id, pe.entity_status_flag," +
                                    			"pe.parent_entity_id, pe.primary_entity_id, pe.entity_status_flag, pe.pending_flag " +
                                    "FROM prod_entity pe " +
                                    "WHERE primary_entity_id = ? " +
	                               " AND  (( pe.entity_status_flag = 'd' "
	                      +"       OR pe.entity_status_flag = 'i') "
	                             +"       AND pe.pending_flag <> 'd') " );
	}
	else
  {
	  selectSql    = new String(
		                            "SELECT level, "
		                           +" pe.entity_id, pe.client_key, pe.rule_relation_id, pe.raw_id, pe.entity_status_flag, pe.pending_flag, "
		                           +"pe.parent_entity_id, pe.primary_entity_id "
		                           +" FROM prod_entity pe"
		                           +" WHERE (( pe.entity_status_flag = 'd' "
		                      +"       OR pe.entity_status_flag = 'i') "
		                             +"       AND pe.pending_flag <> 'd') "
		                           +" START WITH pe.entity_id = ?"
		                           +" CONNECT BY PRIOR pe.entity_id = pe.parent_entity_id"
		                           +" ORDER BY 1 DESC, pe.parent_entity_id");
	}
 
	PreparedStatement select  =  null;
	ResultSet results  =  null;
	try {
		select = this.getConnection().prepareStatement( selectSql )  ;
		if( select != null   )  {
      // The Double id is auto-unboxed here, so a null _entityId fails with a NullPointerException,
      // which surfaces as a ObviviaException.
      select.setDouble(  1,  _entityId );
	    results = select.executeQuery  (                );
	    while (results.next())
	    {
	      ObviviaEntity entity = new ObviviaEntity();
	      // Populate the entity using values from the result set.
	      
	      Double entityId = new Double(results.getDouble("entity_id"));
	      entity.setId(entityId);

	      // Set parent id.
	      Double parentEntityId = new Double(results.getDouble("parent_entity_id"));
	      entity.setParentEntityId(parentEntityId);

	      // Retrieve the rule relation ID.
	      Double rrid = new Double(results.getDouble("rule_relation_id") );
	      entity.setRuleRelationId(rrid);      

	      // Get the raw ID.
	      Double raw_id = new Double(results.getDouble("raw_id") );
	      entity.setRawID(raw_id);
        
	      Double primary_entity_id = new Double(results.getDouble("primary_entity_id") );
	      entity.setPrimaryEntityId(primary_entity_id);
	      
	      // Set client key.
	      entity.setClientKey(results.getString("client_key"));
  
	      entity.setStatusFlag(results.getString("entity_status_flag"));
	      if (entity.getStatusFlag() == "a") continue;
	      entity.setPendingFlag(results.getString("pending_flag"));
	      // The vector is created lazily, so null rather than an empty vector means that no
	      // entities matched.
	      if (victor == null) victor = new Vector();
	        victor.add   (  entity  );
	      
	    }
		
	    results.close(  		  )  ;
	    select.close(   		  )  ;
		}
	}
	catch( Exception e ) {
		throw new ObviviaException(e.getMessage());
	}
	finally
	{
	  try { if (results != null) { results.close(); } } catch (SQLException e1) {}
	  try { if (select != null) { select.close(); } } catch (SQLException e1) {}
	}

	return victor;
}


	
/**
 * Gets a hashtable containing the _entityId(inclusive)
 * and their children indexed by the entity id of the parent.
 * @param _entityId  the primary entity's id.
 * @param _isPrimary a boolean that indicates if the enitity is a primary.
 * @param _pendingAttributeLinkId  not used.
 * @return a hashtable of entities indexed by parent_entity_id
 * @throws ObviviaException if the select fails.
 */
public Hashtable getAllChildrenSkeletal( Double _entityId        , 
                                         boolean _isPrimary       , 
                                         Double _pendingAttributeLinkId )
	throws ObviviaException {

	Hashtable hash = null;

	// Build up the SQL select statement we need to run.
	String selectSql = null;
	// _pendingAttributeLinkId is not read by either query.
	if (_isPrimary)
  {
	  // The (+) outer join keeps entities that have no check_out row; their coUser comes back
	  // null.
	  selectSql    = new String(
                            "SELECT pe.entity_id, pe.client_key, pe.rule_relation_id, pe.raw_id, pe.entity_status_flag," +
                                        "pe.parent_entity_id, pe.primary_entity_id, pe.entity_status_flag, pe.pending_flag, co.username as coUser " +
                            "FROM prod_entity pe, check_out co " +
	                          "WHERE primary_entity_id = ? " +
                            "AND pe.entity_id = co.entity_id (+)");
  }
	else
  {
	  // Unlike getAllChildren, this walk keeps the START WITH row, so the result includes
	  // _entityId itself under its own parent's key, as the method comment says.
	  selectSql    = new String(
		                            "SELECT level, "
		                           +" pe.entity_id, pe.client_key, pe.rule_relation_id, pe.raw_id, pe.entity_status_flag, pe.pending_flag, "
		                           +"pe.parent_entity_id, pe.primary_entity_id, co.username as coUser "
                               +" FROM prod_entity pe, check_out co"
                           +" WHERE pe.entity_id = co.entity_id (+)"
		                           +" START WITH pe.entity_id = ?"
		                           +" CONNECT BY PRIOR pe.entity_id = pe.parent_entity_id"
		                           +" ORDER BY 1 DESC, pe.parent_entity_id");
	}
	                             
 
	PreparedStatement select  =  null;
	ResultSet results  =  null;
	try {
		select = this.getConnection().prepareStatement( selectSql )  ;
		if( select != null   )  {
      select.setDouble(  1,  _entityId );
	    results = select.executeQuery  (                );
	    while (results.next())
	    {
	      ObviviaEntity entity = new ObviviaEntity();
	      // Populate the entity using values from the result set.
	      
	      Double entityId = new Double(results.getDouble("entity_id"));
	      entity.setId(entityId);

	      // Set parent id.
	      Double parentEntityId = new Double(results.getDouble("parent_entity_id"));
	      entity.setParentEntityId(parentEntityId);

	      // Retrieve the rule relation ID.
	      Double rrid = new Double(results.getDouble("rule_relation_id") );
	      entity.setRuleRelationId(rrid);      

	      // Get the raw ID.
	      Double raw_id = new Double(results.getDouble("raw_id") );
	      entity.setRawID(raw_id);
        
	      Double primary_entity_id = new Double(results.getDouble("primary_entity_id") );
	      entity.setPrimaryEntityId(primary_entity_id);
	      
	      // Set client key.
	      entity.setClientKey(results.getString("client_key"));
  
	      entity.setStatusFlag(results.getString("entity_status_flag"));
        entity.setPendingFlag(results.getString("pending_flag"));
        
        String coUser = results.getString("coUser");
        // An empty string stands for "not checked out", so every entity in the table carries a
        // non-null check-out user.
        if (coUser == null) coUser = "";
        entity.setCheckOutUser(coUser);
        
	      // The table is created lazily, so null is returned when the query finds no rows.
	      if (hash == null) hash = new Hashtable();
	      // Entities are grouped by parent id, and each vector follows the query's row order
	      // (deepest level first in the non-primary case).
	      Vector victor = (Vector)hash.get  (  parentEntityId  );
	      if (victor == null) 
	      {
	        victor = new Vector();
	        hash.put   (  parentEntityId,victor );
	      }
	      victor.add   (  entity  );
	      
	    }
		
	    results.close(  		  )  ;
	    select.close(   		  )  ;
		}
	}
	catch( Exception e ) {
		throw new ObviviaException( e.getMessage( ) );
	}
	finally
	{
	  try { if (results != null) { results.close(); } } catch (SQLException e1) {}
	  try { if (select != null) { select.close(); } } catch (SQLException e1) {}	  
	}

	return hash;
}	

  /**
   * Get a Hashtable containing the _entityId's descendants.
   * The entities in the Hashtable are indexed by parent id.
   */
  public Hashtable getAllChildren(Double _entityId, boolean _isPrimary) 
    throws ObviviaException
  {
      // Vectors are keyed by parent entity id; getEntityChildren(Double, Hashtable) reads children
      // back out of this table by that key.
      Hashtable hash = null;

      // Build up the SQL select statement we need to run.
      String selectSql = null;
      if (_isPrimary)
      {
        // For a primary entity, every descendant carries it as primary_entity_id, so one flat
        // query replaces the hierarchy walk; the rows come back unordered and the table's vectors
        // follow whatever order the database returns.
        selectSql = new String(
                      "SELECT  pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, " 
                            +" pe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, pe.raw_Inline_Id as rawInlineId, " 
                            +" pe.entity_id as entityId, pe.entity_username as userName, pe.primary_entity_id as primary, " 
                            +" pe.parent_entity_id as parent, pe.client_key as clientKey, pe.pending_flag as pendingFlag, " 
                            +" pe.create_date as createDate, pe.prod_id as prodId, rt.raw_class_id as rawClass " 
                            +" FROM prod_entity pe, rule_relation rr, rule, raw_type rt " 
                            +" WHERE pe.rule_relation_id = rr.rule_relation_id " 
                            +" AND rr.child_rule_id = rule.rule_id "
                            +" AND rule.raw_type_id = rt.raw_type_id "
  	                        +" AND pe.primary_entity_id = ?"                        
                            );      
      }
      else
      {
        // The hierarchical query walks down from _entityId through parent_entity_id links; "ORDER
        // BY 1 DESC" sorts on level, so the deepest rows come first, grouped by parent within each
        // level.
        selectSql = new String(
                          "SELECT level, "                                      +
                          " pe.rule_relation_id as ruleRelation, pe.raw_id as rawId, pe.entity_seq_no, "   +
                          " pe.entity_status_flag as statusFlag, pe.entity_status_date as statusDate, pe.raw_Inline_Id as rawInlineId, "  +
                          " pe.entity_id as entityId, pe.entity_username as userName, pe.primary_entity_id as primary, "  +
                          " pe.parent_entity_id as parent, pe.client_key as clientKey, pe.pending_flag as pendingFlag, "  +
                          " pe.create_date as createDate, pe.prod_id as prodId, rt.raw_class_id as rawClass "  +
                          " FROM prod_entity pe, rule_relation rr, rule, raw_type rt "  +
                          " WHERE pe.rule_relation_id = rr.rule_relation_id "  +
                          " AND rr.child_rule_id = rule.rule_id "+
                          " AND rule.raw_type_id = rt.raw_type_id "+
                          " START WITH pe.entity_id = ?"+
                          " CONNECT BY PRIOR pe.entity_id = pe.parent_entity_id"+
                          " ORDER BY 1 DESC, pe.parent_entity_id");
      }

      PreparedStatement select  =  null;
      ResultSet results  =  null;
      try
      {
        select = getConnection().prepareStatement(selectSql);
        if (select != null)
        {
          select.setDouble(1, _entityId);
          results = select.executeQuery();
          while (results.next())
          {
            // The START WITH row is the entity itself, so it is skipped here; the returned table
            // holds only descendants, never _entityId.
            if (_entityId.doubleValue() != results.getDouble("entityId"))
            {
              ObviviaEntity entity = new ObviviaEntity();
              // Populate the entity using values from the result set.
              populateEntity(results, entity);
              if (entity != null)
              {
                // This runs one extra attribute query per descendant while the outer result set is
                // still open on the same connection.
                populateAttributes( entity );
                Double parentEntityId = entity.getParentEntityId();
                if (parentEntityId == null)
                {
                  // getDouble yields 0 for a SQL NULL parent, so top-level rows are keyed under
                  // 0.0 in either case; this fallback keeps the Hashtable from receiving a null
                  // key, which it would reject.
                  parentEntityId = new Double(0.0);
                }
                // The table is created on the first kept row, so a caller gets null rather than an
                // empty table when the entity has no descendants.
                if (hash == null) hash = new Hashtable();
                Vector victor = (Vector) hash.get(parentEntityId);
                if (victor == null)
                {
                  victor = new Vector();
                  hash.put(parentEntityId, victor);
                }
                victor.add(entity);
              }
            }
          }
          results.close();
          select.close();
        }
      }
      catch (Exception e)
      {
          throw new ObviviaException(e.getMessage());
      }
      finally
      {
        try { if (results != null) { results.close(); } } catch (SQLException e1) {}
        try { if (select != null) { select.close(); } } catch (SQLException e1) {}
        
      }

      return hash;
    }
}
