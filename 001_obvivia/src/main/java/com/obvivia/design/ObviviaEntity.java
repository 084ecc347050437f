/*
 * Holds one entity record together with its product, component, rule relation, sequence, status
 * and audit fields, raw and multimedia data, and attributes. The attributes are keyed by attribute
 * link id. Entities form a tree through a parent reference and a lazily created child list. An
 * integer status, starting as unchanged, and a clone status are kept alongside the record. The
 * copy constructor builds a new attribute table but shares the child list and linked objects with
 * the source.
 */
package com.obvivia.design;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

public class ObviviaEntity
    extends ObviviaIdentifier
    implements ObviviaRawClass, Serializable {

  private Double productId = null;
  private ObviviaComponent component = null;
  /**
   * 0 stands for any class other than the three that setRawClass accepts.
   */
  private int rawClass = 0;
  /**
   * Keyed by attribute link id, so adding an attribute with a link id already present replaces the
   * older one.
   */
  protected Hashtable attributesHash = new Hashtable();
  private Double ruleRelationId = null;
  private Double entitySequenceNumber = null;
  private String statusFlag = null;
  private Double primaryEntityId = null;
  private Double parentEntityId = null;
  private Double rawInlineIdValue = null;
  private Timestamp statusDate = null;
  private String userName = null;
  private Timestamp createDate = null;
  private String pendingFlag = null;
  private String clientKey = null;

  private Double rawId;

  /**
   * Multimedia strings start empty rather than null, unlike the other string fields.
   */
  private String mmDescription = "";
  private String mmFilename = "";
  private String mmExtension = "";
  private String mmStatusFlag = "";

  private boolean deleteFlag;

  private ObviviaEntity parentObviviaEntityValue = null;
  /**
   * Stays null until addChildObviviaEntity or setChildren with a non-null Vector, so getChildren
   * can return null.
   */
  protected Vector childObviviaEntityList = null;

  // logs the current status
  public static int STATUSDELETE = 1;
  public static int STATUSCHANGED = 2;
  public static int STATUSUNCHANGED = 3;
  public static int STATUSADDED = 4;
  public static int STATUSADJUSTED = 5;
  /**
   * The status starts as STATUSUNCHANGED; setStatus accepts any int, unchecked against the
   * constants.
   */
  private int status = ObviviaEntity.STATUSUNCHANGED;

  public static int CLONESTATUSSAMEPRIMARY = 1;
  public static int CLONESTATUSDIFFPRIMARY = 2;
  /**
   * A new entity counts as a clone with a different primary until setCloneStatus says otherwise.
   */
  private int cloneStatus = ObviviaEntity.CLONESTATUSDIFFPRIMARY;

  private Double previousRawIdValue;

  private Timestamp checkOutDateValue;
  private String checkOutUserValue;

  public ObviviaEntity() {
    deleteFlag = false;
    status = STATUSUNCHANGED;
  }

  public ObviviaEntity(Double _id) {
    deleteFlag = false;
    this.setId(_id);
    status = STATUSUNCHANGED;
  }

  /**
   * The attribute table is a new Hashtable holding the same attribute objects. The child list,
   * parent, component and timestamps are the same references as in the source. Status is reset to
   * unchanged. Clone status, previous raw id and check-out fields are not copied, so they keep
   * their defaults.
   */
  public ObviviaEntity(ObviviaEntity _other) {
    productId = _other.productId;
    this.component = _other.component;
    this.rawClass = _other.rawClass;
    this.attributesHash = new Hashtable(_other.attributesHash);
    this.ruleRelationId = _other.ruleRelationId;
    this.entitySequenceNumber = _other.entitySequenceNumber;
    this.statusFlag = _other.statusFlag;
    this.primaryEntityId = _other.primaryEntityId;
    this.parentEntityId = _other.parentEntityId;
    this.statusDate = _other.statusDate;
    this.userName = _other.userName;
    this.createDate = _other.createDate;
    this.pendingFlag = _other.pendingFlag;
    this.clientKey = _other.clientKey;
    this.rawId = _other.rawId;
    this.mmDescription = _other.mmDescription;
    this.mmFilename = _other.mmFilename;
    this.mmExtension = _other.mmExtension;
    this.mmStatusFlag = _other.mmStatusFlag;
    this.deleteFlag = _other.deleteFlag;
    this.parentObviviaEntityValue = _other.parentObviviaEntityValue;
    // The copy shares this Vector with the source, so adding a child through either entity shows
    // in both while the list exists.
    this.childObviviaEntityList = _other.childObviviaEntityList;
    this.status = STATUSUNCHANGED; // set to unchanged
    this.rawInlineIdValue = _other.rawInlineIdValue;
  }

  public Hashtable getAttributes() {
    return this.attributesHash;
  }

  public void setDeleteFlag(boolean _delete) {
    this.deleteFlag = _delete;
  }

  public boolean getDeleteFlag() {
    return this.deleteFlag;
  }

  public Double getProductId() {
    return this.productId;
  }

  public void setProductId(Double _productId) {
    this.productId = _productId;
  }

  public ObviviaComponent getComponent() {
    return this.component;
  }

  public void setComponent(ObviviaComponent _component) {
    this.component = _component;
  }

  public int getRawClass() {
    return this.rawClass;
  }

  /**
   * Any value other than MULTIMEDIA, TEXT or POINTER is stored as 0.
   */
  public void setRawClass(int _rawClass) {
    if (_rawClass == ObviviaRawClass.MULTIMEDIA || _rawClass == ObviviaRawClass.TEXT
        || _rawClass == ObviviaRawClass.POINTER) {
      this.rawClass = _rawClass;
    } else {
      this.rawClass = 0;
    }
  }

  public void addAttribute(Double _attributeLinkId, Double _sequenceNo,
                           String _attrName, String _attrValue) {
    ObviviaEntityAttribute attr = new ObviviaEntityAttribute(_attributeLinkId, _sequenceNo, _attrName, _attrValue);
    this.addAttribute(attr);
  }

  public void addAttribute(ObviviaEntityAttribute _attr) {
    // A null attribute is ignored, and the attribute's link id is used as the table key.
    if (_attr != null) {
      this.attributesHash.put(_attr.getAttributeLinkId(), _attr);
    }
  }

  public Double getRuleRelationId() {
    return this.ruleRelationId;
  }

  public void setRuleRelationId(Double _ruleRelationId) {
    this.ruleRelationId = _ruleRelationId;
  }

  public Double getEntitySequenceNumber() {
    return this.entitySequenceNumber;
  }

  public void setEntitySequenceNumber(Double _entitySequenceNumber) {
    this.entitySequenceNumber = _entitySequenceNumber;
  }

  public String getStatusFlag() {
    return this.statusFlag;
  }

  public void setStatusFlag(String _statusFlag) {
    this.statusFlag = _statusFlag;
  }

  public Double getPrimaryEntityId() {
    return this.primaryEntityId;
  }

  public void setPrimaryEntityId(Double _primaryEntityId) {
    this.primaryEntityId = _primaryEntityId;
  }

  public Double getParentEntityId() {
    return this.parentEntityId;
  }

  public void setParentEntityId(Double _parentEntityId) {
    this.parentEntityId = _parentEntityId;
  }

  public Timestamp getStatusDate() {
    return this.statusDate;
  }

  public void setStatusDate(Timestamp _statusDate) {
    this.statusDate = _statusDate;
  }

  public String getUserName() {
    return this.userName;
  }

  public void setUserName(String _userName) {
    this.userName = _userName;
  }

  public Timestamp getCreateDate() {
    return this.createDate;
  }

  public void setCreateDate(Timestamp _createDate) {
    this.createDate = _createDate;
  }

  public String getPendingFlag() {
    return this.pendingFlag;
  }

  public void setPendingFlag(String _pendingFlag) {
    this.pendingFlag = _pendingFlag;
  }

  public String getClientKey() {
    return this.clientKey;
  }

  public void setClientKey(String _clientKey) {
    this.clientKey = _clientKey;
  }

  /*
    Accessors for the rawID field.
   */
  public Double getRawID() {
    return rawId;
  }

  public void setRawID(Double _rawID) {
    rawId = _rawID;
  }

  public String getMmDescription() {
    return mmDescription;
  }

  public void setMmDescription(String mmDesc) {
    this.mmDescription = mmDesc;
  }

  public String getMmFilename() {
    return mmFilename;
  }

  public void setMmFilename(String fileName) {
    this.mmFilename = fileName;
  }

  public String getMmExtension() {
    return mmExtension;
  }

  public void setMmExtension(String mmExt) {
    this.mmExtension = mmExt;
  }

  public String getMmStatusFlag() {
    return mmStatusFlag;
  }

  public void setMmStatusFlag(String flag) {
    this.mmStatusFlag = flag;
  }

  public ObviviaEntity getParentObviviaEntity() {
    return this.parentObviviaEntityValue;
  }

  public void setParentObviviaEntity(ObviviaEntity parentObviviaEntity) {
    this.parentObviviaEntityValue = parentObviviaEntity;
  }

  public Vector getChildren() {
    return this.childObviviaEntityList;
  }

  public void setChildren(Vector _children) {
    // A null argument is ignored, so this cannot clear an existing child list.
    if (_children != null) {
      this.childObviviaEntityList = _children;
    }
  }

  /**
   * Creates the list on first use. The parent reference of the child is not set here.
   */
  public void addChildObviviaEntity(ObviviaEntity _child) {
    if (_child != null) {
      if (childObviviaEntityList == null) {
        this.childObviviaEntityList = new Vector();
      }
      if (childObviviaEntityList != null){
        this.childObviviaEntityList.add(_child);
      }
    }
  }

  public int getStatus() {
    return this.status;
  }

  public void setStatus(int _status) {
    this.status = _status;
  }

  public int getCloneStatus() {
    return this.cloneStatus;
  }

  public void setCloneStatus(int _status) {
    this.cloneStatus = _status;
  }

  public Double getRawInlineId() {
    return this.rawInlineIdValue;
  }

  public void setRawInlineId(Double rawInlineId) { 
    this.rawInlineIdValue = rawInlineId;
  }

  public Double getPreviousRawId() {
    return this.previousRawIdValue;
  }

  public void setPreviousRawId(Double previousRawId) {
    this.previousRawIdValue = previousRawId;
  }

  public Timestamp getCheckOutDate() {
         return checkOutDateValue;
  }

   public void setCheckOutDate(Timestamp checkOutDate) {
         this.checkOutDateValue = checkOutDate;
   }

  public String getCheckOutUser() {
         return checkOutUserValue;
  }

  public void setCheckOutUser(String checkOutUser) {
         this.checkOutUserValue = checkOutUser;
  }

}
