/*
 * Builds in-memory design views from relational tables over JDBC. Edit views are trees of
 * components keyed by rule relation id, carrying attributes, processing options, pointers, global
 * changes and, optionally, occurrence rules. Load and extract views hold elements keyed by wrapper
 * relation id, carrying attributes, processing options and a wrapper hierarchy, and are then
 * linked to the edit view of their product. Custom rule parameters are read into one cache shared
 * by every view this factory builds, and createProcessingOption copies from that cache, so
 * parameters must be loaded before any processing-option step runs. Query errors are passed to
 * dataService.debugOut and swallowed, which leaves a partly filled view; addName is the one step
 * that throws.
 */
package com.obvivia.design;

import com.obvivia.database.DataService;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.ElapsedTimer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ObviviaDesignFactory
{
	/**
	 * Used for every query. It is set only by the constructor; the method bodies below never
	 * replace it.
	 */
	private Connection connection = null;
	/**
	 * Supplies wrappers by id and receives every swallowed exception through debugOut.
	 */
	private DataService dataService = null;
	
	/**
	 * Cache of ObviviaParameters keyed by the Double custom rule use id. It is created lazily,
	 * grows across every view built by this factory and is never cleared. createProcessingOption
	 * reads it to fill options.
	 */
	private Hashtable parametersByRuleUseId = null;
	/**
	 * Product ids whose edit-view parameters have already been queried, so repeat builds skip the
	 * query. Vector.contains uses Double.equals, so a new Double with the same value counts as a
	 * match.
	 */
	private Vector editViewIds = null;
	/**
	 * Version ids whose load-view parameters have already been queried. It works like editViewIds.
	 */
	private Vector loadViewIds = null;
	
	/**
	 * Defaults to false. When true, createEditView also loads occurrence rule types, component
	 * occurrence rules and attribute occurrence rules.
	 */
	private boolean includeRules;
  


    /**
     * Only stores the collaborators. No query runs until one of the create or add methods is
     * called.
     */
    public ObviviaDesignFactory(Connection _connection, DataService _dataService)
    {
        super();
        connection = _connection;
        dataService = _dataService;
        
    }

    private Connection getConnection()
    {
        return connection;
    }

    /**
     * Links the two views in both directions, then gives each element the edit-view component
     * whose rule relation id equals the element's. For example, an element with rule relation id
     * 42.0 receives the component that getMappedItem(42.0) returns. The edit view records the view
     * as its extract view only when it really is an ObviviaExtractView.
     */
    private ObviviaLoadView linkViews(ObviviaLoadView _loadView, ObviviaEditView _editView)
    {
        _loadView.setEditView(_editView);
        Enumeration enumeration = _loadView.getMap().keys();
        Double id = null;
	    ObviviaElement element = null;
	    ObviviaComponent component = null;
        if (_loadView instanceof ObviviaExtractView)
        {
            _editView.setExtractView(_loadView);
        }
        _editView.setLoadView(_loadView);
        while (enumeration.hasMoreElements())
		{
			// The cast requires the load view map to be keyed by Double. Those keys are the
			// wrapper relation ids used by addElements.
			id = (Double)enumeration.nextElement();
            element = (ObviviaElement)_loadView.getMap().get(id);
            component = _editView.getMappedItem(element.getRuleRelationId());
            if (component != null)
            {
                element.setComponent(component);
            }
            else
            {
                // The component is set to null explicitly, so relinking a view clears an earlier
                // match that no longer exists.
                element.setComponent(null);
            }
        }
        return _loadView;
    }

    /**
     * The steps run in dependency order. The header supplies the product id that the parameter
     * step and the edit view need. Elements must be in the map before attributes and options can
     * be attached to them. Parameters must be cached before any processing option is built. Unlike
     * createLoadView, the edit view here is built fresh by this factory.
     */
    public ObviviaExtractView createExtractView(Double _extractViewId) throws ObviviaException {
        ObviviaExtractView extractView = new ObviviaExtractView(_extractViewId);
        // The timer is created before the first query, and Finish is called only after linking.
        // Its message therefore covers building both views.
        ElapsedTimer timer = new ElapsedTimer(dataService);

	    // Sets the product id and document type from the version row. If no row is found, both
	    // stay unset, and every later product-based query uses whatever getProductId then returns.
	    addHeader(extractView);

	    // Every later load-view step finds elements through getMappedItem and silently drops rows
	    // whose wrapper relation id has no element. So this step must come first.
	    addElements(extractView);

	    addLoadViewAttributes(extractView);

        // loadParameters calls get on this map without a null check, so the map must exist before
        // loadViewParameters runs.
        if (parametersByRuleUseId == null)
        {
            parametersByRuleUseId = new Hashtable();
        }
        // Caches the version, element, attribute and product parameters. It must run before the
        // three processing-option steps below, because they copy parameters out of the cache.
        loadViewParameters(extractView);

	    // Needs both the elements and their attributes, because each option is attached to an
	    // attribute found by link id on an element.
	    addLoadViewAttributeProcessingOptions(extractView);

	    addHeaderProcessingOptions(extractView);

	    addLoadViewProcessingOptions(extractView);
	

        ObviviaEditView editView = null;

        // Builds the edit view from the product id that addHeader stored. createEditView's own
        // call to ensureEditViewParameters does nothing here, because loadViewParameters has
        // already loaded that product.
        editView = createEditView(extractView.getProductId());
        linkViews(extractView, editView);
        
        timer.Finish("Time to create and correlate extract and edit views :");

	    return extractView;
    }
  
    /**
     * Fills the load view in the same order as createExtractView. The difference is that the edit
     * view is not built here: it is fetched from the _dataService argument, while the dataService
     * field is used for wrappers and logging.
     */
    public ObviviaLoadView createLoadView(Double _loadViewId, DataService _dataService) throws ObviviaException
    {
        dataService.getLoadImageId();
        
        ObviviaLoadView loadView = new ObviviaLoadView(_loadViewId);
        
	    addHeader(loadView);
        addElements(loadView);
	    addLoadViewAttributes(loadView);
        
         
        
        // loadParameters needs this map to exist, as in createExtractView.
        if (parametersByRuleUseId == null)
        {
            parametersByRuleUseId = new Hashtable();
        }
        loadViewParameters(loadView);
        addLoadViewAttributeProcessingOptions(loadView);
        addHeaderProcessingOptions(loadView);
        addLoadViewProcessingOptions(loadView);
    
        ObviviaEditView editView = null;
        // The edit view comes from the caller's data service, so the caller decides which edit
        // view instance gets linked, for example a cached one.
        editView = _dataService.getEditView(loadView.getProductId());
        linkViews(loadView, editView);
 
         return loadView;
    }
     
    /**
     * Runs a query that must return columns aliased ruleUseId, name and value. Rows are grouped
     * into one ObviviaParameters per rule use id, in row order. For example, rows (7,a,1),
     * (7,b,2), (9,c,3) give 7 → [a=1, b=2] and 9 → [c=3]. Running the same query twice would
     * append duplicates, which the id guards in the callers prevent. On an error, rows read before
     * it stay in the cache.
     */
    private void loadParameters(String _sql)
    {
        try
        {
            Statement select = connection.createStatement();
            if (select.execute(_sql))
            {
                ResultSet results = select.getResultSet();
                while (results.next())
                {
                    // getDouble returns 0 for SQL NULL, so a NULL rule use id would be grouped
                    // under 0.0.
                    Double id = new Double(results.getDouble("ruleUseId"));
                    ObviviaParameters parms = (ObviviaParameters)parametersByRuleUseId.get(id);
                    // The first row for a rule use id creates its entry. Later rows append to the
                    // same entry, so parameters from several queries for one id end up together.
                    if (parms == null)
                    {
                        parms = new ObviviaParameters(id);
                        parametersByRuleUseId.put(id, parms);
                    }
                    ObviviaParameter parm = new ObviviaParameter();
                    parm.setName(results.getString("name"));
                    parm.setValue(results.getString("value"));
                    parms.addParameter(parm);
                }
                results.close();
                select.close();
            }
        }
        catch(Exception e)
        {
            dataService.debugOut(e);
        }
    }
    
    /**
     * Loads the parameters of the custom rule uses attached to a product through prod_rule_custom.
     * The edit view id is compared with prod_id, the same column addEditViewProcessingOptions
     * filters on. ORDER BY arg_seq_no fixes the parameter order.
     */
    private void loadEditViewParameters(Double _editViewId)
    {
	    String sqlComponentProcOpts = new StringBuffer("SELECT ")
			    .append(" crua.custom_rule_use_id AS ruleUseId, ")
			    .append(" a.argument_name AS name, crua.value AS value ")
			    .append(" FROM ")
			    .append(" custom_rule_use_arg crua, argument a, prod_rule_custom vc ")
			    .append(" WHERE ")
			    .append(" crua.argument_id = a.argument_id ")
			    .append(" AND ")
			    .append(" vc.custom_rule_use_id = crua.custom_rule_use_id ")
			    .append(" AND ")
			    .append(" vc.prod_id = ")
			    .append(_editViewId)
			    .append(" ORDER BY ")
			    .append(" crua.custom_rule_use_id, arg_seq_no")
			    .toString();
	    loadParameters(sqlComponentProcOpts);

        
    }
    /**
     * Loads, once per version id, the parameters for three kinds of custom rule use: those on the
     * version itself, on its wrapper relations and on its attribute links. It then makes sure the
     * parameters of the view's product are loaded as well.
     */
    private void loadViewParameters(ObviviaLoadView _loadView)
    {
        if (loadViewIds == null)
        {
            loadViewIds = new Vector(1);
        }
        // A second build of the same version skips all the queries and reuses the shared cache.
        if (loadViewIds.contains(_loadView.getId()))
        {
            return;
        }
        // The id is recorded before the queries run. Because loadParameters swallows errors, a
        // version whose query failed is not queried again by this factory.
        loadViewIds.add(_loadView.getId());
        String sqlLoadViewProcOpts = new StringBuffer("SELECT ")
            .append(" crua.custom_rule_use_id AS ruleUseId, ")
            .append(" a.argument_name AS name, crua.value AS value ")
            .append(" FROM ")
            .append(" custom_rule_use_arg crua, argument a, version_custom vc ")
            .append(" WHERE ")
            .append(" crua.argument_id = a.argument_id ")
            .append(" AND ")
            .append(" vc.custom_rule_use_id = crua.custom_rule_use_id ")
            .append(" AND ")
            .append(" vc.version_id = ")
            .append(_loadView.getId())
            .append(" ORDER BY ")
            .append(" crua.custom_rule_use_id, arg_seq_no")
            .toString();
        loadParameters(sqlLoadViewProcOpts);
        String sqlElementProcOpts = new StringBuffer("SELECT ")
            .append(" crua.custom_rule_use_id AS ruleUseId, ")
            .append(" a.argument_name AS name, crua.value AS value ")
            .append(" FROM ")
            .append(" custom_rule_use_arg crua, argument a, version_wrapper_rel_cust vc ")
            .append(" WHERE ")
            .append(" crua.argument_id = a.argument_id ")
            .append(" AND ")
            .append(" vc.custom_rule_use_id = crua.custom_rule_use_id ")
            .append(" AND ")
            .append(" vc.version_id = ")
            .append(_loadView.getId())
            .append(" ORDER BY ")
            .append(" crua.custom_rule_use_id, arg_seq_no")
            .toString();
        loadParameters(sqlElementProcOpts);
        String sqlAttribProcOpts = new StringBuffer("SELECT ")
            .append(" crua.custom_rule_use_id AS ruleUseId, ")
            .append(" a.argument_name AS name, crua.value AS value ")
            .append(" FROM ")
            .append(" custom_rule_use_arg crua, argument a, version_attribute_link_custom vc ")
            .append(" WHERE ")
            .append(" crua.argument_id = a.argument_id ")
            .append(" AND ")
            .append(" vc.custom_rule_use_id = crua.custom_rule_use_id ")
            .append(" AND ")
            .append(" vc.version_id = ")
            .append(_loadView.getId())
            .append(" ORDER BY ")
            .append(" crua.custom_rule_use_id, arg_seq_no")
            .toString();
        loadParameters(sqlAttribProcOpts);
	    // The linked edit view's processing options also come from this shared cache, so its
	    // product's parameters are loaded here too. This matters in particular when createLoadView
	    // takes the edit view from the data service instead of building it.
	    ensureEditViewParameters(_loadView.getProductId());
    }
    
    /**
     * Loads a product's parameters at most once per factory. Here the id is recorded after the
     * query. loadParameters catches its own errors, so a failed query is still marked as done.
     */
    private void ensureEditViewParameters(Double _editViewId)
    {
        if (editViewIds == null)
        {
            editViewIds = new Vector(1);
        }
        if (!editViewIds.contains(_editViewId))
        {
            if (parametersByRuleUseId == null)
            {
                parametersByRuleUseId = new Hashtable();
            }
	        loadEditViewParameters(_editViewId);
            editViewIds.add(_editViewId);
        }
    }
    
	/**
	 * Builds a complete edit view for a product id. Each call issues every query again: editView
	 * starts as null, so the block always runs. Parameters come first for the processing options.
	 * Root and children fill the component map that every later step searches. Attributes come
	 * before the optional occurrence rules, because those rules are kept only for attributes a
	 * component already has.
	 */
	public ObviviaEditView createEditView(Double _editViewId) throws ObviviaException
	{
		ObviviaEditView editView = null;

        if (editView == null)
        {
            // Must come before addEditViewProcessingOptions, which copies parameters from the
            // cache.
            ensureEditViewParameters(_editViewId);
            editView = new ObviviaEditView(_editViewId);
            
            // addName is the only step whose failure escapes as ObviviaException. Every other step
            // logs the error and carries on.
            addName(editView);
            
            addPrimary(editView);
            
            addChildren(editView);

            // Loads the product-level attributes and then the rule-level defaults.
            // attributesByIdHash must be filled before addAttributeOccurenceRules checks it.
            addEditViewAttributes(editView);
        
            // Raw-type attributes are matched by raw type id, which addPrimary and addChildren
            // stored on each component.
            addEditViewRawAttributes(editView);
        
            addEditViewProcessingOptions(editView);
            
            addPointers(editView);
            
            addGlobalChanges(editView);

        
            // Controlled by setIncludeRules. It is read at build time, so changing it affects only
            // views built afterwards.
            if (includeRules)
		    {
	            addOccurenceRuleTypes(editView);

                addComponentOccurenceRules(editView);
                
                addAttributeOccurenceRules(editView);
            }
		}
		return editView;
	}
	
	/**
	 * Builds only the component map and its root, with no name, attributes, options, pointers or
	 * rules. It runs no parameter loading and throws nothing.
	 */
	public ObviviaEditView createSkeletalEditView(Double _editViewId)
	{
		ObviviaEditView editView = new ObviviaEditView(_editViewId);
		addPrimary(editView);
		
		addChildren(editView);
		
		return editView;
	}
	
	/**
	 * Looks up one component by rule relation id, independent of any view. The component's id is
	 * the argument itself, and only the first row is used. The result is not added to any view.
	 * Version flags and the parent rule id are not read. It returns null when no row matches or
	 * when the query fails.
	 */
	public ObviviaComponent getComponentFromRuleRelation(Double _ruleRelationId)
	{
		ObviviaComponent component = null;
		Double id = null;
		Double wrapperId = null;
		ObviviaWrapper wrapper = null;
		// The inner join to raw_type means a rule whose raw type has no raw_type row is not found.
		String selectSQL = new StringBuffer("SELECT ")
			.append(" prr.nav_order AS sequence, r.rule_name AS name, ")
			.append(" r.wrapper_id AS wrapper, r.rule_id AS ruleId, r.raw_type_id as rawType, ")
			.append(" rt.raw_class_id AS class, rt.text_allowed AS allowtext, ")
			.append(" prr.global_change_handle AS global, prr.match_criteria as match, prr.nav_order as nav_order ")
			.append(" FROM ")
			.append(" rule r, rule_relation rr, prod_rule_relation prr, raw_type rt ")
			.append(" WHERE ")
			.append(" prr.rule_relation_id = ")
			.append(_ruleRelationId)
			.append(" AND ")
			.append(" rr.child_rule_id = r.rule_id ")
			.append(" AND ")
			.append(" prr.rule_relation_id = rr.rule_relation_id ")
			.append(" AND ")
			.append(" r.raw_type_id = rt.raw_type_id")
			.toString();
		try
		{
			Statement select = getConnection().createStatement();
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();
				if (results.next())
				{
					id = _ruleRelationId;
					component = new ObviviaComponent(id);
					Double ruleId = new Double(results.getDouble("ruleId"));
					component.setRuleId(ruleId);
					component.setAliasName(results.getString("name"));
					component.setRawClass(results.getInt("class"));
					component.setMatchCriteria(results.getString("match"));
					component.setNavOrder(results.getInt("nav_order"));
					Double rawTypeId = new Double(results.getDouble("rawType"));
					component.setRawTypeId(rawTypeId);
					component.setGlobalChangeFlag(results.getString("global"));
					component.setAllowText(results.getString("allowtext"));
					wrapperId = new Double(results.getDouble("wrapper"));
					// The wrapper id comes from getDouble, so a NULL wrapper_id is looked up as
					// 0.0. If getWrapper returns null, the component keeps no wrapper.
					wrapper = dataService.getWrapper(wrapperId);
					if (wrapper != null)
					{
						component.setWrapper(wrapper);
					}
				}
				results.close();
				select.close();
			}
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
		return component;
	}
	
	/**
	 * Makes the root component: the product's relation whose parent rule is NULL. Only the first
	 * row becomes root. With no ORDER BY, if several top-level relations exist, which one is
	 * chosen depends on the database's row order. If there is no such row, the view gets no root
	 * and its map stays empty until addChildren runs.
	 */
	public void addPrimary(ObviviaEditView _editView)
	{
		ObviviaComponent component = null;
		Double id = null;
		Double wrapperId = null;
		ObviviaWrapper wrapper = null;
		String selectSQL = new StringBuffer("SELECT ")
			.append(" prr.rule_relation_id AS id, prr.nav_order AS sequence, r.rule_name AS name, ")
			.append(" r.wrapper_id AS wrapper, r.rule_id AS ruleId, r.raw_type_id as rawType, ")
			.append(" rt.raw_class_id AS class, rt.text_allowed AS allowtext, ")
			.append(" prr.global_change_handle AS global, prr.match_criteria as match, prr.nav_order as nav_order, ")
			.append(" prr.version_on_clone AS voc, prr.version_on_approval AS voa, prr.version_on_load AS vol, ")
			.append(" prr.version_on_update AS vou, prr.version_on_demand AS vodemand, prr.version_on_delete AS vodel ")
			.append(" FROM ")
			.append(" rule r, rule_relation rr, prod_rule_relation prr, raw_type rt ")
			.append(" WHERE ")
			.append(" rr.parent_rule_id IS NULL ")
			.append(" AND ")
			.append(" rr.child_rule_id = r.rule_id ")
			.append(" AND ")
			.append(" prr.rule_relation_id = rr.rule_relation_id ")
			.append(" AND ")
			.append(" prr.prod_id = ")
			.append(_editView.getId())
			.append(" AND ")
			.append(" r.raw_type_id = rt.raw_type_id")
			.toString();
		try
		{
			Statement select = getConnection().createStatement();
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();
				if (results.next())
				{
					id = new Double(results.getDouble("id"));
					component = new ObviviaComponent(id);
					Double ruleId = new Double(results.getDouble("ruleId"));
					component.setRuleId(ruleId);
					component.setAliasName(results.getString("name"));
					component.setRawClass(results.getInt("class"));
					component.setMatchCriteria(results.getString("match"));
					component.setNavOrder(results.getInt("nav_order"));
					String versionTemp = results.getString("voc");
					// Each version flag is set to true only when the column is "y" in either case.
					// NULL or any other value leaves the component's default untouched.
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnClone(new Boolean(true));
					}
					versionTemp = results.getString("voa");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnApproval(new Boolean(true));
					}
					versionTemp = results.getString("vol");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnLoad(new Boolean(true));
					}
					versionTemp = results.getString("vou");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnUpdate(new Boolean(true));
					}
					versionTemp = results.getString("vodemand");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnDemand(new Boolean(true));
					}
					versionTemp = results.getString("vodel");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnDelete(new Boolean(true));
					}
					Double rawTypeId = new Double(results.getDouble("rawType"));
					component.setRawTypeId(rawTypeId);
					component.setGlobalChangeFlag(results.getString("global"));
					component.setAllowText(results.getString("allowtext"));
					wrapperId = new Double(results.getDouble("wrapper"));
					wrapper = dataService.getWrapper(wrapperId);
					if (wrapper != null)
					{
						component.setWrapper(wrapper);
					}
					// The root is stored as the root and also put in the map, so lookups by rule
					// relation id find it just like a child.
					_editView.setRoot(component);
					_editView.addToMap(component);
				}
				results.close();
				select.close();
			}
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
	}
	/**
	 * Attaches global change settings to the components they start from. Each global_change row of
	 * the product becomes a GlobalChangeInfo. Its source product is taken from the view, not from
	 * the row. Rows whose rule_relation_id is not in the component map are dropped.
	 */
	private void addGlobalChanges(ObviviaEditView _editView)
	{
		Hashtable hashComponents = _editView.getMap();
		if (_editView != null && hashComponents != null)
		{
			String selectSQL = new String(new StringBuffer("SELECT ")
				.append(" prod_id, rule_relation_id, change_prod_id, change_rule_relation_id, ")
				.append(" edit_flag, resequence_flag, add_flag, delete_flag, clone_flag, clone_on_update ")
				.append("  FROM global_change ")
				.append(" WHERE prod_id = ")
				.append(_editView.getProductId()).toString());
			try
			{
				Connection connection = getConnection();
				if (connection != null)
				{
					Statement statement = connection.createStatement();
					if (statement != null)
					{
						ResultSet results = statement.executeQuery(selectSQL);
						GlobalChangeInfo info = null;
						while (results.next())
						{
							info = new GlobalChangeInfo();
							info.setSourceProdId(_editView.getProductId());		
				            info.setSourceRuleRelationId(new Double(results.getDouble("rule_relation_id")));
				            info.setTargetProdId(new Double(results.getDouble("change_prod_id")));
				            info.setTargetRuleRelationId(new Double(results.getDouble("change_rule_relation_id")));
							info.setAddFlag(results.getString("add_flag"));
							info.setCloneFlag(results.getString("clone_flag"));
							info.setCloneOnUpdateFlag(results.getString("clone_on_update"));
							info.setDeleteFlag(results.getString("delete_flag"));
							info.setResequenceFlag(results.getString("resequence_flag"));
							// Lookup is by Double key, which matches the map because Double
							// hashCode and equals are value-based.
							ObviviaComponent component = (ObviviaComponent)hashComponents.get(info.getSourceRuleRelationId());
							if (component != null)
							{
								component.addGlobalChangeInfo(info);
							}
						}
						results.close();
						statement.close();
					}
				}
			}
			catch (Exception ex)
			{
				dataService.debugOut(ex);
			}
		}
	}
	
	/**
	 * Attaches pointer definitions to components: each prod_rule_pointer row of the product
	 * becomes a PointerInfo on the component with the same rule relation id. Rows with no matching
	 * component are dropped.
	 */
	private void addPointers(ObviviaEditView _editView)
	{
		Hashtable hashComponents = _editView.getMap();
		if (_editView != null && hashComponents != null)
		{
            String selectSQL = new String(new StringBuffer("SELECT ")
				.append(" rule_relation_id, pointee_prod_id, pointee_rule_relation_id, link_criteria, same_primary ")
				.append("  FROM prod_rule_pointer ")
				.append(" WHERE prod_id = ")
				.append(_editView.getProductId()).toString());
			try
			{
				Connection connection = getConnection();
				if (connection != null)
				{
					Statement statement = connection.createStatement();
					if (statement != null)
					{
						ResultSet results = statement.executeQuery(selectSQL);
						PointerInfo pointer = null;
						while (results.next())
						{
							pointer = new PointerInfo();
							pointer.setRuleRelationId(new Double(results.getDouble("rule_relation_id")));
							pointer.setPointeeProductId(new Double(results.getDouble("pointee_prod_id")));
							pointer.setPointeeRuleRelationId(new Double(results.getDouble("pointee_rule_relation_id")));
							pointer.setLinkCriteria(results.getString("link_criteria"));
                            String samePrimary = results.getString("same_primary");
                            // same_primary is true only for "y" in either case. NULL or any other
                            // value gives false.
                            if (samePrimary != null && samePrimary.equalsIgnoreCase("y"))
                            {
                                pointer.setSamePrimary(true);
                            }
                            else
                            {
                                pointer.setSamePrimary(false);
                            }
                            ObviviaComponent component = (ObviviaComponent)hashComponents.get(pointer.getRuleRelationId());
							if (component != null)
							{
								component.addPointerInfo(pointer);
							}
						}
						results.close();
						statement.close();
					}
				}
			}
			catch (Exception ex)
			{
				dataService.debugOut(ex);
			}
		}
	}
	
	/**
	 * Groups the product's component occurrence rules, excluding mand_id 1, by group number on
	 * each component. For example, rows (rel 10, mand 2, group 1), (rel 10, mand 3, group 1) and
	 * (rel 10, mand 2, group 2) give component 10 the map {1.0: [r1, r2], 2.0: [r3]}.
	 */
	protected void addComponentOccurenceRules(ObviviaEditView _editView)
	{
        if (_editView != null)
		{
			//
			//	prod_rule_mand - rules for components
			//	
			String selectSQL = new String(new StringBuffer("SELECT")
				.append(" rule_relation_id, mand_id, group_no ")
				.append(" FROM prod_rule_mand ")
				.append(" WHERE prod_id = ")
				.append(_editView.getProductId())
				.append(" AND mand_id <> 1").toString());
			try
			{
				Connection connection = getConnection();
				if (connection != null)
				{
					Statement statement = connection.createStatement();
					if (statement != null)
					{
						ResultSet results = statement.executeQuery(selectSQL);
						OccurenceRule rule = null;
						while (results.next())
						{
							rule = new OccurenceRule();
							rule.setRuleRelationId(new Double(results.getDouble("rule_relation_id")));
							rule.setGroup(new Double(results.getDouble("group_no")));
							rule.setOccurenceRuleType(new Double(results.getDouble("mand_id")));
							rule.setProdId(_editView.getProductId());
                            ObviviaComponent component = 
								(ObviviaComponent )_editView.getMap().get(rule.getRuleRelationId());
							if (component != null)
							{
								// getOccurenceRules must return a non-null, mutable map. The
								// per-group Vector is created when a group is first seen.
								Vector rules = (Vector)component.getOccurenceRules().get(rule.getGroup());
                                if (rules == null)
                                {
                                    rules = new Vector();
                                    component.getOccurenceRules().put(rule.getGroup(), rules);
                                }
                                rules.add(rule);
							}
						}
						results.close();
						statement.close();
					}
				}
			}
			catch (Exception ex)
			{
				dataService.debugOut(ex);
			}
		}
	}
	/**
	 * Applies rule-level attribute occurrence rules, excluding mand_id 5, across the whole
	 * rule_attribute_mand table. It is not filtered by product. Each row is copied to every
	 * component whose rule id matches and that already has the attribute link. The work therefore
	 * grows with rows times components.
	 */
	protected void addRuleAttributeOccurenceRules(ObviviaEditView _editView)
	{
        if (_editView != null)
		{
			//
			//	rule_attribute_mand - attribute occurence rules per rule,
			//		applied to every component of that rule
			//	
			String selectSQL = new String("SELECT" +
				" rule_id, mand_id, group_no, attribute_link_id " +
				" FROM rule_attribute_mand " +
				" WHERE mand_id <> 5");
			try
			{
				Connection connection = getConnection();
				if (connection != null)
				{
					Statement statement = connection.createStatement();
					if (statement != null)
					{
						ResultSet results = statement.executeQuery(selectSQL);
						Double ruleId = null;
						Double groupNo = null;
						Double mandId = null;
						Double attributeLinkId = null;
						while (results.next())
						{
							ruleId = new Double(results.getDouble("rule_id"));
							groupNo = new Double(results.getDouble("group_no"));
							mandId = new Double(results.getDouble("mand_id"));
							attributeLinkId = new Double(results.getDouble("attribute_link_id"));
							Enumeration components = 
								_editView.map.elements();
							while (components != null && components.hasMoreElements())
							{
								ObviviaComponent component = (ObviviaComponent)components.nextElement();
								// The rule ids are distinct Double objects, so they are compared
								// by numeric value, not by reference.
								if (component == null || 
									component.getRuleId().doubleValue() != ruleId.doubleValue())
								{
									continue;
								}
								ObviviaAttribute attribute 
									= (ObviviaAttribute)component.attributesByIdHash.get(attributeLinkId);
								if (attribute == null)
								{
									continue; 
								}
								// Storage is nested as group number → attribute link id → Vector
								// of rules. The Hashtable and the Vector are created when their
								// key is first seen.
								Hashtable groupHash = (Hashtable)component.getAttributeOccurenceRules().get(groupNo);
								if (groupHash == null)
								{
									groupHash = new Hashtable();
									component.getAttributeOccurenceRules().put(groupNo, groupHash);
								}
								Vector rules = (Vector)groupHash.get(attributeLinkId);
								if (rules == null)
								{
									rules = new Vector(1);
									groupHash.put(attributeLinkId, rules);
								}
								AttributeOccurenceRule rule = new AttributeOccurenceRule();
								rule.setAttributeLinkId(attributeLinkId);
								rule.setGroup(groupNo);
								rule.setOccurenceRuleType(mandId);
								rule.setProdId(_editView.getProductId());
								// Each component gets its own rule object carrying its rule
								// relation id, so rules can be told apart when a rule is used by
								// several relations.
								rule.setRuleRelationId(component.getRuleRelationId());
								rules.add(rule);
							}
						}
						results.close();
						statement.close();
					}
				}
			}
			catch (Exception ex)
			{
				dataService.debugOut(ex);
			}
		}
	}
	/**
	 * Stores the product's attribute occurrence rules, excluding mand_id 5, in the same group →
	 * attribute link id → Vector structure. It then appends the rule-level rules, so within one
	 * Vector the product rules come before the rule-level ones. Rows for unknown components or
	 * attributes are dropped.
	 */
	protected void addAttributeOccurenceRules(ObviviaEditView _editView)
	{
        if (_editView != null)
		{
			//
			//	prod_attribute_mand - attribute occurence rules for components
			//	
			String selectSQL = new String(new StringBuffer("SELECT" +
				" rule_relation_id, mand_id, group_no, attribute_link_id " +
				" FROM prod_attribute_mand " +
				" WHERE prod_id = ")
				.append(_editView.getProductId())
				.append(" AND mand_id <> 5").toString());
			try
			{
				Connection connection = getConnection();
				if (connection != null)
				{
					Statement statement = connection.createStatement();
					if (statement != null)
					{
						ResultSet results = statement.executeQuery(selectSQL);
						AttributeOccurenceRule rule = null;
						while (results.next())
						{
							rule = new AttributeOccurenceRule();
							rule.setRuleRelationId(new Double(results.getDouble("rule_relation_id")));
							rule.setGroup(new Double(results.getDouble("group_no")));
							rule.setOccurenceRuleType(new Double(results.getDouble("mand_id")));
							rule.setAttributeLinkId(new Double(results.getDouble("attribute_link_id")));
							rule.setProdId(_editView.getProductId());
                            ObviviaComponent component = 
								(ObviviaComponent )_editView.getMap().get(rule.getRuleRelationId());
							if (component != null)
							{
								ObviviaAttribute attribute 
									= (ObviviaAttribute)component.attributesByIdHash.get(rule.getAttributeLinkId());
								if (attribute != null)
								{
									Hashtable groupHash = (Hashtable)component.getAttributeOccurenceRules().get(rule.getGroup());
									if (groupHash == null)
									{
										groupHash = new Hashtable();
										component.getAttributeOccurenceRules().put(rule.getGroup(), groupHash);
									}
									Vector rules = (Vector)groupHash.get(rule.getAttributeLinkId());
									if (rules == null)
									{
										rules = new Vector(1);
										groupHash.put(rule.getAttributeLinkId(), rules);
									}
									rules.add(rule);
								}
							}
						}
						results.close();
						statement.close();
					}
				}
				// The call sits inside the try. If the product query fails, the rule-level rules
				// are skipped for this view.
				addRuleAttributeOccurenceRules(_editView);
			}
			catch (Exception ex)
			{
				dataService.debugOut(ex);
			}
		}
	}
	/**
	 * Adds one component for every relation of the product that has a parent rule. The inner join
	 * to parent excludes the root. Each component records its parent's rule id, not a relation id,
	 * and goes into the map keyed by rule relation id. No parent-child links between components
	 * are made here.
	 */
	protected void addChildren(ObviviaEditView _editView)
	{
		ObviviaComponent component = null;
		Double id = null;
		Double wrapperId = null;
		ObviviaWrapper wrapper = null;
		String selectSQL = new StringBuffer("SELECT ")
			.append(" prr.rule_relation_id AS id, prr.nav_order AS sequence, child.rule_name AS name, ")
			.append(" rt.raw_type_id AS rawType, ")
			.append(" child.wrapper_id AS wrapper, parent.rule_id as parentRuleId, ")
			.append(" rt.raw_class_id AS rawClass, rt.text_allowed AS allowtext, prr.match_criteria as match, ")
			.append(" prr.global_change_handle AS global, child.rule_id AS childRuleId, prr.nav_order as nav_order, ")
			.append(" prr.version_on_clone AS voc, prr.version_on_approval AS voa, prr.version_on_load AS vol, ")
			.append(" prr.version_on_update AS vou, prr.version_on_demand AS vodemand, prr.version_on_delete AS vodel ")
			.append(" FROM ")
			.append(" rule child, rule parent, rule_relation rr, prod_rule_relation prr, raw_type rt ")
			.append(" WHERE")
			.append(" rr.child_rule_id = child.rule_id ")
			.append(" AND rr.parent_rule_id = parent.rule_id ")
			.append(" AND prr.rule_relation_id = rr.rule_relation_id ")
			.append(" AND prr.prod_id = ")
			.append(_editView.getId())
			.append(" AND child.raw_type_id = rt.raw_type_id")
			.toString();
		try
		{
			Statement select = getConnection().createStatement();
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();
				while (results.next())
				{
					id = new Double(results.getDouble("id"));
					component = new ObviviaComponent(id);
					Double parentId = new Double(results.getDouble("parentRuleId"));
					component.setParentRuleId(parentId);
					Double ruleId = new Double(results.getDouble("childRuleId"));
					component.setRuleId(ruleId);
					component.setNavOrder(results.getInt("nav_order"));
					component.setAliasName(results.getString("name"));
					component.setRawClass(results.getInt("rawClass"));
					component.setMatchCriteria(results.getString("match"));
					String versionTemp = results.getString("voc");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnClone(new Boolean(true));
					}
					versionTemp = results.getString("voa");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnApproval(new Boolean(true));
					}
					versionTemp = results.getString("vol");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnLoad(new Boolean(true));
					}
					versionTemp = results.getString("vou");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnUpdate(new Boolean(true));
					}
					versionTemp = results.getString("vodemand");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnDemand(new Boolean(true));
					}
					versionTemp = results.getString("vodel");
					if ((versionTemp != null) && (versionTemp.equalsIgnoreCase("y")))
					{
						component.setVersionOnDelete(new Boolean(true));
					}
					Double rawTypeId = new Double(results.getDouble("rawType"));
					component.setRawTypeId(rawTypeId);
					component.setGlobalChangeFlag(results.getString("global"));
					component.setAllowText(results.getString("allowtext"));
					wrapperId = new Double(results.getDouble("wrapper"));
					wrapper = dataService.getWrapper(wrapperId);
					if (wrapper != null)
					{
						component.setWrapper(wrapper);
					}
					// A child whose rule relation id equals the root's would be stored under the
					// same key. Whether it replaces the root depends on addToMap.
					_editView.addToMap(component);
				}
				results.close();
				select.close();
			}	
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
	}
	
	/**
	 * Attaches the product's processing options to components by rule relation id, in seq_no
	 * order. createProcessingOption fills each option from the parameter cache, so
	 * ensureEditViewParameters must have run for this product. Rows for unknown relations are
	 * dropped.
	 */
	protected void addEditViewProcessingOptions(ObviviaEditView _editView)
	{
		Double designItemId = null;
		ObviviaProcessingOption processingOption = null;

		String selectSQL = new StringBuffer("SELECT ")
			.append(" prc.rule_relation_id AS designitem, ")
			.append(" prc.custom_rule_use_id AS ruleUseId, prc.seq_no AS sequence, ")
			.append(" prc.use AS usage, prc.text_argument AS argument, ")
			.append(" cr.custom_rule_name AS processingOptionName")
			.append(" FROM ")
			.append(" prod_rule_custom prc, custom_rule cr")
			.append(" WHERE ")
			.append(" prc.prod_id = ")
			.append(_editView.getId())
			.append(" AND ")
			.append(" prc.custom_rule_id = cr.custom_rule_id ")
			.append("ORDER BY sequence")
			.toString();
		try
		{
			Statement select = getConnection().createStatement();
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();
				while (results.next())
				{
					processingOption = createProcessingOption(results);
					designItemId = new Double(results.getDouble("designitem"));
					ObviviaComponent component = _editView.getMappedItem(designItemId);
					if (component != null)
					{
						component.addProcessingOption(processingOption);
					}
				}
				results.close();
				select.close();
			}
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
	}
	/**
	 * Adds rule-level default attributes to every component of each rule used in this product. The
	 * join returns one row per relation that uses the rule. The name check lets only the first row
	 * with a given name through, so a product-level attribute with the same name, added earlier,
	 * takes priority.
	 */
	protected void addEditViewRuleAttributes(ObviviaEditView _editView)
	{

		String selectSQL = new StringBuffer("SELECT ")
			.append("ra.rule_id, al.sgml_name, ra.seq_no, ra.default_value, al.attribute_link_id ")
			.append(" FROM rule_attribute ra, attribute_link al, prod_rule_relation prr, rule_relation rr ") 
			.append(" WHERE prr.rule_relation_id = rr.rule_relation_id ")
			.append(" AND rr.child_rule_id = ra.rule_id ")
			.append(" AND ra.attribute_link_id = al.attribute_link_id ")
			.append(" AND prr.prod_id = ")
			.append(_editView.getId())
			.toString();
		try
		{
			Statement select = getConnection().createStatement();
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();
				while (results.next())
				{
					String name = results.getString("sgml_name");
					String value = results.getString("default_value");
					Double attributeLinkId = new Double(results.getDouble("attribute_link_id"));
					Double ruleId = new Double(results.getDouble("rule_id"));
					Integer sequence = new Integer(results.getInt("seq_no"));
					Enumeration components = _editView.map.elements();
					while (components != null && components.hasMoreElements())
					{
						ObviviaComponent component = (ObviviaComponent)components.nextElement();
						if (component != null && component.getRuleId().doubleValue() == ruleId.doubleValue())
						{
							// A name match skips the row. This keeps both duplicate join rows and
							// already-present product attributes from being added again.
							ObviviaAttribute attr = component.getAttributeByName(name);
							if (attr == null)
							{
								ObviviaAttribute attribute = new ObviviaAttribute(attributeLinkId, name);
								attribute.setSequence(sequence);
								attribute.setDefaultValue(value);
								if (component != null)
								{
									component.addAttribute(attribute);
								}
							}
						}	
					}
				}
				results.close();
				select.close();
			}
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
	}
	
	/**
	 * Adds the product-level attributes with their defaults to components by rule relation id. It
	 * then fills in rule-level defaults through addEditViewRuleAttributes. With no ORDER BY,
	 * insertion order follows the database, and each attribute's sequence is stored separately.
	 */
	protected void addEditViewAttributes(ObviviaEditView _editView)
	{
		String selectSQL = new StringBuffer("SELECT")
			.append(" pra.rule_relation_id AS designitem, al.sgml_name AS name, ")
			.append(" pra.seq_no AS sequence, pra.default_value AS value, al.attribute_link_id AS id ")
			.append(" FROM prod_rule_attribute pra, attribute_link al ")
			.append(" WHERE pra.prod_id = ")
			.append(_editView.getId())
			.append(" AND pra.attribute_link_id = al.attribute_link_id ")
			.toString();
		try
		{
			Statement select = getConnection().createStatement();
			String name = null;
			String value = null;
			Double id = null; Double designItemId = null;
			ObviviaAttribute attribute  = null;
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();
				while (results.next())
				{
					name = results.getString("name");
					value = results.getString("value");
					id = new Double(results.getDouble("id"));
					designItemId = new Double(results.getDouble("designitem"));
					ObviviaComponent component = _editView.getMappedItem(designItemId);
					attribute = new ObviviaAttribute(id, name);
					attribute.setSequence(results.getInt("sequence"));
					attribute.setDefaultValue(value);
					if (component != null)
					{
						component.addAttribute(attribute);
					}
				}
				results.close();
				select.close();
			}
			// Must run after the product attributes so that getAttributeByName sees them and skips
			// rule defaults with the same name.
			addEditViewRuleAttributes(_editView);
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
	}
	
	/**
	 * Adds attributes that belong to raw types, read from the whole raw_type_attribute table. Each
	 * row goes to every component with that raw type and is flagged as raw. No name check is made,
	 * so this method can add a raw attribute that has the same name as an existing one.
	 */
	protected void addEditViewRawAttributes(ObviviaEditView _editView)
	{
		String selectSQL
			= " SELECT "
			+ " rta.raw_type_id as rawtypeid, al.sgml_name AS name, "
			+ " rta.seq_no AS sequence, rta.default_value AS value, al.attribute_link_id AS id "
			+ " FROM "
			+ " raw_type_attribute rta, attribute_link al "
			+ " WHERE "
			+ " rta.attribute_link_id = al.attribute_link_id "
			+ " ORDER BY rawtypeid, sequence";
		try
		{
			Statement select = getConnection().createStatement();
			String name = null;
			String value = null;
			Double id = null; Double rawTypeId = null;
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();
				while (results.next())
				{
					name = results.getString("name");
					value = results.getString("value");
					id = new Double(results.getDouble("id"));
					rawTypeId = new Double(results.getDouble("rawtypeid"));
					// Scans the whole map for every row. Components share a raw type, so one row
					// can produce several attribute objects, one per component.
					Enumeration enumeration = _editView.getMap().elements();
					while (enumeration != null && enumeration.hasMoreElements())
					{
						ObviviaComponent component = (ObviviaComponent)enumeration.nextElement();
						if (component != null 
							&& component.getRawTypeId().doubleValue() == rawTypeId.doubleValue())
						{
							ObviviaAttribute attribute = new ObviviaAttribute(id, name);
							attribute.setSequence(results.getInt("sequence"));
							attribute.setDefaultValue(value);
							attribute.setIsRawAttribute(true);
							component.addAttribute(attribute);
						}
					}
				}
				results.close();
				select.close();
			}
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
	}
	
	/**
	 * Reads the product id and document type of the version that the load view id names. Only the
	 * first row is used. If there is no row, the view stays without a product id, and the
	 * parameter, linking and edit-view steps depend on it.
	 */
	protected void addHeader(ObviviaLoadView _loadView)
	{
		String selectSQL = new StringBuffer(
			" SELECT "
			)
			.append(" prod_id, document_type ")
			.append(" FROM ")
			.append(" version v ")
			.append(" WHERE ")
			.append(" v.version_id = ")
			.append(_loadView.getId())
	.toString();
		try
		{
		    Statement select = getConnection().createStatement();
		    Double id = null;
    
		    if (select.execute(selectSQL))
		    {
		        ResultSet results = select.getResultSet();
			    if (results.next())
			    {
				    id = new Double(results.getDouble("prod_id"));
				    _loadView.setProductId(id);
				    _loadView.setDocumentType(results.getString("document_type"));
				}        
				results.close();
			}
			select.close();
		}
		catch(Exception e)
		{
			dataService.debugOut(e);
		}
	}
	
	/**
	 * Adds the version's attribute links to elements by wrapper relation id, without default
	 * values. Ordering by element and then sequence means each element receives its attributes in
	 * sequence order. Rows for unknown elements are dropped.
	 */
	protected void addLoadViewAttributes(ObviviaLoadView _loadView)
    {
        

        String selectSQL = new StringBuffer(
            " SELECT ")
            .append(" val.wrapper_relation_id AS designitem, val.attribute_link_id AS id, al.sgml_name AS name, val.seq_no AS sequence ")
            .append(" FROM ")
            .append(" version_attribute_link val, attribute_link al ")
            .append(" WHERE ")
            .append(" val.attribute_link_id = al.attribute_link_id ")
            .append(" AND ")
            .append(" val.version_id = ")
            .append(_loadView.getId())
	        .append(" ORDER BY designitem, sequence")
            .toString();
        try
        {
            Statement select = getConnection().createStatement();
            
            String name = null;
            Double id = null;
	        Double designItemId = null;
	        ObviviaElement element = null;
	        ObviviaAttribute attribute = null;

            if (select.execute(selectSQL))
            {
                ResultSet results = select.getResultSet();
	            while (results.next())
	            {
	            	name = results.getString("name");
		            id = new Double(results.getDouble("id"));
		            designItemId = new Double(results.getDouble("designitem"));
		            element = _loadView.getMappedItem(designItemId);
		            attribute = new ObviviaAttribute(id, name);
		            attribute.setSequence(results.getInt("sequence"));
		            if (element != null)
		            {
			            element.addAttribute(attribute);
		            }
	            }
	            results.close();
		        select.close();
	        }
        }
        catch(Exception e)
        {
        	dataService.debugOut(e);
        }
    }
    
    /**
     * Attaches attribute-level processing options to the attribute with the same link id on the
     * matching element. Only custom rules whose table use is 'Attribute' qualify, and their usage
     * comes from custom_rule_table_use. There is no ORDER BY, so options on one attribute follow
     * the database's row order.
     */
    protected void addLoadViewAttributeProcessingOptions(ObviviaLoadView _loadView)
    {
        String selectSQL = new StringBuffer("SELECT ")
	        .append("valc.wrapper_relation_id AS designitem, ")
            .append("valc.attribute_link_id AS id, valc.custom_rule_use_id AS ruleUseId, ")
	        .append("cr.custom_rule_name AS processingOptionName, crtu.use AS usage, ")
	        .append("valc.text_argument AS argument ")
            .append("FROM version_attribute_link_custom valc, custom_rule cr, ")
	        .append("custom_rule_table_use crtu ")
            .append("WHERE valc.custom_rule_id = cr.custom_rule_id ")
	        .append("AND valc.custom_rule_id = crtu.custom_rule_id ")
	        .append("AND crtu.element = 'Attribute' ")
	        .append("AND valc.version_id = ")
	        .append(_loadView.getId())
            .toString();
        try
        {
            Statement select = getConnection().createStatement();
            if (select.execute(selectSQL))
            {
                ResultSet results = select.getResultSet();
                while (results.next())
                {
                    Double id = new Double(results.getDouble("id"));
	                Double designItemId = new Double(results.getDouble("designitem"));
	                ObviviaProcessingOption processingOption = createProcessingOption(results);
                    // createProcessingOption returns null when reading its first columns throws.
                    // Such rows are skipped here.
                    if (processingOption != null)
                    {
	                    ObviviaElement obviviaElement = _loadView.getMappedItem(designItemId);
	                    if (obviviaElement != null)
	                    {
		                    ObviviaAttribute obviviaAttribute = obviviaElement.getAttribute(id);
		                    if (obviviaAttribute != null)
		                    {
			                    obviviaAttribute.addProcessingOption(processingOption);
		                    }
	                    }
                    }
                }
                results.close();
	            select.close();
            }
        }
        catch(Exception e)
        {
        	dataService.debugOut(e);
        }
    }

    /**
     * Builds one option from the current row. The query must alias the columns ruleUseId,
     * processingOptionName, usage and argument. A fresh parameter set receives the cached
     * parameter objects for that rule use id, in cached order, and a non-empty text argument is
     * added last as a raw parameter. For example, a cache entry 7 → [a=1, b=2] with argument "x"
     * gives a=1, b=2, raw "x".
     */
    private ObviviaProcessingOption createProcessingOption(ResultSet _results)
    {
        ObviviaProcessingOption processingOption = null;
        try
        {
            Double customRuleId = new Double(_results.getDouble("ruleUseId"));
            processingOption
                = new ObviviaProcessingOption(
                    customRuleId,
                    _results.getString("processingOptionName"),
                    _results.getString("usage"));
            // A new set per option keeps options from appending to the cache entry. The
            // ObviviaParameter objects themselves are added by reference from the cache.
            ObviviaParameters newParms = new ObviviaParameters();
            processingOption.setParameters(newParms);
            
            String textArg = null;
            if (parametersByRuleUseId != null)
            {
                ObviviaParameters parms = (ObviviaParameters)parametersByRuleUseId.get(customRuleId);
                if (parms != null)
                {
                    Enumeration enumeration = parms.getParameters().elements();
                    if (enumeration != null)
		            {
                    	while (enumeration.hasMoreElements())
                    	{
                            processingOption.getParameters().addParameter(
                                ((ObviviaParameter)enumeration.nextElement()));
                        }
                    }
                }
            }
            textArg = _results.getString("argument");
            // An empty or NULL text argument adds nothing, so options without one carry only the
            // cached parameters.
            if (textArg != null && textArg.length() > 0)
            {
                ObviviaParameter param = new ObviviaParameter();
                param.setRaw(textArg);
                processingOption.getParameters().addParameter(param);
            }
        }
        catch (Exception ex)
        {
            // If an error happens after construction, the partly filled option is still returned.
            dataService.debugOut(ex);
        }
        
        return processingOption;
    }
    
    /**
     * Attaches element-level processing options to elements by wrapper relation id, in seq_no
     * order, with parameters taken from the cache. It relies on addElements having filled the map.
     */
    protected void addLoadViewProcessingOptions(ObviviaLoadView _loadView)
    {
        String selectSQL = new StringBuffer("SELECT")
			.append(" vwrc.text_argument AS argument, vwrc.wrapper_relation_id AS id, ")
			.append(" vwrc.custom_rule_use_id AS ruleUseId, vwrc.use AS usage, ")
            .append(" vwrc.seq_no AS sequence, ")
			.append(" cr.custom_rule_name AS processingOptionName")
			.append(" FROM version_wrapper_rel_cust vwrc, custom_rule cr")
			.append(" WHERE vwrc.custom_rule_id = cr.custom_rule_id ")
			.append(" AND vwrc.version_id = ")
			.append(_loadView.getId())
            .append(" ORDER BY sequence")
            .toString();
        try
        {
            Statement select = getConnection().createStatement();
            if (select.execute(selectSQL))
            {
                ResultSet results = select.getResultSet();
                while (results.next())
                {	
                    Double id = new Double(results.getDouble("id"));
	                ObviviaProcessingOption processingOption = createProcessingOption(results);
                    // id is always a new Double here. getDouble turns NULL into 0.0, so it is
                    // never null.
                    if (processingOption != null && id != null)
                    {
                        ObviviaElement element = _loadView.getMappedItem(id);
                        element.addProcessingOption(processingOption);
                    }
                }
                results.close();
	            select.close();
            }
        }
        catch(Exception e)
        {
        	dataService.debugOut(e);
        }
    }
    
    /**
     * Attaches the version-level processing options to the load view itself, in seq_no order.
     * Their parameters come from the version_custom rows cached by loadViewParameters.
     */
    protected void addHeaderProcessingOptions(ObviviaLoadView _loadView)
    {
        String selectSQL = new StringBuffer("SELECT")
	        .append(" vc.custom_rule_use_id AS ruleUseId, vc.custom_rule_id as id, ") 
		    .append(" vc.use as usage, vc.text_argument AS argument, seq_no as sequence, ")
		    .append(" cr.custom_rule_name AS processingOptionName ")
		    .append(" FROM version_custom vc, custom_rule cr ")
		    .append(" WHERE vc.custom_rule_id = cr.custom_rule_id ")
		    .append(" AND vc.version_id = ")
		    .append(_loadView.getId())
            .append(" ORDER BY sequence")
            .toString();
        try
        {
            Statement select = getConnection().createStatement();
            if (select.execute(selectSQL))
            {
                ResultSet results = select.getResultSet();
                while (results.next())
                {
                    ObviviaProcessingOption processingOption
	                    = createProcessingOption(results);
	                if (processingOption  != null)
                    {
                        _loadView.addProcessingOption(processingOption);
                    }
                }
                results.close();
	            select.close();
            }
        }
        catch(Exception e)
        {
        	dataService.debugOut(e);
        }
    }
    /**
     * Reads the version's wrapper relations once, ordered by seq_no. The same result set first
     * creates the elements and then builds the wrapper hierarchy. The order of the two calls
     * matters, because the hierarchy walks the element map that the first call fills.
     */
    protected void addElements(ObviviaLoadView _loadView)
	{
        String selectSQL = new StringBuffer("SELECT")
	        .append(" vwr.seq_no AS sequence, vwr.placement AS placement, ")
	        .append(" vwr.rule_relation_id AS relationship, vwr.wrapper_flag AS wrappertype, ")
	        .append(" vwr.allow_as_top_level AS toplevel, wr.wrapper_relation_id AS id, ")
	        .append(" wr.parent_wrapper_id AS parent, wr.child_wrapper_id AS wrapperid ")
	        .append(" FROM version_wrapper_relation vwr, wrapper_relation wr ")
	        .append(" WHERE vwr.version_id = ")
	        .append(_loadView.getId())
	        .append(" AND ")
	        .append("vwr.wrapper_relation_id = wr.wrapper_relation_id ")
	        .append(" ORDER BY ")
	        .append("sequence")
            .toString();
        
        try
        {
            // scrollable, as the result set is read twice
            Statement select
                = getConnection().createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            if (select.execute(selectSQL))
	        {
                ResultSet results = select.getResultSet();
                // This call leaves the cursor after the last row. buildWrapperHierarchy
                // repositions it before reading.
                addElements(results, _loadView);
                buildWrapperHierarchy(results, _loadView);
                results.close();
	            select.close();
            }
        }
        catch(Exception e)
        {
        	dataService.debugOut(e);
        }
    }
	
    /**
     * Not implemented; always returns null.
     * 
     * @param _entityId
     * @return null
     */
    public Double getProductId(Double _entityId)
    {
        return null;
    }
	
    /**
     * Makes three passes. The first indexes the rows by parent wrapper id and by wrapper relation
     * id. The second gives each element the child wrappers of its own wrapper. The third gives
     * each element found among the relations its parent wrapper and registers it in the view's
     * wrapper map. For example, with R1 (parent 0, child W1) and R2 (parent W1, child W2), element
     * R1 gains child W2, and R2 gets parent wrapper W1.
     */
    public void buildWrapperHierarchy(ResultSet _results, ObviviaLoadView _loadView)
    {
        try
        {
            _results.last();
            // After last(), getRow() gives the row count and is used only to size the tables. For
            // an empty result it is 0, which Hashtable accepts.
            int nCount = _results.getRow();
            Hashtable parentMap = new Hashtable(nCount);
            Hashtable wrapperMap = new Hashtable(nCount);
            // Rewinds to before the first row, because addElements already consumed the cursor.
            _results.beforeFirst();
            WrapperRelation wrapperRelation = null;
            Vector parentChildrenWrapperList = null;
            int nI = 0;
            while (_results.next())
            {
                wrapperRelation = new WrapperRelation();
                
                wrapperRelation.setId(new Double(_results.getDouble("id")));
                wrapperRelation.setChildWrapperId(new Double(_results.getDouble("wrapperid")));
                wrapperRelation.setParentWrapperId(new Double(_results.getDouble("parent")));
                
	            // Several relations can share a parent wrapper, so each parent maps to a Vector of
	            // its relations in sequence order.
	            parentChildrenWrapperList = (Vector)parentMap.get(wrapperRelation.getParentWrapperId());
                if (parentChildrenWrapperList == null)
                {
                    parentChildrenWrapperList = new Vector();
                    parentMap.put(wrapperRelation.getParentWrapperId(), parentChildrenWrapperList);
                }
                parentChildrenWrapperList.add(wrapperRelation);
                wrapperMap.put(wrapperRelation.getId(), wrapperRelation);
            }
            Enumeration enumeration = _loadView.getMap().elements();
            ObviviaElement current = null;
            ObviviaWrapper childWrapper = null;
            while (enumeration.hasMoreElements())
            {
                current = (ObviviaElement)enumeration.nextElement();
                // Children are found by the element's wrapper id, not its relation id. Elements
                // that share a wrapper therefore all receive the same child wrappers.
                parentChildrenWrapperList = (Vector)parentMap.get(current.getWrapper().getId());
                if (parentChildrenWrapperList != null)
                {
                    for (nI = 0; nI < parentChildrenWrapperList.size(); nI++)
                    {
                        wrapperRelation = (WrapperRelation)parentChildrenWrapperList.get(nI);
                        if (wrapperRelation != null)
                        {
                            // Each child is fetched again from dataService.getWrapper by id. The
                            // wrapper objects come from the data service, not from the elements of
                            // this view.
                            childWrapper = dataService.getWrapper(wrapperRelation.getChildWrapperId());
                            current.addChildWrapper(childWrapper);
                        }
                    }
                }
            }
            enumeration = _loadView.getMap().elements();
            current = null;
            ObviviaWrapper parentWrapper = null;
            wrapperRelation = null;
            while (enumeration.hasMoreElements())
            {
                current = (ObviviaElement)enumeration.nextElement();
                wrapperRelation = (WrapperRelation)wrapperMap.get(current.getId());
                if (wrapperRelation != null && current.getId().doubleValue() == wrapperRelation.getId().doubleValue())
                {
                    parentWrapper = dataService.getWrapper(wrapperRelation.getParentWrapperId());
                    current.setParentWrapper(parentWrapper);
                    _loadView.addToWrapperMap(current);
                }
            }
        }
        catch(Exception e)
        {
            dataService.debugOut(e);
        }
    }

	/**
	 * Creates one element per row, keyed by wrapper relation id, with its rule relation id, which
	 * linkViews later uses to match an edit-view component. A parent wrapper id of 0, which
	 * getDouble also returns for NULL, marks the element as top level and as root. Otherwise it is
	 * top level only when allow_as_top_level is "y".
	 */
	public void addElements(ResultSet _results, ObviviaLoadView _loadView)
	{
		ObviviaElement element = null;
		Double wrapperRelationId = null;
		Double wrapperId = null;
		Double parentWrapperId = null;
		Double relationshipId = null;
        ObviviaWrapper obviviaWrapper = null;
		try
		{
			while (_results.next())
			{
				wrapperRelationId = new Double(_results.getDouble("id"));
				relationshipId = new Double(_results.getDouble("relationship"));
				parentWrapperId = new Double(_results.getDouble("parent"));
                element = new ObviviaElement(wrapperRelationId);
				element.setSequence(_results.getInt("sequence"));
				element.setPlacement(_results.getString("placement"));
				element.setWrapperType(_results.getString("wrappertype"));
				element.setRuleRelationId(relationshipId);
                wrapperId = new Double(_results.getDouble("wrapperid"));
                
                obviviaWrapper = dataService.getWrapper(wrapperId);
                if (obviviaWrapper != null)
                {
                    element.setWrapper(obviviaWrapper);
                }
				
				if (parentWrapperId.doubleValue() == 0)
				{
					element.setTopLevel(true);
					// setRoot runs for every row with parent 0, in sequence order. With several
					// such rows, the outcome depends on how setRoot treats later calls.
					_loadView.setRoot(element);
				}
				else if ("y".equalsIgnoreCase(_results.getString("toplevel")))
				{
					element.setTopLevel(true);
				}
				else
				{
					element.setTopLevel(false);
				}
				_loadView.addToObviviaElementMap(element);
			}
		}
		catch (Exception e)
		{
			dataService.debugOut(e);
		}
		
	}
	
	/**
	 * Resolves an entity to its product through ObviviaEntityFactory and builds that product's
	 * edit view. It returns null, without building anything, when the id is null or not positive,
	 * when there is no connection, or when no product is found. For example, entityId 0 returns
	 * null immediately.
	 */
	public ObviviaEditView createEditViewFromEntityId(Double _entityId) throws ObviviaException
	{
        ObviviaEditView vev = null;
        
        // A null id fails the first test, so auto-unboxing in the comparison never sees null.
        if (_entityId != null && _entityId > 0)
        {
	        if (connection != null)
	        {
		        ObviviaEntityFactory vef = new ObviviaEntityFactory(connection);
                if (vef != null)
                {
	                Double prodId = vef.getProductIdFromEntityId(_entityId);
	                if (prodId != null)
	                {
		                vev = createEditView(prodId);
	                }
	            }
            }    
        }
        
		return vev;
	}

	/**
	 * Loads the whole mand table into the view's occurrence rule type table, keyed by mand id. A
	 * non-empty table is treated as loaded. Since createEditView makes a new view each time, this
	 * check only saves work when the method is called again on the same view. A null table means
	 * nothing is loaded.
	 */
	public void addOccurenceRuleTypes(ObviviaEditView _editView)
	{
		Hashtable hash = _editView.getOccurenceRuleTypesHash();
		if (hash != null)
		{
			if (!hash.isEmpty())		// already loaded
			{
				return;
			}
			String selectSQL = "SELECT mand_id, mand_flag, description FROM mand";
			try
			{
				Statement select 
					= getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				if (select.execute(selectSQL))
				{
					ResultSet results = select.getResultSet();
					while (results.next())
					{
						Double id = new Double(results.getDouble("mand_id"));
						String flag = results.getString("mand_flag");
						String description = results.getString("description");
						OccurenceRuleType rule = new OccurenceRuleType(id, flag, description);
						_editView.getOccurenceRuleTypesHash().put(id, rule);
					}
					results.close();
					select.close();
				}
			}
			catch(Exception e)
			{
				dataService.debugOut(e);
			}
		}
		
	}
	/**
	 * Returns the includeRules.
	 * @return boolean
	 */
	public boolean isIncludeRules() {
		return includeRules;
	}

	/**
	 * Sets the includeRules.
	 * @param includeRules The includeRules to set
	 */
	public void setIncludeRules(boolean includeRules) {
		// Read only in createEditView, so the setting applies to edit views built after this call.
		this.includeRules = includeRules;
	}
	
	/**
	 * Get collection name <br>
	 * Get abbreviation name <br>
	 * Set abbreviation to collection name if it doesn't exist<br>
	 *
	 * @param _editView ObviviaEditView
	 * @throws ObviviaException
	 */	
	public void addName(ObviviaEditView _editView) throws ObviviaException
	{
		// Columns are read by position, 1 for prod_name and 2 for prod_abbrev, so they depend on
		// the SELECT order. The abbreviation falls back to the name when it is NULL or empty. For
		// example, ("Manual", "") gives the abbreviation "Manual". If there is no row, neither is
		// set.
		try
		{
			String selectSql = new StringBuffer("SELECT prod_name, prod_abbrev FROM prod ")
				.append(" WHERE prod_id = ")
				.append(_editView.getId())
				.toString();
			Statement stmnt = connection.createStatement();
			ResultSet rs = stmnt.executeQuery(selectSql);
			if (rs.next())
			{
				String prodName = rs.getString(1);
				_editView.setName(prodName);
				String prodAbbrev = rs.getString(2);
				if ( prodAbbrev != null && prodAbbrev.length() > 0)
				{
					_editView.setAbbreviation(prodAbbrev);
				}
				else
				{
					_editView.setAbbreviation(prodName);
				}
			}

			rs.close();
			stmnt.close();
		}
		catch (Exception exc)
		{
			// Every failure, including a failure to create the statement, is rethrown with the
			// original message appended.
			throw new ObviviaException(new StringBuffer("Error while trying to get collection name in ObviviaDocumentFactory.addName : ")
				.append(exc.getMessage()).toString());
		}
	}    
}
