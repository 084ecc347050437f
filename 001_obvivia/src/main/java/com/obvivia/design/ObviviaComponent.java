/*
 * Describes one design component: scalar settings such as alias, raw class, rule ids, match
 * criteria and navigation order, six version-on flags, occurrence-rule tables, lazily created
 * pointer info and a list of global change records, plus the attributes and processing options it
 * inherits. Its id doubles as the rule relation id, so getRuleRelationId and setRuleRelationId
 * read and write the same value as getId and setId. print writes a tag-style dump to standard
 * output from the inherited processing options and the inherited attribute table.
 */
package com.obvivia.design;

import com.obvivia.processing.ObviviaProcessingOption;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ObviviaComponent extends ObviviaDesignItem implements Serializable {

	private String aliasName = null;

	private int rawClass = -1;
	/**
	 * Stored as a single character, and isAllowText treats only 'n' and 'N' as false, so the
	 * default 'n' means text is not allowed and any other character, such as 'y', means it is.
	 */
	private char allowText = 'n';
	private String globalChangeFlag = "";

	private ObviviaWrapper wrapper = null;
	private Double parentRuleId = null;
	private Double ruleId = null;
	private Double rawTypeId = null;
	private String matchCriteria = null;
	private Vector pointerInfoList = null;

	private Hashtable occurenceRules = new Hashtable();
	private Hashtable attributeOccurenceRules = new Hashtable();

	private int navOrder;
	/**
	 * Each version flag starts as Boolean false, but its setter accepts null, so a caller that
	 * unboxes an isVersionOn getter can get a NullPointerException after a null has been set.
	 */
	private Boolean versionOnClone = new Boolean(false);
	private Boolean versionOnApproval = new Boolean(false);
	private Boolean versionOnLoad = new Boolean(false);
	private Boolean versionOnUpdate = new Boolean(false);
	private Boolean versionOnDemand = new Boolean(false);
	private Boolean versionOnDelete = new Boolean(false);

	/**
	 * Created eagerly and never replaced, unlike pointerInfoList, so addGlobalChangeInfo and
	 * getGlobalChangeList never see null here.
	 */
	private Vector globalChangeList = new Vector();

	public ObviviaComponent() {
		super();
	}

	public ObviviaComponent(Double _id) {
		setId(_id);
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public int getRawClass() {
		return rawClass;
	}

	public void setRawClass(int rawClass) {
		this.rawClass = rawClass;
	}

	private ObviviaElement obviviaElement = null;

	public ObviviaElement getObviviaElement() {
		return obviviaElement;
	}

	public void setObviviaElement(ObviviaElement _obviviaElement) {
		obviviaElement = _obviviaElement;
	}

	public void print() {

		ObviviaElement child = null;
		ObviviaWrapper childWrapper = null;
		ObviviaProcessingOption processingOption = null;
		ObviviaAttribute attribute = null;
		Enumeration enumAttributes = null;
		Double key = null;

		System.out.print("<ObviviaComponent ");

		if (getId() != null) {
			System.out.print(new StringBuffer(" id = '").append(getId())
					.append("'").toString());
		}

		if (isAllowText())
			System.out.print(" text = 'y'");
		else
			System.out.print(" text = 'n'");

		System.out.println(">");

		// Processing options are printed first, in the order getAllProcessingOptions returns them,
		// and a null list prints nothing.
		Vector victor = getAllProcessingOptions();
		if (victor != null) {
			Enumeration en = victor.elements();
			if (en != null) {
				while (en.hasMoreElements()) {
					processingOption = (ObviviaProcessingOption) en
							.nextElement();
					processingOption.print();
				}
			}
		}

		// Attributes follow in Hashtable key order, which is not insertion order; each key is cast
		// to Double, so a key of another type put straight into the table through
		// getAttributesByIdHash would fail here with a ClassCastException.
		enumAttributes = attributesByIdHash.keys();
		while ((enumAttributes.hasMoreElements())) {
			key = (Double) enumAttributes.nextElement();
			attribute = (ObviviaAttribute) attributesByIdHash.get(key);
			attribute.print();
		}

		System.out.println("</ObviviaComponent>");
	}

	public boolean isAllowText() {
		if (allowText == 'N' || allowText == 'n')
			return false;
		else
			return true;

	}

	public void setAllowText(String allowTextString) {
		// Keeps only the first character, so "yes" and "y" both allow text; an empty string throws
		// StringIndexOutOfBoundsException and null throws NullPointerException.
		allowText = allowTextString.charAt(0);
	}

	public String getGlobalChangeFlag() {
		return globalChangeFlag;
	}

	public void setGlobalChangeFlag(String globalChange) {
		globalChangeFlag = globalChange;
	}

	public ObviviaWrapper getWrapper() {
		return wrapper;
	}

	public void setWrapper(ObviviaWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public Double getParentRuleId() {
		return parentRuleId;
	}

	public void setParentRuleId(Double parentRuleId) {
		this.parentRuleId = parentRuleId;
	}

	public Double getRuleId() {
		return ruleId;
	}

	/**
	 * There is no separate field: the rule relation id is the inherited id, so setting either one
	 * changes both.
	 */
	public Double getRuleRelationId() {
		return getId();
	}

	public void setRuleRelationId(Double rrid) {
		setId(rrid);
	}

	public void setRuleId(Double ruleId) {
		this.ruleId = ruleId;
	}

	public Double getRawTypeId() {
		return rawTypeId;
	}

	public void setRawTypeId(Double rawTypeId) {
		this.rawTypeId = rawTypeId;
	}

	public String getMatchCriteria() {
		return matchCriteria;
	}

	public void setMatchCriteria(String matchCriteria) {
		this.matchCriteria = matchCriteria;
	}

	/**
	 * @param _pointerInfo
	 */
	public void addPointerInfo(Object _pointerInfo) {

		// The list is created on the first add, so getPointerInfoList returns null, not an empty
		// Vector, until something has been added.
		if (pointerInfoList == null)
			pointerInfoList = new Vector();
		pointerInfoList.add(_pointerInfo);
	}

	public Vector getPointerInfoList() {
		return pointerInfoList;
	}

	public int getNavOrder() {
		return navOrder;
	}

	public void setNavOrder(int navOrder) {
		this.navOrder = navOrder;
	}

	public Hashtable getAttributeOccurenceRules() {
		return attributeOccurenceRules;
	}

	public Hashtable getOccurenceRules() {
		return occurenceRules;
	}

	/**
	 * These codes number the six versioning events 1 to 6; this class does not read them and keeps
	 * each event as its own Boolean field instead.
	 */
	public static final int VERSION_ON_CLONE = 1;
	public static final int VERSION_ON_APPROVAL = 2;
	public static final int VERSION_ON_LOAD = 3;
	public static final int VERSION_ON_UPDATE = 4;
	public static final int VERSION_ON_DEMAND = 5;
	public static final int VERSION_ON_DELETE = 6;

	public Boolean isVersionOnClone() {
		return versionOnClone;
	}

	public void setVersionOnClone(Boolean versionOnClone) {
		this.versionOnClone = versionOnClone;
	}

	public Boolean isVersionOnApproval() {
		return versionOnApproval;
	}

	public void setVersionOnApproval(Boolean versionOnApproval) {
		this.versionOnApproval = versionOnApproval;
	}

	public Boolean isVersionOnLoad() {
		return versionOnLoad;
	}

	public void setVersionOnLoad(Boolean versionOnLoad) {
		this.versionOnLoad = versionOnLoad;
	}

	public Boolean isVersionOnUpdate() {
		return versionOnUpdate;
	}

	public void setVersionOnUpdate(Boolean versionOnUpdate) {
		this.versionOnUpdate = versionOnUpdate;
	}

	public Boolean isVersionOnDemand() {
		return versionOnDemand;
	}

	public void setVersionOnDemand(Boolean versionOnDemand) {
		this.versionOnDemand = versionOnDemand;
	}

	public Boolean isVersionOnDelete() {
		return versionOnDelete;
	}

	public void setVersionOnDelete(Boolean versionOnDelete) {
		this.versionOnDelete = versionOnDelete;
	}

	public Vector getGlobalChangeList() {
		return globalChangeList;
	}

	public void addGlobalChangeInfo(GlobalChangeInfo globalChangeInfo) {
		globalChangeList.add(globalChangeInfo);
	}

}
