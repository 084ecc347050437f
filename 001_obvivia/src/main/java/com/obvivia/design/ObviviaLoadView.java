/*
 * Keeps one view's design elements in two lookups: the inherited map keyed by Double id, and
 * wrapperMap keyed by tag strings such as "<parent><child>". The find overloads map a JDOM Element
 * onto a design element. They build that tag key from the element and its parent, preferring the
 * obvivia.original.tagname attribute, then fall back to a single-tag key and finally to the edit
 * view's rule-relation mapping. Other methods gather processing options across elements and
 * attributes, and setDocumentType splits a DOCTYPE declaration into name, system id and public id.
 * wrapperMap is filled through addToWrapperMap or replaced as a whole with setWrapperMap.
 */
package com.obvivia.design;

import com.obvivia.processing.ObviviaProcessingOption;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Element;
import org.jdom.Parent;
import org.jdom.filter.ElementFilter;

public class ObviviaLoadView extends ObviviaDesign implements Serializable {
    /**
     * Defaults to "ld". The extract subclass switches it to "cd" in its id-taking constructors.
     */
    private String extractType = "ld";
    private String documentType = "";
    private Double entityId = null;
    private Double productId = null;
    private ObviviaElement root = null;
    
    private ObviviaEditView editView = null;

    /**
     * Keys are whatever getWrapperKey returns. The find methods look keys up in the
     * "<parent><child>" and "<tag>" forms, so matching depends on the wrapper keys using the same
     * strings.
     */
    private Hashtable wrapperMap = new Hashtable();
    /**
     * Keyed by the ObviviaParameters id, and filled in this class only through addToParameterMap.
     */
    private Hashtable parameterMap = new Hashtable();

    private String docTypeName = "";
    private String systemId = "";
    private String publicId = "";

    /**
     * Advanced by getUniqueCounter. It starts at 0, so the first number handed out is 1.
     */
    private int uniqueCounter = 0;

    public ObviviaLoadView() {
        super();
    }

    public ObviviaLoadView(Double _loadId) {
        super();
        setId(_loadId);
    }

    public ObviviaLoadView(Double _loadId, Double _productId) {
        super();
        setId(_loadId);
        setProductId(_productId);
    }

    public ObviviaLoadView(Double _loadId, Double _entityId, Double _productId) {
        super();
        setExtractType("ld");
        setId(_loadId);
        setEntityId(_entityId);
        setProductId(_productId);
    }

    /**
     * Replaces any element already stored under the same wrapper key. A null key or element throws
     * NullPointerException from Hashtable.
     */
    public void addToWrapperMap(ObviviaElement _item) {
    	getWrapperMap().put(_item.getWrapperKey(), _item);
    }

    /**
     * String keys read wrapperMap, while the Double overload below reads the id map. Which
     * overload runs depends on the static type of the key.
     */
    public ObviviaElement getMappedItem(String _key) {
    	return (ObviviaElement) getWrapperMap().get(_key);
    }

    /**
     * Registers the element under its Double id in the inherited map, which getMappedItem(Double),
     * print and the option-gathering methods walk.
     */
    public void addToObviviaElementMap(ObviviaElement _item) {
    	getMap().put(_item.getId(), _item);
    }

    public void addToParameterMap(ObviviaParameters _parms){
        // Rebuilds the table if it is null, so the put never dereferences null.
        if(parameterMap == null){
            parameterMap = new Hashtable();
        }
        parameterMap.put(_parms.getId(), _parms);
    }

    public ObviviaElement getMappedItem(Double _key) {
    	return (ObviviaElement) getMap().get(_key);
    }

    public String getExtractType() {
        return extractType;
    }

    public void setExtractType(String extractType) {
        this.extractType = extractType;
    }

    public Double getEntityId() {
        return entityId;
    }

    public void setEntityId(Double entityId) {
        this.entityId = entityId;
    }

    public Double getProductId() {
        return productId;
    }

    public void setProductId(Double productId) {
        this.productId = productId;
    }

    public ObviviaElement getRoot() {
        return root;
    }

    public void setRoot(ObviviaElement root) {
        this.root = root;
    }

    /**
     * Compares by identity, so an equal but distinct element is not the root. A null item matches
     * when no root is set.
     */
    public boolean isRoot(ObviviaElement _item) {
        if(_item == getRoot()) 
        	return true;
        return false;
    }

    /**
     * Writes the view as pseudo-XML to standard output. The edit view comes first, then every
     * element in the id map's enumeration order, then the view's own processing options, all
     * wrapped in an ObviviaLoadView tag carrying the id.
     */
    public void print() {
    	ObviviaElement parent = null;

    	Enumeration en = null;
        Double id = null;
        Vector allOptions = null;
        Enumeration enumAll = null;

        en = getMap().keys();
        System.out.println("<ObviviaLoadView id='" + getId() + "'>");
        if( editView != null ) {
            editView.print();
        }

        while(en.hasMoreElements()){
            id = (Double) en.nextElement();
            parent = (ObviviaElement) getMap().get(id);
            parent.print();
        }

        allOptions = getAllProcessingOptions();

        if(allOptions != null && allOptions.size() != 0){
            enumAll = allOptions.elements();
            if(enumAll != null){
                while(enumAll.hasMoreElements()){
                    ObviviaProcessingOption option = (ObviviaProcessingOption) enumAll.nextElement();
                    option.print();
                }
            }
        }
        
        System.out.println("</ObviviaLoadView>");
    }

    public ObviviaEditView getEditView() {
        return editView;
    }

    public void setEditView(ObviviaEditView editView) {
        this.editView = editView;
    }

    /**
     * Same lookup as getMappedItem(String): an exact tag-key match in wrapperMap, or null.
     */
    public ObviviaElement find(String _key){
            return (ObviviaElement)getWrapperMap().get(_key);
    }
    
    /**
     * Scans wrapperMap values in turn and returns the first element whose component has the same
     * rule id, compared by double value. When several match, the winner depends on Hashtable
     * enumeration order. The argument and every visited component need non-null rule ids.
     */
    public ObviviaElement find(ObviviaComponent _component){
        ObviviaElement obviviaElement = null;
        ObviviaComponent component = null;
        Enumeration en = wrapperMap.elements();
        
        if(en != null){
            while(en.hasMoreElements()){
                obviviaElement = (ObviviaElement)en.nextElement();
                if(obviviaElement != null){
                    component = obviviaElement.getComponent();
                    if(component != null){
                        if(component.getRuleId().doubleValue() == _component.getRuleId().doubleValue()){
                            return obviviaElement;
                        }
                    }
                }
            }            
        }
        return null;
    }
    
    /**
     * Uses the tag-key lookup first. Only when that finds nothing does it scan the id map for a
     * top-level element whose name equals the JDOM element's name exactly, case included, taking
     * the first hit in enumeration order.
     */
    public ObviviaElement findAsTopLevel(Element _element){
    	
    	ObviviaElement testElement = null;
    	ObviviaElement obviviaElement = find(_element);
    	
    	if(obviviaElement == null){
    		
    		Enumeration en = getMap().elements();
    		
    		if (en != null) {
    			while (en.hasMoreElements()) {
    				testElement = (ObviviaElement) en.nextElement();
    				
    				if(testElement != null && testElement.isTopLevel()){
    					
    					if(testElement.getName().compareTo(_element.getName()) == 0){
    						obviviaElement = testElement;
    						break;
    					}
    				}

    			}
    		}
    		
    	}

    	return obviviaElement;
    }
    
    /**
     * Ignores the element and returns whatever the id map holds for the rule relation id.
     */
    public ObviviaElement find(Element _element, Double _ruleRelationId){
    	return getMappedItem(_ruleRelationId);
    }
    
    /**
     * Returns null for null or non-Element input. Otherwise it goes straight to the parent-aware
     * key lookup with its rule-relation fallback, skipping the separate first pass of
     * find(Element).
     */
    public Object findFromElement(Object _element){
            if(_element == null || !(_element instanceof Element)){
                    return null;
            }
            return find((Element)_element, false);
    }
    
    /**
     * First tries the "<parent><child>" key, preferring each element's obvivia.original.tagname
     * attribute over its current name, then falls back to the parent-aware lookup.
     */
    public ObviviaElement find(Element _element){
    	ObviviaElement obviviaElement = null;
        Parent parent = _element.getParent();
        
        // Only an Element parent contributes a tag. A root element, whose parent is the Document,
        // goes straight to the fallback.
        if(parent != null && parent instanceof Element){
            
            Element parentElement = (Element)parent;
            
            // For a parent named "order" whose obvivia.original.tagname is "Order" and a child
            // "item" without that attribute, the key is "<Order><item>".
            String key = "<";
            String parentOriginalTagName = parentElement.getAttributeValue("obvivia.original.tagname");
            if(parentOriginalTagName != null && parentOriginalTagName.length() > 0){
            	key += parentOriginalTagName;
            }
            else{
            	key += parentElement.getName();
            }

            key += "><";
            
            String originalTagName = _element.getAttributeValue("obvivia.original.tagname");
            if(originalTagName != null && originalTagName.length() > 0){
            	key += originalTagName;
            }
            else{
            	key += _element.getName();
            }

            key += ">";
            
            obviviaElement = find(key);
        }
        
        // For an element with an Element parent, the fallback rebuilds the same key, so it adds
        // only the rule-relation lookup. For any other element it is the only lookup and uses the
        // single-tag key.
        if(obviviaElement == null){
            
            obviviaElement = find(_element, false);
        }
        
        return obviviaElement;
    }
    
    /**
     * Builds a "<parent><child>" key when the parent is an Element and bIgnoreParent is false, and
     * a single "<child>" key otherwise, using original tag names where present. An element with an
     * Element parent is therefore not matched by its single-tag entry unless bIgnoreParent is
     * true.
     */
    public ObviviaElement find(Element _element, boolean bIgnoreParent){
    	String key = null;
    	Element parent = null;
    	
        if(bIgnoreParent == false && _element.getParent() != null && _element.getParent() instanceof Element){
            	parent = (Element) _element.getParent();
            	
                // Always true after the check above.
                if(parent != null && parent instanceof Element){
                    Element parentElement = parent;
                    
                    key = "<";
                    String parentOriginalTagName = parentElement.getAttributeValue("obvivia.original.tagname");
                    if(parentOriginalTagName != null && parentOriginalTagName.length() > 0){
                    	key += parentOriginalTagName;
                    }
                    else{
                    	key += parentElement.getName();
                    }

                    key += "><";
                    
                    String originalTagName = _element.getAttributeValue("obvivia.original.tagname");
                    if(originalTagName != null && originalTagName.length() > 0){
                    	key += originalTagName;
                    }
                    else{
                    	key += _element.getName();
                    }

                    key += ">";
                }
        }
        else{
        	// With bIgnoreParent true, an element named "item" is looked up as "<item>" even when
        	// it has a parent.
        	key = "<";
            String originalTagName = _element.getAttributeValue("obvivia.original.tagname");
            if(originalTagName != null && originalTagName.length() > 0){
            	key += originalTagName;
            }
            else{
            	key += _element.getName();
            }
            
        	key += ">";
        }
        
        ObviviaElement design = (ObviviaElement) getWrapperMap().get(key);
        
        // Last resort: map the obvivia.ruleRelationId attribute through the edit view to a
        // component's element. A non-numeric id throws NumberFormatException.
        if(design == null && editView != null){
            String rridString = _element.getAttributeValue("obvivia.ruleRelationId");
            if(rridString != null && rridString.length() > 0){
                Double rrid = new Double(rridString);
            	ObviviaComponent component = editView.getMappedItem(rrid);
                if(component != null){
                    design = component.getObviviaElement();
                }
            }
            
        }

        return design;
    }
    
    /**
     * Returns the live table, so changes made through it affect every later find.
     */
    public Hashtable getWrapperMap() {
        return wrapperMap;
    }

    /**
     * Looks the element up by pairing it with a neighbouring sibling in place of its parent. The
     * key is "<sibling><element>" built from current names only, never from
     * obvivia.original.tagname.
     */
    public ObviviaElement findSpecialPlacement(Element _element) {
        Element current = null;
        Element before = null;
        Element after = null;
        Element parent = null;

        if (_element.getParent() == null) {
        	return null;
        }
            
        if (_element.getParent() instanceof Element) {
            parent = (Element) _element.getParent();
            Iterator descendants = null;
            ElementFilter filter = new ElementFilter();
            ObviviaElement design = null;
            String key = null;

            // getDescendants walks the whole subtree in document order, so grandchildren appear
            // between the direct children.
            descendants = parent.getDescendants(filter);

            // descendants are in order
            while (descendants.hasNext()) {
                current = (Element) descendants.next();

                // we're only interested in direct descendants
                if (current.getParent() != parent) {
                    continue;
                }

                if (current != _element) {
                        // Ends up holding the last direct child before the element, because each
                        // earlier sibling overwrites it.
                        before = current;
                        continue;
                }
                else {
                    // Set next
                    // Set next to the following direct child, skipping the element's own
                    // descendants.
                    after = null;
                    while (descendants.hasNext()) {
                            Element next = (Element) descendants.next();
                            if (next.getParent() == parent) {
                                    after = next;
                                    break;
                            }
                    }
                    break;
                }
            }

            // An only child has no neighbours and gets null, since design is still unset here.
            if (before == null && after == null) {
                return design;
            }

            // The preceding sibling wins when both exist. For children a, b, c and element b the
            // key is "<a><b>"; for the first child a it is "<b><a>".
            if (before != null) {
                key = "<" + before.getName() + ">";
                key += "<" + _element.getName() + ">";
                design = find(key);
            }
            else if (after != null) {
                key = "<" + after.getName() + ">";
                key += "<" + _element.getName() + ">";
                design = find(key);
            }
            return design;
        }
        return null;
    }

    /**
     * Replaces the whole table. Every lookup and addToWrapperMap dereferences it, so it must not
     * be null.
     */
    public void setWrapperMap(Hashtable wrapperMap) {
        this.wrapperMap = wrapperMap;
    }

    /**
     * Tries eight option names in a fixed order, all with "load_component" as second argument, and
     * returns the first one found, or null. Product options come before collection ones. Within
     * each group the plain name comes first, then the attr_restrict, attr_required and status
     * variants.
     */
    public ObviviaProcessingOption GetLoadOtherProductProcOpt(ObviviaElement _obviviaElement){
        ObviviaProcessingOption option = null;

        option = _obviviaElement.getProcessingOption("load_other_product", "load_component"); 
        if(option == null){
        	option = _obviviaElement.getProcessingOption("load_other_product_attr_restrict", "load_component"); 
        }
        
        if(option == null){
        	option = _obviviaElement.getProcessingOption("load_other_product_attr_required", "load_component"); 
        }

        if(option == null){
        	option = _obviviaElement.getProcessingOption("load_other_product_status", "load_component"); 
        }

        if(option == null){
        	option = _obviviaElement.getProcessingOption("load_other_collection", "load_component"); 
        }
        
        if(option == null){
        	option = _obviviaElement.getProcessingOption("load_other_collection_attr_restrict", "load_component"); 
        }
        
        if(option == null){
        	option = _obviviaElement.getProcessingOption("load_other_collection_attr_required", "load_component"); 
        }

        if(option == null){
        	option = _obviviaElement.getProcessingOption("load_other_collection_status", "load_component"); 
        }

        return option;
    }
    
    /**
     * For each element that has such an option, reads every parameter named "version" (case
     * ignored) as a Double id. It makes sure the element has an obvivia.load_other_product
     * attribute and adds the id to the caller's table. It returns how many ids this call added;
     * ids already present with a nonzero value are not counted again.
     */
    public int getLoadOtherProductLoadViewIds(Hashtable _listIds){
        int nCount = 0;
        ObviviaElement obviviaElement = null;
        ObviviaProcessingOption option = null;
        ObviviaParameters params = null;
        Vector allParams = null;
        int nI = 0;
        Enumeration enumElements = getMap().elements();

        if(enumElements != null){
            while(enumElements.hasMoreElements()){
                obviviaElement = (ObviviaElement) enumElements.nextElement(); 

                option = GetLoadOtherProductProcOpt(obviviaElement);
               
                if(option != null){
                    params = option.getParameters();
                    
                    if(params != null){
                        
                        allParams = params.getParameters();
                        if(allParams != null){
                            for(nI = 0; nI<allParams.size(); nI++){
                            	ObviviaParameter paramVersion = (ObviviaParameter) allParams.get(nI);
                            	if(paramVersion == null){
                            		continue;
                            	}
                            	
                                if(!paramVersion.getName().equalsIgnoreCase("version")){
                                    continue;
                                }
                                
                                String versionIdString = paramVersion.getValue();
                                if(versionIdString != null && versionIdString.length() > 0){
                                    // A non-numeric version value throws NumberFormatException out
                                    // of this method, leaving earlier additions in _listIds and on
                                    // the elements.
                                    Double versionId = new Double(versionIdString); 
                                    ObviviaAttribute va = obviviaElement.getAttributeByName("obvivia.load_other_product");
                                    if(va == null){
                                        // A missing attribute is created with the negated version
                                        // id as its id, so version 42 gives -42.0.
                                        va = new ObviviaAttribute(new Double(-1.0 * versionId.doubleValue()), "obvivia.load_other_product");
                                        obviviaElement.addAttribute(va);
                                    }
                                    Double foundValue = (Double) _listIds.get(versionId);
                                    if(foundValue == null || foundValue.doubleValue() == 0){
                                        // Key and value are both the version id, so the table
                                        // works as a set.
                                        _listIds.put(versionId, versionId); 
                                        nCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return nCount;
    }

    /**
     * Collects, over every element and attribute, each processing option whose name equals
     * _processingOption. Each is keyed by the trimmed wrapper tag and the attribute name joined by
     * a dot, e.g. "Order.id". A later match for the same key replaces an earlier one, and a null
     * _processingOption throws NullPointerException.
     */
    public Hashtable getWrapperAttributeAttachments(String _processingOption){

        Hashtable attachments = new Hashtable();
        Enumeration enumElements = this.getMap().keys();
        ObviviaElement obviviaElement = null;
        Double elementKey = null;
        Double attributeKey = null;
        ObviviaAttribute obviviaAttribute = null;
        Enumeration enumAttributes = null;
        Vector allOptions = null;
        Enumeration en = null;
        ObviviaProcessingOption option = null;
        String hashKey = null;

        
        if(enumElements != null){
            // Go through all of the Obvivia Elements
            while(enumElements.hasMoreElements()){
                elementKey = (Double) enumElements.nextElement();
                obviviaElement = this.getMappedItem(elementKey);
                enumAttributes = obviviaElement.getAttributesByIdHash().keys();
                
                // Go through all of the Attributes for each Obvivia Element
                while(enumAttributes.hasMoreElements()){
                    attributeKey = (Double) enumAttributes.nextElement();
                    obviviaAttribute = obviviaElement.getAttribute(attributeKey);
                    allOptions = obviviaAttribute.getAllProcessingOptions();
                    
                    // Go through all of the processing options for each attribute
                    if(allOptions != null && allOptions.size() != 0){
                        en = allOptions.elements();
                        if(en != null){
                            while(en.hasMoreElements()){

                                option = (ObviviaProcessingOption) en.nextElement();
                                if(_processingOption.equals(option.getName())){
                                    hashKey = obviviaElement.getWrapper().getTag().trim() + "." + obviviaAttribute.getName().trim();
                                    attachments.put(hashKey, option);
                                }
                                
                            }
                            
                        }
                        
                    }
                    
                }// end: enumAttributes
                
            }// end: enumElements
            
        }
        
        return attachments;
    }// end: getWrapperAttributeAttachments

    /**
     * A null argument is ignored and leaves every field as it was. Parts missing from a new
     * declaration also keep their earlier values, because only the parts found are set.
     */
    public void setDocumentType(String _docType){
            int nDocIndex;
            int nSystemIndex;
            int nPublicIndex;
            StringTokenizer st;

            if(_docType != null){
                    this.documentType = _docType;

                    // For <!DOCTYPE note SYSTEM "note.dtd">, the text after "!DOCTYPE " is cut at
                    // the first space or '>', giving the name "note". The SYSTEM branch then gives
                    // the system id "note.dtd".
                    nDocIndex = this.documentType.indexOf("!DOCTYPE ");
                    if(nDocIndex > -1){

                            // The offsets 9 and 8 used here and below are the lengths of the
                            // searched markers, so each substring starts just past its marker.
                            String elementName = this.documentType.substring(nDocIndex+9);


                            st = new StringTokenizer(elementName, " >");
                            if(st.hasMoreTokens()){
                                    elementName = st.nextToken();
                            }
                            setDocTypeName(elementName);
                    }
                    nSystemIndex = this.documentType.indexOf("SYSTEM \"");
                    if(nSystemIndex > -1){

                            String systemName = this.documentType.substring(nSystemIndex+8);

                            st = new StringTokenizer(systemName, "\"");
                            if(st.hasMoreTokens()){
                                    systemName = st.nextToken();
                                    this.setSystemId(systemName);
                            }
                    }
                    // PUBLIC declarations carry no SYSTEM keyword, so this branch reads the system
                    // id that may follow the public id.
                    nPublicIndex = this.documentType.indexOf("PUBLIC \"");
                    if(nPublicIndex > -1){

                            String publicName = this.documentType.substring(nPublicIndex+8);

                            // A quoted system id may directly follow the public id.
                            int nEnd = publicName.indexOf('"');
                            int nStart = publicName.indexOf('"', nEnd + 1);
                            // For PUBLIC "a" "b", publicName is a" "b">. nEnd is the quote after a
                            // and nStart the quote opening b, and the text between them is blank.
                            // So the system id becomes b, and the tokenizer below gives the public
                            // id a.
                            if(nEnd > -1 && nStart > -1 && publicName.substring(nEnd + 1, nStart).trim().length() == 0){
                                    int nClose = publicName.indexOf('"', nStart + 1);
                                    if(nClose > -1){
                                            this.setSystemId(publicName.substring(nStart + 1, nClose));
                                    }
                            }

                            st = new StringTokenizer(publicName, "\"");
                            if(st.hasMoreTokens()){
                                    publicName = st.nextToken();
                                    this.setPublicId(publicName);
                            }
                    }
            }

    }

    public String getDocumentType(){
            return documentType;
    }


    public String getDocTypeName() {
            return docTypeName;
    }

    public void setDocTypeName(String name) {
            this.docTypeName = name;
    }

    public String getSystemId() {
            return systemId;
    }

    public void setSystemId(String systemId) {
            this.systemId = systemId;
    }

    public String getPublicId() {
            return publicId;
    }

    public void setPublicId(String publicId) {
            this.publicId = publicId;
    }

    /**
     * Increments before returning, so successive calls give 1, 2, 3, and no value repeats within
     * one instance until the int overflows.
     */
    public int getUniqueCounter(){
            uniqueCounter++;
            return uniqueCounter;
    }
}
