/*
 * Carries the context a processing option runs with: the option itself, the load, edit, extract
 * and target edit views, JDOM nodes, design-model objects, text, a JDBC connection and a data
 * service. Each constructor fills one subset and leaves every other field null, so callers must
 * read only the getters that match how the object was built. Constructors that take a load or
 * extract view also pull the edit view from it. Most constructors that take an edit view derive
 * the load view from it, so both views are reachable from one argument. The process type is set
 * apart from all constructors and defaults to load.
 */
package com.obvivia.processing;

import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDocument;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaExtractView;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.utilities.PassableString;

import java.sql.Connection;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class ProcessingOptionData 
{
	private ObviviaProcessingOption processingOption = null;
	private ObviviaLoadView loadView = null;
	private ObviviaEditView editView = null;
	/**
	 * Set only by the constructor that takes both a source and a target edit view; null for every
	 * other way of building.
	 */
	private ObviviaEditView targetEditView = null;
	private Element element = null;
	private Connection connection = null;
	private com.obvivia.database.DataService dataService = null;
	private Attribute attribute = null;
	/**
	 * No constructor sets the JDOM document, obviviaComponent or parentObviviaEntity; these are
	 * filled only through their setters after construction.
	 */
	private Document document = null;
	/**
	 * Set only by the constructor that takes an Element together with this Double; null for every
	 * other way of building.
	 */
	private Double originalRawId = null;
	private ObviviaComponent obviviaComponent = null;
	private ObviviaEntity obviviaEntity = null;
	/**
	 * Filled only by the two constructors that take a target entity, where obviviaEntity holds the
	 * matching source entity.
	 */
	private ObviviaEntity targetObviviaEntity = null;
	private ObviviaEntity parentObviviaEntity = null;
	private ObviviaEntityAttribute oldAttribute = null;
    private ObviviaExtractView extractView;
    private String text = null;
    private ObviviaDocument obviviaDoc = null;
    private ObviviaAttribute obviviaAttribute = null;
    private ObviviaElement obviviaElement = null;
    /**
     * Set only by the extract-view constructor that takes a WrapperData.
     */
    private WrapperData wrapperData = null;
    
    /**
     * The three accepted values for processType; setProcessType compares against them, so any
     * other number is ignored.
     */
    public static int LOAD_PROCESS_TYPE = 1;
    public static int CLONE_PROCESS_TYPE = 2;
    public static int EXTRACT_PROCESS_TYPE = 3;
    
    /**
     * Constructors never change it, so a newly built object stays a load until setProcessType is
     * called.
     */
    private int processType = LOAD_PROCESS_TYPE; // Default this to the LOAD_PROCESS_TYPE type
    
	/**
	 * Leaves every field null and the type at load; all context must then come through setters.
	 */
	public ProcessingOptionData()
	{}
    
    /**
     * Extract path with wrapper data: the edit view is taken from the extract view, so a null
     * extract view leaves the edit view null too; the load view is not set.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaExtractView _extractView, ObviviaElement _obviviaElement, ObviviaEntity _obviviaEntity, WrapperData _wd, Connection _connection, com.obvivia.database.DataService _dataService)
    {
    	setProcessintOption(_option);
    	setExtractView(_extractView);
    	if (_extractView != null) { setEditView(_extractView.getEditView()); }
    	setObviviaElement(_obviviaElement);
    	setObviviaEntity(_obviviaEntity);
    	setWrapperData(_wd);
    	setConnection(_connection);
        setDataService(_dataService);
    }
    
    /**
     * Load path for a JDOM element; the edit view comes from the load view when one is given.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaLoadView _loadView, Element _element, Connection _connection, com.obvivia.database.DataService _dataService)
	{
		setProcessintOption(_option);
        setLoadView(_loadView);
        if (_loadView != null) { setEditView(_loadView.getEditView()); }
		setElement(_element);
		setConnection(_connection);
        setDataService(_dataService);
	}
    
    /**
     * Same as the wrapper-data extract constructor, but it stores the text held by the
     * PassableString instead; _text must not be null, since its getText is called without a check.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaExtractView _extractView, ObviviaElement _obviviaElement, ObviviaEntity _obviviaEntity, PassableString _text, Connection _connection, com.obvivia.database.DataService _dataService)
    {
    	setProcessintOption(_option);
    	setExtractView(_extractView);
    	if (_extractView != null) { setEditView(_extractView.getEditView()); }
    	setObviviaElement(_obviviaElement);
    	setObviviaEntity(_obviviaEntity);
    	setText(_text.getText());
    	setConnection(_connection);
        setDataService(_dataService);
    }
    
    /**
     * The load view is derived from the edit view by a cast, so getLoadView() on the edit view
     * must return a ObviviaLoadView or this throws ClassCastException.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView, Element _element, Double _originalRawId, Connection _connection, com.obvivia.database.DataService _dataService)
    {
        setProcessintOption(_option);
        setEditView(_editView);
        if (_editView != null) { setLoadView((ObviviaLoadView) _editView.getLoadView()); }
        setElement(_element);
        setConnection(_connection);
        setDataService(_dataService);
        setOriginalRawId(_originalRawId);
    }
    
    /**
     * Minimal form with only the option and edit view; connection, data service and all model
     * objects stay null.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView) 
    {
        setProcessintOption(_option);
        setEditView(_editView);
        // Same cast as in the element constructor: the edit view's load view must be a
        // ObviviaLoadView.
        if (_editView != null) { setLoadView((ObviviaLoadView) _editView.getLoadView()); }
    }
    
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView, ObviviaEntity _entity, Connection _connection, com.obvivia.database.DataService _dataService) 
    {
        setProcessintOption(_option);
        setEditView(_editView);
        if (_editView != null) { setLoadView((ObviviaLoadView) _editView.getLoadView()); }
        setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
    }

    /**
     * Stores a plain String text, whereas the extract constructors unwrap a PassableString.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView, ObviviaEntity _entity, String _text, Connection _connection, com.obvivia.database.DataService _dataService) 
    {
        setProcessintOption(_option);
        setEditView(_editView);
        if (_editView != null) { setLoadView((ObviviaLoadView) _editView.getLoadView()); }
        setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
        setText(_text);
    }    
    
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView, ObviviaEntity _entity, ObviviaEntity _targetEntity, Connection _connection, com.obvivia.database.DataService _dataService) 
    {
        setProcessintOption(_option);
        setEditView(_editView);
        if (_editView != null) { setLoadView((ObviviaLoadView) _editView.getLoadView()); }
        setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
        setTargetObviviaEntity(_targetEntity);
    }

    /**
     * Two-view form: the load view comes only from the source edit view, and the target edit view
     * is stored as is, with no load view derived from it.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _sourceEditView, ObviviaEditView _targetEditView, ObviviaEntity _entity, ObviviaEntity _targetEntity, Connection _connection, com.obvivia.database.DataService _dataService) 
    {
        setProcessintOption(_option);
        setEditView(_sourceEditView);
        if (_sourceEditView != null) { setLoadView((ObviviaLoadView) _sourceEditView.getLoadView()); }
        setTargetEditView(_targetEditView);
        setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
        setTargetObviviaEntity(_targetEntity);
    }

    /**
     * Attribute-change form: the new JDOM attribute, its owning element and the prior
     * ObviviaEntityAttribute are all kept on the one object.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView, ObviviaEntity _entity, Attribute _attribute, ObviviaEntityAttribute _oldAttribute, Connection _connection, com.obvivia.database.DataService _dataService) 
    {
        setProcessintOption(_option);
        setEditView(_editView);
        if (_editView != null) { setLoadView((ObviviaLoadView) _editView.getLoadView()); }
        setAttribute(_attribute);
        // A detached attribute, one with a null parent, leaves element null instead of failing.
        if (_attribute != null && _attribute.getParent() != null)
        {
            setElement(_attribute.getParent());
        }
        setOldAttribute(_oldAttribute);
        setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
    }

    /**
     * Unlike the other edit-view constructors, this one derives no load view, and the entity
     * attribute goes into oldAttribute; attribute and element stay null.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView, ObviviaEntity _entity, ObviviaEntityAttribute _obviviaEntityAttribute, Connection _connection, com.obvivia.database.DataService _dataService) 
    {
        setProcessintOption(_option);
        setEditView(_editView);
        setOldAttribute(_obviviaEntityAttribute);
        setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
    }

    /**
     * Same as the attribute-change form but without an old attribute, so oldAttribute stays null.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaEditView _editView, ObviviaEntity _entity, Attribute _attribute, Connection _connection, com.obvivia.database.DataService _dataService) 
    {
        setProcessintOption(_option);
        setEditView(_editView);
        if (_editView != null) { setLoadView((ObviviaLoadView) _editView.getLoadView()); }
        setAttribute(_attribute);
        if (_attribute != null && _attribute.getParent() != null)
        {
            setElement(_attribute.getParent());
        }
        setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
    }
    
    /**
     * Extract path for a single attribute: sets obviviaAttribute and text but not obviviaElement;
     * _text must not be null.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaExtractView _extractView, ObviviaEntity _entity, ObviviaAttribute _obviviaAttribute, PassableString _text, Connection _connection, com.obvivia.database.DataService _dataService)
    {
    	setProcessintOption(_option);
    	setExtractView(_extractView);
    	if (_extractView != null) { setEditView(_extractView.getEditView()); }
    	setObviviaAttribute(_obviviaAttribute);
    	setText(_text.getText());
    	setConnection(_connection);
        setDataService(_dataService);
        setObviviaEntity(_entity);
    }
    
    /**
     * Load path for a JDOM attribute; element becomes the attribute's parent when it has one, and
     * no entity is set.
     */
    public ProcessingOptionData(ObviviaProcessingOption _option, ObviviaLoadView _loadView, Attribute _attribute, Connection _connection, com.obvivia.database.DataService _dataService)
	{
		setProcessintOption(_option);
        setLoadView(_loadView);
        if (_loadView != null) { setEditView(_loadView.getEditView()); }
        setAttribute(_attribute);
        if (_attribute != null && _attribute.getParent() != null)
        {
            setElement(_attribute.getParent());
        }
		setConnection(_connection);
        setDataService(_dataService);
	}
	
	public ObviviaProcessingOption getProcessintOption() {
		return processingOption;
	}
	public void setProcessintOption(ObviviaProcessingOption processintOption) {
		this.processingOption = processintOption;
	}
	public ObviviaLoadView getLoadView() {
		return loadView;
	}
	public void setLoadView(ObviviaLoadView loadView) {
		this.loadView = loadView;
	}
    public ObviviaEditView getEditView() {
        return editView;
    }
    public void setEditView(ObviviaEditView editView) {
        this.editView = editView;
    }
    public ObviviaEditView getTargetEditView() {
        return targetEditView;
    }
    public void setTargetEditView(ObviviaEditView editView) {
        this.targetEditView = editView;
    }
	
	public Element getElement() {
		return element;
	}
	public void setElement(Element element) {
		this.element = element;
	}
	public Connection getConnection() {
		return connection;
	}
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
	public com.obvivia.database.DataService getDataService() {
        return dataService;
    }
    public void setDataService(com.obvivia.database.DataService dataService) {
        this.dataService = dataService;
    }
    public Attribute getAttribute() {
		return attribute;
	}
	public void setAttribute(Attribute attribute) {
		this.attribute = attribute;
	}
    public Document getDocument() {
        return document;
    }
    public void setDocument(Document document) {
        this.document = document;
    }
    public Double getOriginalRawId() 
    {
        return originalRawId;
    }
    public void setOriginalRawId(Double originalRawId) {
        this.originalRawId = originalRawId;
    }

    public ObviviaComponent getObviviaComponent() {
        return obviviaComponent;
    }

    public void setObviviaComponent(ObviviaComponent obviviaComponent) {
        this.obviviaComponent = obviviaComponent;
    }

    public ObviviaEntity getObviviaEntity() {
        return obviviaEntity;
    }

    public void setObviviaEntity(ObviviaEntity obviviaEntity) {
        this.obviviaEntity = obviviaEntity;
    }

    public ObviviaEntity getTargetObviviaEntity() {
        return targetObviviaEntity;
    }

    public void setTargetObviviaEntity(ObviviaEntity obviviaEntity) {
        this.targetObviviaEntity = obviviaEntity;
    }

    public ObviviaEntityAttribute getOldAttribute() {
        return oldAttribute;
    }

    public void setOldAttribute(ObviviaEntityAttribute oldAttribute) {
        this.oldAttribute = oldAttribute;
    }

    public ObviviaExtractView getExtractView() {
        return extractView;
    }

    public void setExtractView(ObviviaExtractView extractView) {
        this.extractView = extractView;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
    
    public ObviviaDocument getObviviaDoc()
    {
    	return obviviaDoc;
    }
    
    public void setObviviaDoc(ObviviaDocument obviviaDoc)
    {
    	this.obviviaDoc = obviviaDoc;
    }
    
    public ObviviaAttribute getObviviaAttribute()
    {
    	return obviviaAttribute;
    }
    
    public void setObviviaAttribute(ObviviaAttribute obviviaAttribute)
    {
    	this.obviviaAttribute = obviviaAttribute;
    }
    
    /**
     * Any value other than the three constants is ignored and the previous type kept; for example,
     * setProcessType(4) after setProcessType(2) leaves the type at 2.
     */
    public void setProcessType(int _processType)
    {
    	if (_processType == LOAD_PROCESS_TYPE || _processType == CLONE_PROCESS_TYPE || _processType == EXTRACT_PROCESS_TYPE) this.processType = _processType;
    }
    
    public int getProcessType()
    {
    	return processType;
    }
    
    public ObviviaElement getObviviaElement()
    {
    	return obviviaElement;
    }
    
    public void setObviviaElement(ObviviaElement obviviaElement)
    {
    	this.obviviaElement = obviviaElement;
    }
    
    public void setParentObviviaEntity(ObviviaEntity _entity)
    {
    	parentObviviaEntity = _entity;
    }
    
    public ObviviaEntity getParentObviviaEntity()
    {
    	return parentObviviaEntity;
    }
    
    public void setWrapperData(WrapperData _wd)
    {
    	wrapperData = _wd;
    }
    
    public WrapperData getWrapperData()
    {
    	return wrapperData;
    }
}
