package com.obvivia.processing.processor;

import com.obvivia.design.SiblingAttributeInfo;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.utilities.SequenceIdGenerator;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * PersistProcessor encapsulates all the logic necessary to persist life cycle
 * data to the database.
 */

public class PersistProcessor
{
	private Connection connection = null;
	private int textKeyLength = 0;
	private int textChunkLength = 0;
	private int inLanguageIdCheck = 0;

	public PersistProcessor(Connection _connection)
	{
		setConnection(_connection);
	}

	private void setConnection(Connection _connection)
	{
		connection = _connection;
	}

	/*****
	 * GetTextChunkLength
	 * 
	 * @return int - the length used to chunk out raw text
	 * @throws ObviviaException
	 */
	public int GetTextChunkLength() throws ObviviaException
	{
		int nRetVal = 0;

		// The value is cached after the first nonzero result. A 0 from the database is not cached,
		// so the call is repeated on the next request and 0 is returned.
		if (textChunkLength > 0) return textChunkLength;

		CallableStatement stmnt = null;

		try
		{
			stmnt = connection
					.prepareCall("{? = call Global_Settings.Get_Text_Width()}");
			stmnt.registerOutParameter(1, java.sql.Types.INTEGER);
			stmnt.execute();

			int nTemp = stmnt.getInt(1);
			stmnt.close();
			if (nTemp != 0)
			{
				// we got a valid return from the db
				textChunkLength = nTemp;
				nRetVal = textChunkLength;
			}// end if
		} catch (SQLException sqlEx)
		{
			throw new ObviviaException("Could not get raw material id "
					+ sqlEx.getMessage());
		} finally
		{
			try
			{
				if (stmnt != null) stmnt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return nRetVal;
	}// end sub

	/*****
	 * GetTextKeyLength
	 * 
	 * @return int - the length used to create duplicate text index entries.
	 * @throws ObviviaException
	 */
	public int GetTextKeyLength() throws ObviviaException
	{
		int nRetVal = 0;

		// The value is cached the same way as the chunk length: a 0 result is not stored, and the
		// database is asked again next time.
		if (textKeyLength > 0) return textKeyLength;

		CallableStatement stmnt = null;

		try
		{
			stmnt = connection
					.prepareCall("{? = call Global_Settings.Get_TextKey_Width()}");
			stmnt.registerOutParameter(1, java.sql.Types.INTEGER);
			stmnt.execute();

			int nTemp = stmnt.getInt(1);
			stmnt.close();
			if (nTemp != 0)
			{
				// we got a valid return from the db
				textKeyLength = nTemp;
				nRetVal = textKeyLength;
			}// end if
		} catch (SQLException sqlEx)
		{
			throw new ObviviaException("Could not get raw material id "
					+ sqlEx.getMessage());
		}// end catch

		return nRetVal;
	}// end sub

	/*****
	 * updateAttribute
	 * 
	 * @param _entityId
	 * @param _attrName
	 * @param _attrValue
	 * @param _date
	 * @return boolean - the success of the call
	 * @throws ObviviaException
	 */
	public boolean updateAttribute(Double _entityId, String _attrName,
			String _attrValue, Timestamp _date) throws ObviviaException
	{
		boolean bRetVal = false;
		String cmd = "UPDATE prod_entity_attribute "
				+ " SET varchar2_var = ?, varchar2_key = ?, create_date = ? "
				+ " WHERE entity_id = ? "
				+ "AND attribute_link_id = "
				+ " (SELECT attribute_link_id FROM attribute_link WHERE sgml_name = ?)";
		PreparedStatement stmnt = null;

		try
		{
			stmnt = connection.prepareStatement(cmd);
			stmnt.setString(1, _attrValue);
			stmnt.setNull(2, java.sql.Types.VARCHAR);
			stmnt.setTimestamp(3, _date);
			stmnt.setDouble(4, _entityId.doubleValue());
			stmnt.setString(5, _attrName);

			int rowcount = stmnt.executeUpdate();
			stmnt.close();
			// The result is true only when exactly one row changed. Zero rows, several rows, or an
			// SQL error all give false, and this overload does not throw on SQL errors.
			if (rowcount == 1)
			{
				// successs
				bRetVal = true;
			}// end if
		} catch (SQLException sqlEx)
		{
			System.out.println(cmd + "failed with error " + sqlEx.getMessage());
		} finally
		{
			try
			{
				if (stmnt != null) stmnt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return bRetVal;
	}// end sub

	/*****
	 * updateAttribute
	 * 
	 * @param _entityId
	 * @param _attrLinkId
	 * @param _attrValue
	 * @param _date
	 * @return boolean - the success of the call
	 * @throws ObviviaException
	 */
	public boolean updateAttribute(Double _entityId, Double _attrLinkId,
			String _attrValue, Timestamp _date) throws ObviviaException
	{
		boolean bRetVal = false;
		String cmd = "UPDATE prod_entity_attribute "
				+ " SET varchar2_var = ?, varchar2_key = ?, create_date = ? "
				+ " WHERE entity_id = ? AND attribute_link_id = ?";

		PreparedStatement stmnt = null;

		try
		{
			stmnt = connection.prepareStatement(cmd);
			stmnt.setString(1, _attrValue);
			stmnt.setNull(2, java.sql.Types.VARCHAR);
			stmnt.setTimestamp(3, _date);
			stmnt.setDouble(4, _entityId.doubleValue());
			stmnt.setDouble(5, _attrLinkId.doubleValue());
			int rowcount = stmnt.executeUpdate();
			stmnt.close();
			// The result is true only when exactly one row changed. Unlike the name-based
			// overload, an SQL error is rethrown as a ObviviaException.
			if (rowcount == 1)
			{
				// successs
				bRetVal = true;
			}// end if
		} catch (SQLException sqlEx)
		{
			String sqlValue = "UPDATE prod_entity_attribute "
					+ " SET varchar2_var = " + _attrValue
					+ ", varchar2_key = null, create_date = " + _date
					+ " WHERE entity_id = " + _entityId
					+ " AND attribute_link_id = " + _attrLinkId;
			System.out.println(sqlValue + "failed with error "
					+ sqlEx.getMessage());
			throw new ObviviaException("Failed calling sql " + sqlValue + "\n "
					+ sqlEx.getMessage());
		} finally
		{
			try
			{
				if (stmnt != null) stmnt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return bRetVal;
	}// end sub

	/*****
	 * writeAttribute
	 * 
	 * @param _entityId
	 * @param _attrLinkId
	 * @param _attrValue
	 * @param _date
	 * @return boolean - the success of the call.
	 * @throws ObviviaException
	 */
	public boolean writeAttribute(Double _entityId, Double _attrLinkId,
			String _attrValue, Timestamp _date) throws ObviviaException
	{
		boolean bRetVal = false;
		PreparedStatement pstmt = null;
		String cmd = "INSERT INTO prod_entity_attribute (entity_id, attribute_link_id, seq_no, varchar2_var, varchar2_key, create_date ) "
				+ " VALUES ( ?,?,?,?,?,? )";

		// This is an insert with seq_no fixed at 1. Any SQLException, including a duplicate row,
		// falls back to updateAttribute, and that fallback throws if its own update fails.
		try
		{
			pstmt = connection.prepareStatement(cmd);
			pstmt.setDouble(1, _entityId.doubleValue());
			pstmt.setDouble(2, _attrLinkId.doubleValue());
			pstmt.setDouble(3, 1);
			pstmt.setString(4, _attrValue);
			pstmt.setNull(5, java.sql.Types.VARCHAR);
			pstmt.setTimestamp(6, _date);
			int rowcount = pstmt.executeUpdate();
			pstmt.close();
			if (rowcount == 1)
			{
				// successs
				bRetVal = true;
			}// end if
		} catch (SQLException sqlEx)
		{
			// the insert failed, fall back to an update

			String sqlValue = "INSERT INTO prod_entity_attribute (entity_id, attribute_link_id, seq_no, varchar2_var, varchar2_key, create_date ) "
					+ " VALUES ( "
					+ _entityId
					+ ", "
					+ _attrLinkId
					+ ", 1, "
					+ _attrValue
					+ ", null, "
					+ _date
					+ ") /n"
					+ "Failed with error: "
					+ sqlEx.getMessage() + "/n/n Will now try to update";
			System.out.println(sqlValue);
			bRetVal = updateAttribute(_entityId, _attrLinkId, _attrValue,
					_date);
		} finally
		{
			try
			{
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return bRetVal;
	}// end sub

	/*****
	 * updateProdEntityWithNewRawId
	 * 
	 * @param _entityId
	 * @param _rawId
	 * @throws ObviviaException
	 */
	public void updateProdEntityWithNewRawId(Double _entityId, Double _rawId)
			throws ObviviaException
	{
		updateProdEntityWithNewRawId(_entityId, _rawId, false);
	}// end sub

	/*****
	 * setPrimaryToIncomplete
	 * 
	 * @param _entityId
	 * @throws ObviviaException
	 */
	public void setPrimaryToIncomplete(Double _entityId) throws ObviviaException
	{
		StringBuffer bufCmd = new StringBuffer();
		bufCmd
				.append("UPDATE prod_entity SET entity_status_flag = 'i' WHERE entity_id");
		bufCmd
				.append(" =  (SELECT primary_entity_id  FROM prod_entity  WHERE entity_id = ");
		// The entity id is concatenated into SQL, so the update sets the primary entity of
		// _entityId to 'i', not _entityId itself.
		bufCmd.append(_entityId);
		bufCmd.append(")");

		String cmd = new String(bufCmd);
		try
		{
			Statement stmt = connection.createStatement();
			stmt.executeUpdate(cmd);
			stmt.close();

		} catch (Exception ex)
		{
			throw new ObviviaException(ex.getMessage());
		}// end try
	}// end sub

	/*****
	 * updateProdEntityWithNewRawId
	 * 
	 * @param _entityId
	 * @param _rawId
	 * @param _statusToDraft
	 * @throws ObviviaException
	 */
	public void updateProdEntityWithNewRawId(Double _entityId, Double _rawId,
			boolean _statusToDraft) throws ObviviaException
	{
		// Null ids skip the update silently.
		if (_entityId != null && _rawId != null)
		{
			String cmd;
			if (_statusToDraft == true)
			{
				StringBuffer bufCmd1 = new StringBuffer();
				bufCmd1.append("UPDATE prod_entity SET raw_id = ");
				bufCmd1.append(_rawId);
				bufCmd1
						.append(", entity_status_flag = 'd' WHERE entity_id = ");
				bufCmd1.append(_entityId);
				cmd = new String(bufCmd1);
			}
			else
			{
				StringBuffer bufCmd2 = new StringBuffer();
				bufCmd2.append("UPDATE prod_entity SET raw_id = ");
				bufCmd2.append(_rawId);
				bufCmd2.append(" WHERE entity_id = ");
				bufCmd2.append(_entityId);
				cmd = new String(bufCmd2);
			}// end else

			Statement stmnt = null;

			try
			{
				stmnt = connection.createStatement();
				stmnt.executeUpdate(cmd);
				stmnt.close();
			} catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			} finally
			{
				try
				{
					if (stmnt != null) stmnt.close();
				}
				catch (SQLException sqlEx)
				{
					// nothing else we can do right now.
				}
			}// end finally
		}// end if
	}// end sub

	public void updateProdEntityWithNewRawId_Draft_User_Date(Double _entityId,
			Double _rawId, String _userName, Timestamp _date)
			throws ObviviaException
	{
		if (_entityId != null && _rawId != null)
		{
			String cmd = new String(
					"UPDATE prod_entity "
							+ "SET raw_id = ?, entity_status_flag = 'd', "
							+ "entity_status_date = ?, entity_username = ? "
							+ "WHERE entity_id = ?");
			try
			{
				PreparedStatement pstmt = connection.prepareStatement(cmd);
				pstmt.setDouble(1, _rawId.doubleValue());
				pstmt.setTimestamp(2, _date);
				pstmt.setString(3, _userName);
				pstmt.setDouble(4, _entityId.doubleValue());
				pstmt.executeUpdate();
				pstmt.close();
			}// end try
			catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch
		}// end if
	}// end sub

	public boolean updateProdEntityWithNewStatusFlag(Double _entityId,
			String _statusFlag, Timestamp _timeStamp) throws ObviviaException
	{
		boolean retVal = false;
		if (_entityId != null && _statusFlag != null)
		{
			String cmd = new String(
					"UPDATE prod_entity "
							+ "SET entity_status_flag = ?, entity_status_date = ? "
							+ "WHERE entity_id = ?");
			try
			{
				PreparedStatement pstmt = connection.prepareStatement(cmd);
				pstmt.setString(1, _statusFlag);
				pstmt.setTimestamp(2, _timeStamp);
				pstmt.setDouble(3, _entityId.doubleValue());

				int nCount = pstmt.executeUpdate();
				// The result is true if any row changed, including more than one. Null arguments
				// skip the update and return false.
				if (nCount > 0) retVal = true;

				pstmt.close();
			}// end try
			catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch
		}// end if

		return retVal;
	}// end sub

	/*****
	 * updateProdEntityWithNewClientKey
	 * 
	 * @param _entityId
	 * @param _clientKey
	 * @throws ObviviaException
	 */
	public void updateProdEntityWithNewClientKey(Double _entityId,
			String _clientKey) throws ObviviaException
	{
		if (_entityId != null && _clientKey != null)
		{
			String cmd = new String(
					"UPDATE prod_entity SET client_key = ? WHERE entity_id = ?");
			try
			{
				PreparedStatement pstmt = connection.prepareStatement(cmd);
				pstmt.setString(1, _clientKey);
				pstmt.setDouble(2, _entityId.doubleValue());
				pstmt.executeUpdate();
				pstmt.close();
			}// end try
			catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch
		}// end if
	}// end sub

	/*****
	 * updateChildProdEntityWithNewRawInlineId
	 * 
	 * @param _parentEntityId
	 * @param _oldRawInline
	 * @param _newRawInlineId
	 * @throws ObviviaException
	 */
	public void updateChildProdEntityWithNewRawInlineId(
			Double _parentEntityId, Double _oldRawInline, Double _newRawInlineId)
			throws ObviviaException
	{
		// check to make sure the values are OK
		if (_parentEntityId != null && _oldRawInline != null
				&& _newRawInlineId != null)
		{
			String cmd = new String(
					"UPDATE prod_entity "
							+ "SET raw_inline_id = ? "
							+ "WHERE parent_entity_id = ? AND raw_inline_id = ?");

			try
			{
				PreparedStatement pstmt = connection.prepareStatement(cmd);
				pstmt.setDouble(1, _newRawInlineId.doubleValue());
				pstmt.setDouble(2, _parentEntityId.doubleValue());
				pstmt.setDouble(3, _oldRawInline.doubleValue());
				pstmt.executeUpdate();
				pstmt.close();
			}// end try
			catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch
		}// end if
	}// end sub

	/*****
	 * updateRawAttribute
	 * 
	 * @param _rawId
	 * @param _attribute_link_id
	 * @param _value
	 * @throws ObviviaException
	 */
	public void updateRawAttribute(double _rawId, double _attribute_link_id,
			String _value) throws ObviviaException
	{
		String cmd = "UPDATE raw_attribute SET varchar2_var = ?, varchar2_key = ?"
				+ " WHERE raw_id = ? AND attribute_link_id = ?";
		try
		{
			PreparedStatement pstmt = connection.prepareStatement(cmd);
			pstmt.setString(1, _value);

			String keyValue;
			// The key column receives at most the first 89 characters: substring(0, 89) ends
			// before index 89, so a 95-character value gives an 89-character key. Values of
			// exactly 90 characters or fewer are stored whole.
			if (_value.length() > 90)
			{
				keyValue = _value.substring(0, 89);
			}
			else
				keyValue = _value;

			pstmt.setString(2, keyValue);
			pstmt.setDouble(3, _rawId);
			pstmt.setDouble(4, _attribute_link_id);

			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException sqlEx)
		{
			throw new ObviviaException(sqlEx.getMessage());
		}// end catch
	}// end sub

	/*****
	 * writeChildAttribute
	 * 
	 * @param _info
	 * @param _entityIDToProtect
	 * @throws ObviviaException
	 */
	public void writeChildAttribute(SiblingAttributeInfo _info,
			Double _entityIDToProtect) throws ObviviaException
	{
		if (connection != null && _info != null)
		{
			Statement stmt = null;

			String newValueKey;
			// The sibling key holds at most 29 characters: substring(0, 29) ends before index 29.
			// A value of exactly 29 characters is kept whole, and one of 30 characters or more is
			// cut to 29.
			if (_info.getAttributeValue().length() < 30)
				newValueKey = _info.getAttributeValue();
			else
				newValueKey = _info.getAttributeValue().substring(0, 29);

			// escape quotes for use in SQL literals
			String valueLiteral = _info.getAttributeValue().replace("'", "''");
			String keyLiteral = newValueKey.replace("'", "''");

			// The update sets the value on the siblings that hold the attribute, and the insert
			// adds it to the siblings that lack it.
			// first attempt to UPDATE values on all existing sibling
			// attributes
			String sqlUpdate = new String(
					"UPDATE prod_entity_attribute "
							+ "SET varchar2_var = '"
							+ valueLiteral
							+ "', varchar2_key = '"
							+ keyLiteral
							+ "' "
							+ " WHERE attribute_link_id = "
							+ _info.getAttributeId()
							+ " AND entity_id IN "
							+ " (SELECT entity_id FROM prod_entity "
							+ " WHERE rule_relation_id = "
							+ _info.getRuleRelationId()
							+ " AND parent_entity_id = "
							+ _info.getParentEntityId()
							+ " AND entity_id <> " + _entityIDToProtect + ")");
			try
			{
				stmt = connection.createStatement();
				stmt.executeUpdate(sqlUpdate);
				stmt.close();
			} catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch

			// siblings without the attribute get it
			String sqlInsert = new String(
					"INSERT INTO prod_entity_attribute "
							+ " ( entity_id, attribute_link_id, seq_no, varchar2_var, create_date, varchar2_key ) "
							+ " SELECT prod_entity.entity_id, "
							+ _info.getAttributeId()
							+ ", 1, '"
							+ valueLiteral
							+ "', SYSDATE, '" + keyLiteral + "' "
									+ "FROM prod_entity "
									+ " WHERE prod_entity.rule_relation_id = "
									+ _info
											.getRuleRelationId()
									+ " AND prod_entity.parent_entity_id = "
									+ _info
											.getParentEntityId()
									+ " AND prod_entity.entity_id <> "
									+ _entityIDToProtect
									+ " AND prod_entity.entity_id NOT IN (SELECT entity_id FROM prod_entity_attribute WHERE attribute_link_id = ?)");
			try
			{
				PreparedStatement insert = connection.prepareStatement(sqlInsert);
				insert.setDouble(1, _info.getAttributeId().doubleValue());
				insert.executeUpdate();
				insert.close();
			} catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch

			// Siblings whose status flag is 'a' are set to 'd'. The entity passed as
			// _entityIDToProtect is excluded from this change, just as it is excluded from the
			// value update and insert above.
			String sqlChangeFlag = new String("UPDATE prod_entity "
					+ "SET entity_status_flag = 'd' "
					+ " WHERE entity_id IN " + " (SELECT entity_id "
					+ "FROM prod_entity " + " WHERE rule_relation_id = "
					+ _info.getRuleRelationId() + " AND parent_entity_id = "
					+ _info.getParentEntityId() + " AND entity_id <> "
					+ _entityIDToProtect + " AND entity_status_flag ='a')");
			try
			{
				stmt = connection.createStatement();
				stmt.executeUpdate(sqlChangeFlag);
				stmt.close();
			} catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch
		}// end if
	}// end sub

	/*****
	 * saveNewProdEntity
	 * 
	 * @param userName
	 * @param rawClass
	 * @param prodId
	 * @param ruleRelationId
	 * @param entId
	 * @param parentEntId
	 * @param primaryEntId
	 * @param rawInlineId
	 * @param sequenceNo
	 * @param clientKey
	 * @param rawId
	 * @param entStatusFlag
	 * @param _createDate
	 * @param pendingFlag
	 * @return boolean - true if call succeeded.
	 * @throws ObviviaException
	 */
	public boolean saveNewProdEntity(String userName, int rawClass,
			double prodId, double ruleRelationId, double entId,
			double parentEntId, double primaryEntId, double rawInlineId,
			int sequenceNo, String clientKey, double rawId,
			String entStatusFlag, Timestamp _createDate, String pendingFlag)
			throws ObviviaException
	{
		boolean retVal = false;

		String sql = "INSERT INTO prod_entity "
				+ " (entity_id, rule_relation_id, raw_id, entity_seq_no, entity_status_flag, entity_status_date, "
				+ " entity_username, primary_entity_id, parent_entity_id, raw_inline_id, client_key, pending_flag, "
				+ " create_date, prod_id ) "
				+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement pStmt = null;

		try
		{
			pStmt = connection.prepareCall(sql);

			if (pStmt != null)
			{
				pStmt.setDouble(1, entId);
				pStmt.setDouble(2, ruleRelationId);

				// A rawId below 1 is stored as NULL, and so is a parentEntId below 1. rawInlineId
				// is set to NULL only when it is exactly -1, so 0 is stored as 0.
				if (rawId < 1)
					pStmt.setNull(3, java.sql.Types.DOUBLE);
				else
					pStmt.setDouble(3, rawId);

				pStmt.setInt(4, sequenceNo);
				pStmt.setString(5, entStatusFlag);
				// The same timestamp is written to both entity_status_date and create_date.
				pStmt.setTimestamp(6, _createDate);
				pStmt.setString(7, userName);
				pStmt.setDouble(8, primaryEntId);

				if (parentEntId < 1)
					pStmt.setNull(9, java.sql.Types.DOUBLE);
				else
					pStmt.setDouble(9, parentEntId);

				if (rawInlineId == -1)
					pStmt.setNull(10, java.sql.Types.DOUBLE);
				else
					pStmt.setDouble(10, rawInlineId);

				if (clientKey != null)
					pStmt.setString(11, clientKey);
				else
					pStmt.setNull(11, java.sql.Types.VARCHAR);

				pStmt.setString(12, pendingFlag);
				pStmt.setTimestamp(13, _createDate);
				pStmt.setDouble(14, prodId);

				pStmt.execute();
				retVal = true;
				pStmt.close();
			}// end if statement valid

		} catch (SQLException sqlEx)
		{
			throw new ObviviaException(sqlEx.getMessage());
		} finally
		{
			try
			{
				if (pStmt != null) pStmt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return retVal;
	}

	/*****
	 * saveExistingProdEntity
	 * 
	 * @param userName
	 * @param rawClass
	 * @param prodId
	 * @param ruleRelationId
	 * @param entId
	 * @param parentEntId
	 * @param primaryEntId
	 * @param rawInlineId
	 * @param sequenceNo
	 * @param clientKey
	 * @param rawId
	 * @param entStatusFlag
	 * @param _createDate
	 * @param pendingFlag
	 * @return boolean - true if the call succeeded.
	 * @throws ObviviaException
	 */
	public boolean saveExistingProdEntity(String userName, int rawClass,
			double prodId, double ruleRelationId, double entId,
			double parentEntId, double primaryEntId, double rawInlineId,
			int sequenceNo, String clientKey, double rawId,
			String entStatusFlag, Timestamp _createDate, String pendingFlag)
			throws ObviviaException
	{
		boolean retVal = false;
		String sql = new String("UPDATE prod_entity "
				+ " SET raw_id = ?, entity_seq_no = ?, entity_status_flag = ?, entity_status_date = ?, "
				+ " entity_username = ?, primary_entity_id = ?, parent_entity_id = ?, raw_inline_id = ?, "
				+ " client_key = ?, pending_flag = ? WHERE entity_id = ?");

		PreparedStatement pStmt = null;

		try
		{
			pStmt = connection.prepareCall(sql);

			if (pStmt != null)
			{
				// These are the same null rules as in saveNewProdEntity: rawId or parentEntId
				// below 1 become NULL, and rawInlineId becomes NULL only when it is -1.
				if (rawId < 1)
					pStmt.setNull(1, java.sql.Types.DOUBLE);
				else
					pStmt.setDouble(1, rawId);

				pStmt.setInt(2, sequenceNo);
				pStmt.setString(3, entStatusFlag);
				pStmt.setTimestamp(4, _createDate);
				pStmt.setString(5, userName);
				pStmt.setDouble(6, primaryEntId);

				if (parentEntId < 1)
					pStmt.setNull(7, java.sql.Types.DOUBLE);
				else
					pStmt.setDouble(7, parentEntId);

				if (rawInlineId == -1)
					pStmt.setNull(8, java.sql.Types.DOUBLE);
				else
					pStmt.setDouble(8, rawInlineId);

				if (clientKey != null)
					pStmt.setString(9, clientKey);
				else
					pStmt.setNull(9, java.sql.Types.VARCHAR);

				pStmt.setString(10, pendingFlag);
				pStmt.setDouble(11, entId);

				int nCount = pStmt.executeUpdate();

				if (nCount > 0) retVal = true;

				pStmt.close();
			}// end if statement valid

		} catch (SQLException sqlEx)
		{
			throw new ObviviaException(sqlEx.getMessage());
		} finally
		{
			try
			{
				if (pStmt != null) pStmt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return retVal;
	}

	/*****
	 * saveRawInline
	 * 
	 * @param _ruleId
	 * @param _parentRawId
	 * @param _inlineSequenceNo
	 * @return double - id of raw inline created
	 * @throws ObviviaException
	 */
	public double saveRawInline(double _ruleId, double _parentRawId,
			int _inlineSequenceNo) throws ObviviaException
	{
		int nInsertedRowCount = 0;
		SequenceIdGenerator idGen = new SequenceIdGenerator();
		double rawInlineId = idGen.getSequenceId("SEQ_RAW_INLINE", connection);

		// A sequence id of 0 or less skips the insert, so 0 is returned.
		if (rawInlineId > 0)
		{
			// success at getting new id
			String sql = "Insert into raw_inline values (?, ?, ?, ?, NULL, NULL, NULL)";
			try
			{
				PreparedStatement pStmt = connection.prepareCall(sql);
				pStmt.setDouble(1, rawInlineId);
				pStmt.setDouble(2, _ruleId);
				pStmt.setDouble(3, _parentRawId);
				pStmt.setInt(4, _inlineSequenceNo);

				nInsertedRowCount = pStmt.executeUpdate();
				pStmt.close();
			} catch (SQLException sqlEx)
			{
				throw new ObviviaException(sqlEx.getMessage());
			}// end catch
		}// end if

		if (nInsertedRowCount > 0)
			return rawInlineId;
		else
			return 0;
	}// end sub

	/*****
	 * GetInlineSeqNo
	 * 
	 * @param _parentRawId
	 * @param _rawInlineId
	 * @return Double - sequence number, or zero on failure
	 */
	public Double GetInlineSeqNo(Double _parentRawId, Double _rawInlineId)
	{
		double retVal = 0;
		Statement stmnt = null;
		ResultSet rs = null;

		try
		{
			// could be non-unique, change to SELECT inline_seq_no from
			// raw_inline where parent_raw_id = ? and raw_inline_id = ?
			String selectSql = new String(
					"SELECT inline_seq_no FROM raw_inline "
							+ " WHERE parent_raw_id = " + _parentRawId + " "
							+ "AND raw_inline_id = " + _rawInlineId);

			stmnt = connection.createStatement();

			rs = stmnt.executeQuery(selectSql);

			// Only the first row is used; no match or an error gives 0.
			if (rs.next())
			{
				retVal = rs.getDouble("inline_seq_no");
			}// end if

			rs.close();
			stmnt.close();
		} catch (Exception e)
		{
			// ignored, zero is returned
		}// end catch
		finally
		{
			try
			{
				if (rs != null) rs.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}

			try
			{
				if (stmnt != null) stmnt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}// end finally

		return new Double(retVal);
	}

	/*****
	 * getRawInline
	 * 
	 * @param _ruleId
	 * @param _parentRawId
	 * @param _inlineSequenceNo
	 * @return double
	 * @throws ObviviaException
	 */
	public double getRawInline(double _ruleId, double _parentRawId,
			int _inlineSequenceNo) throws ObviviaException
	{
		double retVal = 0;
		Statement stmnt = null;
		ResultSet rs = null;

		try
		{
			// could be non-unique
			String selectSql = new String(
					"SELECT raw_inline_id FROM raw_inline "
							+ " WHERE rule_id = " + _ruleId
							+ " AND parent_raw_id = " + _parentRawId
							+ " AND inline_seq_no = " + _inlineSequenceNo);

			stmnt = connection.createStatement();

			rs = stmnt.executeQuery(selectSql);

			// Only the first row is used; a lookup that fails or finds nothing leaves 0.
			if (rs.next())
			{
				retVal = rs.getDouble("raw_inline_id");
			}// end if

			rs.close();
			stmnt.close();
		} catch (Exception e)
		{
			// ignored, a new raw inline is created below
		}// end catch
		finally
		{
			try
			{
				if (rs != null) rs.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}

			try
			{
				if (stmnt != null) stmnt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}// end finally

		// none found, create a new one
		if (retVal == 0)
			return saveRawInline(_ruleId, _parentRawId, _inlineSequenceNo);
		else
			return retVal;// end if

	}// end sub

	/*****
	 * saveNewPrimaryProdEntity
	 * 
	 * @param _prodId
	 * @param _primaryEntityId
	 * @param _primarySequenceNo
	 * @param _alphaTag
	 * @param _siteId
	 * @return boolean
	 * @throws ObviviaException
	 */
	public boolean saveNewPrimaryProdEntity(double _prodId,
			double _primaryEntityId, double _primarySequenceNo,
			String _alphaTag, double _siteId) throws ObviviaException
	{
		boolean retVal = false;

		String sql = "Insert Into\tprimary_prod_entity "
				+ " ( primary_entity_id, prod_id, primary_seq_no, alpha_tag, site_id, target_language_id ) "
				+ " values (?, ?, ?, ?, ?, ?)";

		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareCall(sql);
			pStmt.setDouble(1, _primaryEntityId);
			pStmt.setDouble(2, _prodId);
			pStmt.setDouble(3, _primarySequenceNo);
			pStmt.setString(4, _alphaTag);
			pStmt.setDouble(5, _siteId);
			// The target language id is always 1 here.
			pStmt.setDouble(6, 1);// target language id

			// A zero row count is treated as an error and thrown.
			if (pStmt.executeUpdate() > 0)
			{
				retVal = true;
			}// end if success
			else
			{
				// sql failed without error report error to user
				throw new ObviviaException(
						"Could not insert new record in primary_prod_entity for entity_id "
								+ _primaryEntityId);
			}// end else

			pStmt.close();
		} catch (SQLException sqlEx)
		{
			throw new ObviviaException(sqlEx.getMessage());
		} finally
		{
			try
			{
				if (pStmt != null) pStmt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return retVal;
	}// end sub

	/*****
	 * saveExistingPrimaryProdEntity
	 * 
	 * @param _prodId
	 * @param _primaryEntityId
	 * @param _primarySequenceNo
	 * @param _alphaTag
	 * @param _siteId
	 * @return boolean
	 * @throws ObviviaException
	 */
	public boolean saveExistingPrimaryProdEntity(double _prodId,
			double _primaryEntityId, double _primarySequenceNo,
			String _alphaTag, double _siteId) throws ObviviaException
	{
		boolean retVal = false;

		// the update statement is built but never executed
		String sql = new String("UPDATE primary_prod_entity "
				+ " SET primary_seq_no = " + Double.toString(_primarySequenceNo)
				+ ", alpha_tag = '" + _alphaTag + "' "
				+ " WHERE primary_entity_id = "
				+ Double.toString(_primaryEntityId) + "");

		Statement statement = null;

		try
		{
			statement = connection.createStatement();
			// prod and site id are not handled
			retVal = true;
			statement.close();
		} catch (SQLException sqlEx)
		{
			throw new ObviviaException(
					"Could not update record in primary_prod_entity for entity_id "
							+ _primaryEntityId + " Error was "
							+ sqlEx.getMessage());
		} finally
		{
			try
			{
				if (statement != null) statement.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}

		return retVal;
	}// end sub

	/*****
	 * storePointer
	 * 
	 * @param _rawTypeId
	 * @param _pointeeEntityId
	 * @param _text
	 * @return Double - id of pointer
	 * @throws ObviviaException
	 */
	public Double storePointer(Double _rawTypeId, Double _pointeeEntityId,
			String _text) throws ObviviaException
	{
		Double rawId = null;

		if (_rawTypeId != null && _pointeeEntityId != null && connection != null)
		{
			// pointers with text of 32760 bytes or more are rejected
			if (_text != null)
			{
				// The limit is measured in bytes of the platform default encoding, not in
				// characters, so multibyte text reaches it with fewer characters.
				if (_text.getBytes().length >= 32760)
				{
					throw new ObviviaException(
							"Server load does not currently support text on pointer > 32KBytes.");
				}
			}// end if

			CallableStatement pStmt = null;

			try
			{
				// The stored procedure is called with a literal 1 in the third position when the
				// language-id check succeeds. The JDBC placeholder numbering stays the same in
				// both forms, so indexes 1 through 4 are bound identically for either call.
				if (hasInLanguageIdParameter(connection))
					pStmt = connection
							.prepareCall("{call INSERT_PTR_RAW_ID( ?, ?, 1, ?, ?)}");
				else
					pStmt = connection
							.prepareCall("{call INSERT_PTR_RAW_ID( ?, ?, ?, ?)}");

				pStmt.setDouble(1, _rawTypeId.doubleValue());

				// A pointee id below 1 is sent as NULL.
				if (_pointeeEntityId < 1)
					pStmt.setNull(2, java.sql.Types.DOUBLE);
				else
					pStmt.setDouble(2, _pointeeEntityId.doubleValue());

				if (_text == null)
					pStmt.setNull(3, java.sql.Types.VARCHAR);
				else
					pStmt.setString(3, _text);

				pStmt.registerOutParameter(4, java.sql.Types.DOUBLE);

				pStmt.execute();

				// parameter 4 is the out value
				rawId = new Double(pStmt.getDouble(4));

				pStmt.close();
			} catch (SQLException sqlEx)
			{
				throw new ObviviaException("Could not create raw pointer "
						+ sqlEx.getMessage());
			}
		}

		return rawId;
	}// end sub

	/*****
	 * writeRawAttribute
	 * 
	 * @param _rawId
	 * @param _attribute_link_id
	 * @param _seq_no
	 * @param _value
	 * @throws ObviviaException
	 */
	public void writeRawAttribute(double _rawId, double _attribute_link_id,
			double _seq_no, String _value) throws ObviviaException
	{
		String cmd = "INSERT INTO raw_attribute (raw_id, attribute_link_id, seq_no, varchar2_var, varchar2_key) "
				+ " VALUES ( ?,?,?,?,? )";

		PreparedStatement pstmt = null;

		String keyValue = "";

		try
		{
			pstmt = connection.prepareStatement(cmd);
			pstmt.setDouble(1, _rawId);
			pstmt.setDouble(2, _attribute_link_id);
			pstmt.setDouble(3, _seq_no);
			pstmt.setString(4, _value);

			// This uses the same truncation rule as updateRawAttribute: values longer than 90
			// characters give an 89-character key, and shorter ones are used whole.
			if (_value.length() > 90)
			{
				keyValue = _value.substring(0, 89);
			}
			else
				keyValue = _value;

			pstmt.setString(5, keyValue);

			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException sqlEx)
		{
			throw new ObviviaException(
					"Could not write raw attribute with parameters:\n  raw_id = "
							+ _rawId + "\n  attribute_link_id = "
							+ _attribute_link_id + "\n  seq_no = " + _seq_no
							+ "\n  varchar2_var = " + _value
							+ "\n  varchar2_key = " + keyValue + "\n"
							+ sqlEx.getMessage());
		}// end catch
		finally
		{
			try
			{
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}
	}// end sub

	/*****
	 * makeEntityIncomplete
	 * 
	 * @param _entityId
	 * @throws ObviviaException
	 */
	public void makeEntityIncomplete(Double _entityId) throws ObviviaException
	{
		if (_entityId != null)
		{
			// Ids of 0 or less are ignored and no update is made.
			if (_entityId > 0)
			{
				String sql = new String(
						"UPDATE prod_entity SET entity_status_flag = 'i' "
								+ "WHERE entity_id = " + _entityId.toString());

				try
				{
					Statement stmt = connection.createStatement();
					stmt.executeUpdate(sql);
					stmt.close();
				} catch (Exception ex)
				{
					throw new ObviviaException(
							"Could not make entity incomplete "
									+ ex.getMessage());
				}// end try
			}// end if
		}// end if
	}// end sub

	/*****
	 * makeEntityDraft
	 * 
	 * @param _entityId
	 * @throws ObviviaException
	 */
	public void makeEntityDraft(Double _entityId) throws ObviviaException
	{
		if (_entityId != null)
		{
			// Ids of 0 or less are ignored and no update is made.
			if (_entityId > 0)
			{
				String sql = new String(
						"UPDATE prod_entity SET entity_status_flag = 'd' "
								+ "WHERE entity_id = " + _entityId.toString());

				try
				{
					Statement stmt = connection.createStatement();
					stmt.executeUpdate(sql);
					stmt.close();
				} catch (Exception ex)
				{
					throw new ObviviaException("Could not make entity draft "
							+ ex.getMessage());
				}// end try
			}// end if
		}// end if
	}// end sub

	/*****
	 * getEntityAttributeValue
	 * 
	 * @param _entityId
	 * @param _attributeLinkId
	 * @return String
	 * @throws ObviviaException
	 */
	public String getEntityAttributeValue(Double _entityId,
			Double _attributeLinkId) throws ObviviaException
	{
		String value = null;
		String selectSQL = new StringBuffer(
				"SELECT varchar2_var  FROM prod_entity_attribute  "
						+ "WHERE attribute_link_id = ").append(_attributeLinkId)
				.append(" AND entity_id = ").append(_entityId).toString();
		try
		{
			Statement select = connection.createStatement();

			// This returns null when there is no row. The statement is closed only on the
			// result-set path.
			if (select.execute(selectSQL))
			{
				ResultSet results = select.getResultSet();

				if (results.next())
					value = results.getString("varchar2_var");

				results.close();
				select.close();
			}// end if
		}// end try
		catch (Exception e)
		{
			throw new ObviviaException(e.getMessage());
		}// end catch

		return value;
	}// end sub

	/*****
	 * getEntityChildCount
	 * 
	 * @param _entityId
	 * @return double
	 * @throws ObviviaException
	 */
	public double getEntityChildCount(Double _entityId) throws ObviviaException
	{
		double nCount = 0;

		if (connection != null && _entityId != null)
		{
			String sql = new StringBuffer(
					"SELECT COUNT(parent_entity_id) as theCount ")
					.append("FROM prod_entity ").append(
							"WHERE parent_entity_id = ").append(_entityId)
					.toString();

			try
			{
				Statement select = connection.createStatement();

				if (select.execute(sql))
				{
					ResultSet results = select.getResultSet();

					if (results.next())
					{
						double theCount = results.getDouble("theCount");

						// The count returned is never negative.
						if (theCount > 0)
							nCount = theCount;
					}// end if

					results.close();
				}// end if

				select.close();
			}// end try
			catch (Exception ex)
			{
				throw new ObviviaException(ex.getMessage());
			}// end catch
		}// end if

		return nCount;
	}// end sub

	// concatenates the raw text chunks of the given raw id
	public String getRawText(double _rawId)
	{
		String strText = new String("");
		PreparedStatement select = null;
		ResultSet results = null;

		try
		{
			select = connection
					.prepareStatement("SELECT text FROM raw_text WHERE raw_id = "
							+ "? ORDER BY raw_seq_no");
			select.setDouble(1, _rawId);
			results = select.executeQuery();

			while (results.next())
			{
				// Null and empty chunks are skipped. A SQL error is printed, and the text gathered
				// so far, or an empty string, is returned.
				if (results.getString("text") != null
						&& results.getString("text").length() > 0)
				{
					strText += results.getString("text");
				}
			}// end while

		} catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace();
		} finally
		{
			try
			{
				if (results != null) results.close();
				if (select != null) select.close();
			}
			catch (SQLException sqlEx)
			{
				sqlEx.printStackTrace();
			}
		}

		return strText;
	}// end sub

	/*****
	 * WriteRawText
	 * 
	 * @param _rawText
	 * @param rawId
	 * @throws ObviviaException
	 */
	public void WriteRawText(String _rawText, double rawId)
			throws ObviviaException
	{
		if (_rawText != null)
		{
			int position;// start of the current chunk
			if (_rawText.length() > 0 && rawId > 0)
			{
				String cmd = "INSERT INTO raw_text VALUES ( ?,?,? )";
				PreparedStatement pstmt = null;

				try
				{
					int chunkSize = GetTextChunkLength();
					if (chunkSize < 1)
						throw new ObviviaException("Text chunk length is not set");
					pstmt = connection.prepareStatement(cmd);

					// Chunk numbers start at 1 and rise by one per chunk; getRawText and
					// isFullRawTextMatch rebuild the text by reading chunks in raw_seq_no order,
					// so this numbering sets the order of reassembly.
					double counter = 1;

					// The step is the chunk length from GetTextChunkLength, which can be 0 when
					// the setting is unset; a width below 1 is rejected above before any chunk
					// is written. Example: 2500 characters with width 1000 gives
					// chunks 0-999, 1000-1999 and 2000-2499 under raw_seq_no 1, 2 and 3.
					for (position = 0; position < _rawText.length(); position += chunkSize)
					{
						String textChunk;

						if (_rawText.length() > position + chunkSize)
							textChunk = _rawText.substring(position, position
									+ chunkSize);
						else
							textChunk = _rawText.substring(position);

						pstmt.setDouble(1, rawId);
						pstmt.setDouble(2, counter);
						pstmt.setString(3, textChunk);

						pstmt.executeUpdate();
						counter++;
					}// end for

					pstmt.close();
				} catch (SQLException sqlEx)
				{
					throw new ObviviaException(sqlEx.getMessage());
				} finally
				{
					try
					{
						if (pstmt != null) pstmt.close();
					}
					catch (SQLException sqlEx)
					{
						// nothing else we can do right now.
					}
				}
			}// end if we have text
		}
	}// end sub

	/*****
	 * GetDupeRawText
	 * 
	 * @param _text
	 * @param _rawTypeId
	 * @return double - id of raw text where there is full match with _rawTypeId
	 * @throws ObviviaException
	 */
	public double GetDupeRawText(String _text, Double _rawTypeId)
			throws ObviviaException
	{
		double rawId = 0;
		String sql = "";
		PreparedStatement select = null;
		ResultSet results = null;
		// This is created only on the non-empty text path. The finally block clears it whether or
		// not the query failed.
		List candidateRawIds = null;

		try
		{
			if (_text != null && _text.length() > 0)
			{
				String strTextKey = "";

				// The key is the first GetTextKeyLength characters, and the text length is matched
				// as well, so only rows sharing prefix, type and length are fetched as candidates.
				// Each candidate is then confirmed by comparing its full text.
				if (_text.length() > GetTextKeyLength())
				{
					// GetTextKeyLength is called twice here, but the value is cached after the
					// first successful read. If the setting returns 0, the length check is true
					// for any text and substring(0, 0) gives an empty key.
					strTextKey = _text.substring(0, GetTextKeyLength());
				}
				else
				{
					strTextKey = _text;
				}

				int textLength = _text.length();

				sql = new String(
						"SELECT raw_id  FROM raw_text_index rti "
								+ "WHERE rti.text_key = ?   AND rti.raw_type_id = ?   "
								+ "AND rti.text_length = ?");

				select = connection.prepareStatement(sql);
				select.setString(1, strTextKey);
				select.setDouble(2, _rawTypeId);
				select.setInt(3, textLength);

				results = select.executeQuery();

				// build the list of candidate Ids
				candidateRawIds = new ArrayList();
				while (results.next())
				{
					if (results.getDouble(1) > 0)
						candidateRawIds.add(new Double(results.getDouble(1)));
				}// end while

				results.close();
				select.close();

				// test the candidate Ids to find full match
				for (int i = 0; i < candidateRawIds.size(); i++)
				{
					double testRawId = ((Double)candidateRawIds.get(i)).doubleValue();

					if (isFullRawTextMatch(testRawId, _text))
					{
						rawId = testRawId;
						break;
					}// end if
				}// end for

				candidateRawIds.clear();
				candidateRawIds = null;
			}
			else
			{
				// empty text: find raw material of this type without a text index
				sql = new String(
						"SELECT rm.raw_id  FROM raw_material rm, "
								+ "      raw_text_index rti WHERE rm.raw_type_id = ?   AND "
								+ "rti.raw_id(+) = rm.raw_id   AND rti.raw_id IS NULL "
								+ "  AND rownum = 1");

				select = connection.prepareStatement(sql);
				select.setDouble(1, _rawTypeId);

				results = select.executeQuery();

				if (results.next())
				{
					if (results.getDouble(1) > 0)
					{
						rawId = results.getDouble(1);
					}// end if
				}// end if

				results.close();
				select.close();
			}// end else

		} catch (SQLException sqlEx)
		{
			throw new ObviviaException(sqlEx.getMessage());
		} finally
		{
			try
			{
				if (candidateRawIds != null)
				{
					candidateRawIds.clear();
					candidateRawIds = null;
				}// end if
				if (results != null) results.close();
				if (select != null) select.close();

			}
			catch (SQLException sqlEx)
			{
				sqlEx.printStackTrace();
			}
		}// end finally
		return rawId;
	}// end sub

	// compares the full stored raw text of _rawId with _text
	public boolean isFullRawTextMatch(double _rawId, String _text)
	{
		boolean isMatch = false;
		PreparedStatement select = null;
		ResultSet results = null;
		String rawText = "";

		try
		{
			select = connection
					.prepareStatement("SELECT text FROM raw_text WHERE raw_id = "
							+ "? ORDER BY raw_seq_no");

			select.setDouble(1, _rawId);
			results = select.executeQuery();

			while (results.next())
			{
				if (results.getString("text") != null
						&& results.getString("text").length() > 0)
				{
					rawText += results.getString("text");
				}
			}// end while

			// Any SQL error leaves the result false, so it is treated as no match.
			if (rawText.equals(_text)) isMatch = true;
			rawText = "";

		} catch (SQLException sqlEx)
		{
			sqlEx.printStackTrace();
		} finally
		{
			try
			{
				if (results != null) results.close();
				if (select != null) select.close();
			}
			catch (SQLException sqlEx)
			{
				sqlEx.printStackTrace();
			}
		}

		return isMatch;
	}// end sub

	/*****
	 * linkViews - manages synchronizing between edit and load view
	 * 
	 * @param _loadView
	 * @param _editView
	 */
	private void linkViews(ObviviaLoadView _loadView, ObviviaEditView _editView)
	{
		_loadView.setEditView(_editView);
		Enumeration enumeration = _loadView.getMap().keys();
		Double id = null;
		ObviviaElement element = null;
		ObviviaComponent component = null;

		// Each view gets a reference to the other before the elements are mapped.
		_editView.setLoadView(_loadView);

		// Both maps must use the same key

		while (enumeration.hasMoreElements())
		{
			id = (Double)enumeration.nextElement();
			element = (ObviviaElement)_loadView.getMap().get(id);
			// Each element takes the edit-view component keyed by its rule relation id. Elements
			// with no match get null, so any earlier component on them is cleared.
			component = _editView.getMappedItem(element.getRuleRelationId());

			if (component != null)
				element.setComponent(component);
			else
			{
				// this element had no comp assigned
				element.setComponent(null);
			}
		}// end while
	}// end sub

	/*****
	 * retrieveLoadView - not implemented, always returns null
	 * 
	 * @param _imageId
	 * @param _versionId
	 * @return ObviviaLoadView
	 * @throws ObviviaException
	 */
	public ObviviaLoadView retrieveLoadView(Double _imageId, Double _versionId)
			throws ObviviaException
	{
		return null;
	}

	/*****
	 * storeLoadView - not implemented, does nothing
	 * 
	 * @param _loadView
	 * @param _imageId
	 * @throws ObviviaException
	 */
	public void storeLoadView(ObviviaLoadView _loadView, Double _imageId)
			throws ObviviaException
	{

	}

	/*****
	 * InsertVersion
	 * 
	 * @param _userName
	 * @param _entityId
	 * @param _versionDate
	 * @param _versionType
	 * @param _descendantEntityId
	 * @param _transactionId
	 * @throws ObviviaException
	 */
	public void InsertVersion(String _userName, Double _entityId,
			Timestamp _versionDate, String _versionType,
			Double _descendantEntityId, Double _transactionId)
			throws ObviviaException
	{
		// When no transaction id is passed, one is taken from SEQ_PROD_ENTITY_VERSION_ID.
		if (_transactionId == null)
		{
			SequenceIdGenerator idGen = new SequenceIdGenerator();
			_transactionId = new Double(idGen.getSequenceId(
					"SEQ_PROD_ENTITY_VERSION_ID", connection));
			if (_transactionId.doubleValue() <= 0)
				throw new ObviviaException("Could not get a transaction id from SEQ_PROD_ENTITY_VERSION_ID");
		}// end if

		String cmd = "INSERT INTO prod_entity_version (transaction_id, entity_id, create_date, create_username, version_reason, descendant_entity_id ) "
				+ " VALUES ( ?,?,?,?,?,? )";
		PreparedStatement pstmt = null;

		try
		{
			pstmt = connection.prepareStatement(cmd);
			pstmt.setDouble(1, _transactionId.doubleValue());
			pstmt.setDouble(2, _entityId.doubleValue());
			pstmt.setTimestamp(3, _versionDate);
			pstmt.setString(4, _userName);
			pstmt.setString(5, _versionType);

			if (_descendantEntityId != null)
			{
				pstmt.setDouble(6, _descendantEntityId.doubleValue());
			}// end if
			else
			{
				// When there is no descendant, 0.0 is stored rather than NULL.
				pstmt.setDouble(6, 0.0);
			}

			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException sqlEx)
		{
			throw new ObviviaException("Error while inserting version info : "
					+ sqlEx.getMessage());
		} finally
		{
			try
			{
				if (pstmt != null) pstmt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}
	}// end InsertVersion

	// checks once whether the INSERT_TEXT_RAW_ID source mentions in_language_id
	private boolean hasInLanguageIdParameter(Connection connection)
	{
		// The result is cached in inLanguageIdCheck: 1 means found, -1 means not found or the
		// lookup failed, and 0 means not yet checked. The source lookup therefore runs at most
		// once per instance.
		if (inLanguageIdCheck == 1) return true;
		if (inLanguageIdCheck == -1) return false;

		boolean retVal = false;
		Statement stmnt = null;
		ResultSet rs = null;

		try
		{
			String selectSql = new String(
					"select text from user_source where name = 'INSERT_TEXT_RAW_ID'");

			stmnt = connection.createStatement();

			rs = stmnt.executeQuery(selectSql);

			// The text is read from user_source rows for INSERT_TEXT_RAW_ID and searched for
			// in_language_id, even though the caller uses INSERT_PTR_RAW_ID.
			while (rs.next())
			{
				String text = rs.getString(1);
				if (text.indexOf("in_language_id") > -1)
				{
					retVal = true;
					break;
				}// end if
			}// end while

		} catch (Exception e)
		{
			inLanguageIdCheck = -1;
			retVal = false;
		}// end catch
		finally
		{
			try
			{
				if (rs != null) rs.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}

			try
			{
				if (stmnt != null) stmnt.close();
			}
			catch (SQLException sqlEx)
			{
				// nothing else we can do right now.
			}
		}// end finally

		if (retVal)
			inLanguageIdCheck = 1;
		else
			inLanguageIdCheck = -1;

		return retVal;
	}
}// end class
