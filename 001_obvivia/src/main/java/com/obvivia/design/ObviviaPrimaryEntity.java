/*
 * An ObviviaEntity with a primary alpha tag and a sequence number. Its second constructor builds
 * one from any entity by copying that entity's fields through the setters. The copy gets its own
 * attribute Hashtable and, when there are children, its own child Vector, but the objects held in
 * them are the same objects as in the source.
 */
package com.obvivia.design;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class ObviviaPrimaryEntity extends ObviviaEntity implements ObviviaRawClass, Serializable {
  private String primaryAlphaTag;
  private Double primarySequnceNo;

  public ObviviaPrimaryEntity() {
    super();
  }

  public ObviviaPrimaryEntity( ObviviaEntity _other ) {
    super();

    this.setProductId( _other.getProductId() );
    this.setComponent( _other.getComponent() );
    this.setRawClass( _other.getRawClass() );
this.attributesHash = new Hashtable( _other.getAttributes() );
    this.setRuleRelationId( _other.getRuleRelationId() );
    this.setEntitySequenceNumber( _other.getEntitySequenceNumber() );
    this.setStatusFlag( _other.getStatusFlag() );
    this.setPrimaryEntityId( _other.getPrimaryEntityId() );
    this.setParentEntityId( _other.getParentEntityId() );
    this.setStatusDate( _other.getStatusDate() );
    this.setUserName( _other.getUserName() );
    this.setCreateDate( _other.getCreateDate() );
    this.setPendingFlag( _other.getPendingFlag() );
    this.setClientKey( _other.getClientKey() );
    this.setRawID( _other.getRawID() );
    this.setMmDescription( _other.getMmDescription() );
    this.setMmFilename( _other.getMmFilename() );
    this.setMmExtension( _other.getMmExtension() );
    this.setMmStatusFlag( _other.getMmStatusFlag() );
    this.setDeleteFlag( _other.getDeleteFlag() );
    this.setParentObviviaEntity( _other.getParentObviviaEntity() );
    // The child list is copied only when the source has children; otherwise the field keeps
    // whatever value the superclass constructor gave it.
    if( _other.childObviviaEntityList!=null && _other.childObviviaEntityList.size()>0 )
      childObviviaEntityList = new Vector( _other.childObviviaEntityList );

    // The source's status is not copied, so every copy starts as unchanged. primaryAlphaTag and
    // primarySequnceNo are not copied either and stay null.
    this.setStatus( STATUSUNCHANGED );

  }

  public String getPrimaryAlphaTag() {
    return primaryAlphaTag;
  }

  public void setPrimaryAlphaTag(String primaryAlphaTag) {
    this.primaryAlphaTag = primaryAlphaTag;
  }

  public Double getPrimarySequnceNo() {
    return primarySequnceNo;
  }

  public void setPrimarySequnceNo(Double primarySequnceNo) {
    this.primarySequnceNo = primarySequnceNo;
  }
}
