/*
 * Holds a pair of numbers, an image id and an asynch type, that a JDBC driver builds from and
 * writes to a database structured value through the SQLData callbacks. When reading, the driver
 * calls the no-argument constructor and then readSQL. When sending, it calls writeSQL. The
 * two-argument constructor fills both fields directly for code that builds a value to send. Twelve
 * int constants name message kinds numbered 0 to 11.
 */
package com.obvivia.asynch;

import java.math.BigDecimal;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * JDBC mapping for the database object type OBVIVIA_ASYNCH_MESSAGE_TYPE. Attributes are read and
 * written in the same order, imageId then asynchType, and that order must match the type's
 * attribute order in the database.
 */
public class ObviviaAsynchMessageType implements SQLData {
  public static final String _SQL_NAME = "OBVIVIA_ASYNCH_MESSAGE_TYPE";
  public static final int _SQL_TYPECODE = java.sql.Types.STRUCT;
  
  private BigDecimal imageId;
  
  private BigDecimal asynchType;
  
  public static final int QUITMESSAGE = 0;
  
  public static final int LOADMESSAGE = 1;
  
  public static final int CLONEPRIMARYMESSAGE = 2;
  
  public static final int CLONECOMPONENTMESSAGE = 3;

  public static final int CLONEOVERWRITEMESSAGE = 4;
  
  public static final int DELETEMESSAGE = 5;
  
  public static final int ACKNOWLEDGEMESSAGE = 6;
  
  public static final int APPROVEDESCENDANTSMESSAGE = 7;
  
  public static final int VALIDATEMESSAGE = 8;

  public static final int PREPARELOADMESSAGE = 9;

  public static final int EXTRACTMESSAGE = 10;
  
  public static final int CHECKOUTLOCKMESSAGE = 11;
  
  public ObviviaAsynchMessageType() {}
  
  public ObviviaAsynchMessageType(BigDecimal imageId, BigDecimal asynchType)
    throws SQLException
  {
    setImageId(imageId);
    setAsynchType(asynchType);
  }
  
  /**
   * The type argument is ignored. Each value goes to its setter as read, so a SQL NULL attribute
   * becomes a null field.
   */
  public void readSQL(SQLInput stream, String type) throws SQLException {
    setImageId(stream.readBigDecimal());
    setAsynchType(stream.readBigDecimal());
  }
  
  public void writeSQL(SQLOutput stream) throws SQLException
  {
    stream.writeBigDecimal(getImageId());
    stream.writeBigDecimal(getAsynchType());
  }
  
  /**
   * Returns the same literal as _SQL_NAME, so renaming the database type means changing both.
   */
  public String getSQLTypeName() throws SQLException
  {
    return "OBVIVIA_ASYNCH_MESSAGE_TYPE";
  }
  
  public BigDecimal getImageId() {
    return this.imageId;
  }
  
  public void setImageId(BigDecimal imageId) {
    this.imageId = imageId;
  }
  
  public BigDecimal getAsynchType() {
    return this.asynchType;
  }
  
  public void setAsynchType(BigDecimal asynchType) {
    this.asynchType = asynchType;
  }
}
