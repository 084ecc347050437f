/*
 * Models one raw material record and stores it through JDBC, reusing a matching row when one
 * exists. Text goes through getNewRawTextId, which calls the INSERT_TEXT_RAW_ID procedure for
 * short text and, for long text, asks PersistProcessor for a duplicate, inserting a raw_material
 * row and writing the text only when none is found. Multimedia goes through getNewRawMMId:
 * findExistingRawId scans mm rows by description and raw type, comparing path, extension, stored
 * text and blob bytes. On no match it writes the raw_material row, its text, the mm row and, when
 * there are bytes, the mm_blob row, in that order. Results land in rawId and dupFlag, and the
 * procedure-shape check is cached per instance in insertTextRawIdState.
 */
package com.obvivia.design;

import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.processor.PersistProcessor;
import com.obvivia.utilities.DataUtilities;

import java.io.ByteArrayInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;

/**
 * Callers fill the fields through the setters before calling one of the methods that take a
 * Connection, and read the outcome back through getRawId and getDupFlag.
 */
public class ObviviaRawMaterial {

	// raw_material table fields
	protected int rawClass = 0;
	/**
	 * Starts empty rather than null because getNewRawTextId calls getBytes on it, and
	 * rawTextMatches treats empty and null alike when no stored text exists.
	 */
	protected String rawText = new String("");
	/**
	 * Zero means no id; the insert and lookup paths treat only values above 0 as a real raw id.
	 */
	protected double rawId = 0;
	/**
	 * Set to "y" when an existing row is reused, to "n" after a fresh multimedia insert, or to the
	 * procedure's fourth out value on the short text path.
	 */
	protected String dupFlag = new String("");
	
	// MM
	private Double rawTypeId = new Double(0);

	/**
	 * Used as the mm_description lookup key; when empty, getMmDescription falls back to the raw
	 * id's text.
	 */
	private String mmDescription = new String("");
	/**
	 * Null or empty means no blob, which switches the mm status flag to m, leaves the stored
	 * extension null and changes which existing rows count as a match.
	 */
	private byte[] mmBytes = null;
	/**
	 * Compared only by findMM; findExistingRawId compares mmExternalFileName with mm_pathname
	 * instead.
	 */
	private String mmPathname = new String("");
	private String userName =  new String("");
	/**
	 * Empty means not yet set, in which case getMmExtension derives it on demand.
	 */
	private String mmExtension = new String("");
	
	/**
	 * Written to mm_pathname only when there are no bytes, and matched against mm_pathname
	 * ignoring case when looking for an existing row.
	 */
	private String mmExternalFileName = new String("");
	
	/**
	 * Key into the attachment hashtable that maps an attachment to the raw id created for it by
	 * the three-argument getNewRawMMId.
	 */
	private Double attachmentId;
	private Double imageId;
        
        private Timestamp createDate = null;
        
        // Stored Procedure state for inserting Raw Material and Raw Text
        // 0 = The procedure hasn't been checked and state unknown
        // 1 = The insert stored procedure for raw material and text have the IN_LANGUAGE_ID parameter
        // -1 = The parameter is not there
        private int insertTextRawIdState     = 0;

        public ObviviaRawMaterial(Timestamp sectionCreateDate)
	{
                // Takes the section's timestamp so the record carries the section's creation time.
                setCreateDate(sectionCreateDate);
	}

	public ObviviaRawMaterial()
	{
                // Stamps the record with the current time to the millisecond.
                setCreateDate(new Timestamp((new Date()).getTime()));
	}
        
	/**
	 * @param newCreateDate
	 */
	public void setCreateDate(Timestamp newCreateDate)
	{
		this.createDate = newCreateDate;
	}
	
	/**
	 * @return Timestamp
	 */
	public Timestamp getCreateDate()
	{
		return this.createDate;
	}

	/**
	 * @return String
	 */
	public String getDupFlag()
	{
		return dupFlag;
	}

	/**
	 * Sets the dupFlag.
	 * @param newDupFlag The dupFlag to set
	 */
	public void setDupFlag(String newDupFlag)
	{
		dupFlag = newDupFlag;
	}

	/**
	 * @return double
	 */
	public double getRawId()
	{
		return rawId;
	}

	/**
	 * Sets the rawId.
	 * @param newRawId The rawId to set
	 */
	public void setRawId(double newRawId)
	{
		rawId = newRawId;
	}

	/**
	 * @return String
	 */
	public String getRawText()
	{
		return rawText;
	}

	/**
	 * Sets the rawText.
	 * 
	 * @param newRawText The rawText to set
	 * @param cleanupCRLF whether or not the carriage returns in the text
	 * need to be cleaned up
	 */
	public void setRawText(String newRawText, boolean cleanupCRLF)
	{
		if (cleanupCRLF)
		{
			// Carriage return cleanup is delegated to DataUtilities; the cleaned text is what
			// later comparisons and inserts see.
			rawText = DataUtilities.cleanUpCarraigeReturns(newRawText);
		} else
		{
			rawText = newRawText;
		}
	}

	/**
	 * @return int
	 */
	public int getRawClass()
	{
		return rawClass;
	}

	/**
	 * Sets the rawClass.
	 * @param newRawClass The rawClass to set
	 */
	public void setRawClass(int newRawClass)
	{
		rawClass = newRawClass;
	}

	// compares the stored raw text of the given raw id with this text, ignoring case
	private boolean rawTextMatches(Connection dbConnection,double testRawId) throws ObviviaException
	{
		PersistProcessor persist = new PersistProcessor(dbConnection);
		String strText = persist.getRawText(testRawId);
		// A missing stored text matches only a null or empty rawText. A present stored text never
		// matches a null rawText; otherwise an ignore-case compare decides, so "Abc" matches
		// "aBC".
		if (strText == null)
		{
			if (rawText ==null || rawText.length()==0)
			{
				return true;
			}
		}
		else
		{
			if (rawText == null)
			{
				return false;
			}
			if (strText.compareToIgnoreCase(rawText) == 0)
			{
				return true;
			}
		}			
		return false;
	}
        
        /**
         * @return boolean
         */
        private boolean hasLanguageIdInsertProcedure(Connection dbConnection){
            // Answers from the cached state after the first call, so the catalog query runs at
            // most once per instance.
            if (this.insertTextRawIdState == 1)
                return true;
            else if (this.insertTextRawIdState == -1)
                return false;

            boolean retVal = false;
            Statement stmnt = null;
            ResultSet rs = null;
            String selectSql = null;

            try{
                // Each row of user_source is one source line of the procedure, so the loop below
                // scans every line for the parameter name; no rows means the procedure is absent
                // and the answer is false.
                selectSql = new String("select text from user_source where name = 'INSERT_TEXT_RAW_ID'");
                stmnt = dbConnection.createStatement();
                rs = stmnt.executeQuery(selectSql);

                while(rs.next()) {
                    String text = rs.getString(1);
                    // The match is case sensitive, so only the lowercase spelling in_language_id
                    // counts.
                    if (text.indexOf("in_language_id")>-1){
                        retVal = true;
                        break;
                    }
                }
            }catch (Exception ex){
                // on any problem assume the procedure doesn't have the language parameter
                retVal = false;
                this.insertTextRawIdState = -1;
            }finally{
                try{
                    if(rs != null)
                        rs.close();
                }catch(SQLException ex){ }

                try{
                    if(stmnt != null)
                        stmnt.close();
                }catch(SQLException ex){ }
            }
            // Caching a false result here, as well as after an exception, means a failed check is
            // never retried for this instance.
            if (retVal)
                this.insertTextRawIdState = 1;
            else
                this.insertTextRawIdState = -1;

            return retVal;
        }

	public boolean getNewRawTextId(Connection dbConnection) throws ObviviaException
	{
		try
		{
			// text under 32000 bytes goes through INSERT_TEXT_RAW_ID,
			// longer text is written to the raw_text table
			if (rawText.getBytes().length < 32000)
			{
                                CallableStatement pStmt = null;
                                
                                // Placeholder indexes count only question marks, so in both forms
                                // the out values sit at indexes 3 and 4 while the literal 1 fills
                                // the language argument.
                                if (this.hasLanguageIdInsertProcedure(dbConnection))
                                    pStmt = dbConnection.prepareCall("{call INSERT_TEXT_RAW_ID( ?, ? , 1, ?, ?)}");
                                else
                                    pStmt = dbConnection.prepareCall("{call INSERT_TEXT_RAW_ID( ?, ? , ?, ?)}");
                                
				pStmt.setDouble(1, rawTypeId.doubleValue());
				pStmt.setString(2, rawText);
				pStmt.registerOutParameter(3, Types.NUMERIC);
				pStmt.registerOutParameter(4, Types.VARCHAR);
				pStmt.execute();
				// Out value 3 is the raw id, new or existing, and out value 4 the duplicate flag;
				// a null flag makes the String copy throw, which the catch below rewraps.
				rawId = pStmt.getDouble(3);
				dupFlag = new String(pStmt.getString(4));
				pStmt.close();
			} else
			{
				PersistProcessor persist = new PersistProcessor(dbConnection);			
				// A positive result is the id of identical text already stored for this raw type.
				rawId = persist.GetDupeRawText(rawText, this.rawTypeId);
				if (rawId > 0)
				{
					// existing raw text was found
					dupFlag = new String("y");
				} else 
				{
					// insertRawMaterial stores the new id in rawId itself, which is why rawId is
					// tested next; dupFlag is left as it was on this path.
					insertRawMaterial(dbConnection);
					if (rawId > 0)
					{						
						persist.WriteRawText(rawText, rawId);
					}
				}
			}
		}catch (Exception ex)
		{
			// Every failure, including an ObviviaException from insertRawMaterial, is rewrapped
			// with this prefix.
			throw new ObviviaException("Could not get raw text id: " + ex.getMessage());
		}
		return (rawId > 0);	
	}
	

	public boolean getNewRawMMIdDirectBlobWrite(Connection dbConnection) throws ObviviaException
	{
		
		// Runs the same steps as the two-argument getNewRawMMId.
		double mmTempId;

		mmTempId = findExistingRawId(dbConnection);
		// Any nonzero id from the lookup is reused and flagged as a duplicate without writing
		// anything.
		if (mmTempId != 0)
		{
			this.setRawId(mmTempId);
			this.setDupFlag("y");
			return true;
		} else
		{
			// Order matters: the raw_material row supplies the id that the text, mm row and
			// mm_blob row all key on. If a later step fails, the method returns false with rawId
			// set and the rows already written left in place.
			double newRawId = this.insertRawMaterial(dbConnection);
			if (newRawId > 0)
			{
				this.setRawId(newRawId);
		
				PersistProcessor persist = new PersistProcessor(dbConnection);			
				persist.WriteRawText(this.rawText, this.rawId);					
							
				if (this.insertMmRow(dbConnection))
				{
					if (this.insertMmBlob(dbConnection))
					{
						this.setDupFlag("n");
						return true;
					}
				}
			}
		}
		return false;
	}		

	public boolean getNewRawMMId(Connection dbConnection) throws ObviviaException
	{
		
		double mmTempId;

		mmTempId = findExistingRawId(dbConnection);
		if (mmTempId != 0)
		{
			this.setRawId(mmTempId);
			this.setDupFlag("y");
			return true;
		} else
		{
			double newRawId = this.insertRawMaterial(dbConnection);
			if (newRawId > 0)
			{
				this.setRawId(newRawId);
		
				PersistProcessor persist = new PersistProcessor(dbConnection);			
				persist.WriteRawText(this.rawText, this.rawId);					
							
				// insertMmRow reports an SQL failure as false, so the blob insert is skipped and
				// the method returns false without throwing.
				if (this.insertMmRow(dbConnection))
				{
					// With no bytes, insertMmBlob succeeds without writing, so a file-only record
					// still ends with dupFlag n.
					if (this.insertMmBlob(dbConnection))
					{
						this.setDupFlag("n");
						return true;
					}
				}
			}
		}
		return false;
	}	

	public boolean getNewRawMMId(Connection dbConnection, Element attachmentNode, Hashtable attachmentHash) throws ObviviaException
	{
		
		// Matching here also accepts the attachment's old raw id and ids already created for the
		// same attachment in attachmentHash.
		double mmTempId;

		mmTempId = findExistingRawId(dbConnection, attachmentNode, attachmentHash);
		if (mmTempId != 0)
		{
			this.setRawId(mmTempId);
			this.setDupFlag("y");
			return true;
		} else
		{
			double newRawId = this.insertRawMaterial(dbConnection);
			if (newRawId > 0)
			{
				this.setRawId(newRawId);
				// Records the new id under the attachment id, so a later lookup for the same
				// attachment accepts this row without comparing blobs; Hashtable rejects a null
				// key, so attachmentId must be set.
				attachmentHash.put(this.getAttachmentId(), new Double(newRawId));
		
				PersistProcessor persist = new PersistProcessor(dbConnection);			
				persist.WriteRawText(this.rawText, this.rawId);					
							
				if (this.insertMmRow(dbConnection))
				{
					if (this.insertMmBlob(dbConnection))
					{
						this.setDupFlag("n");
						return true;
					}
				}
			}
		}
		return false;
	}	
	
	/**
	 * Unlike blobExists, this method throws ObviviaException when the query fails instead of
	 * returning false.
	 */
	public boolean doesMMBlobRecordExist(Connection dbConnection, Double rawId)  throws ObviviaException
	{
		// The parameter shadows the rawId field; its Double text goes into the SQL, so 42 gives
		// raw_id = 42.0.
		boolean bExists = false;
		int nCount = 0;
		
		String selectSql = new String("SELECT count(raw_id) FROM mm_blob WHERE raw_id = " + rawId) ;
		try
		{
			Statement select = dbConnection.createStatement();
			// execute returns true when a result set comes back, which a count query does.
			if (select.execute(selectSql))
			{
				ResultSet results = select.getResultSet();
				if (results.next())
				{
					nCount = results.getInt(1);
				}
				results.close();	
				select.close();
			}		
		}catch(Exception e)
		{
			throw new ObviviaException(e.getMessage());
		}
		
		// Any count above zero, including duplicate rows, means the record exists.
		if (nCount > 0)
		{
			bExists = true;
		}
		
		return bExists;
	}

	private boolean insertMmBlob(Connection dbConnection) throws ObviviaException
	{
		PreparedStatement pstmt;
		boolean retVal = false;
		int count;
		try
		{
			// No bytes counts as success, so the multimedia create sequence can finish for
			// file-only records.
			if (mmBytes == null || mmBytes.length == 0)
				return true;
			// Without a positive rawId nothing is written and the result is false.
			if (rawId > 0 && mmBytes != null && mmBytes.length > 0)
			{
				// make the binary stream 
				pstmt = dbConnection.prepareStatement("INSERT INTO mm_blob (raw_id, mm_blob) VALUES (?,?)");
				pstmt.setDouble(1, rawId);
				// The bytes are streamed with their exact length as the blob value.
				pstmt.setBinaryStream(2, new ByteArrayInputStream(mmBytes), mmBytes.length);
				count = pstmt.executeUpdate();
				if (count > 0)
				{
					retVal = true;
				}
				pstmt.close();
			}
		} catch (Exception Ex)
		{
			Ex.printStackTrace();
			// The stack trace is printed and the failure rethrown with this prefix.
			throw new ObviviaException("Could not write new raw_id to MM_BLOB table. " + Ex.getMessage());
		}
		return retVal;
	}


        private double insertRawMaterial(Connection dbConnection) throws ObviviaException
        {

            CallableStatement pStmt = null;
            // call the stored procedure that creates the raw material row
            try
            {
                // As with the text procedure, the literal 1 fills the language argument, so the
                // out value stays at placeholder index 3 in both forms.
                if (this.hasLanguageIdInsertProcedure(dbConnection))
                    pStmt = dbConnection.prepareCall("{call INSERT_RAW_MATERIAL( ?, ?, 1, ?)}");
                else
                    pStmt = dbConnection.prepareCall("{call INSERT_RAW_MATERIAL( ?, ? , ?)}");
                pStmt.setDouble(1, rawTypeId.doubleValue());
                pStmt.setString(2, new String("y"));
                pStmt.registerOutParameter(3, Types.NUMERIC);
                pStmt.execute();
                // The id lands in the rawId field directly, so callers may read either the field
                // or the return value.
                rawId = pStmt.getDouble(3);
                pStmt.close();
            }catch (SQLException sqlEx){
                throw new ObviviaException("Could not write raw material while calling INSERT_RAW_MATERIAL - " + sqlEx.getMessage());
            }
            // needs to be a positive number
            if (rawId < 1)
            {
                    // Example: -1 or 0.5 from the procedure both end as 0, the value callers treat
                    // as no row.
                    rawId = 0;
            }
            return rawId;
	}		

	
    private void ensureHelperExtension(Connection dbConnection, String mmExtension) throws ObviviaException {
        // A null or empty extension needs no helper row and is skipped.
        if ((mmExtension != null) && (mmExtension.length() > 0)) {
            String sqlSelect = "SELECT count( * ) "
                    + "FROM helper "
                    + "WHERE upper(file_extension) = ?";

            try {
                PreparedStatement stmtSelect = dbConnection.prepareStatement(sqlSelect);
                // Both sides are upper-cased, so pdf and PDF find the same helper row.
                stmtSelect.setString(1, mmExtension.toUpperCase());
                double dCount = 0;
                if ((stmtSelect != null) && stmtSelect.execute()) {
                    ResultSet results = stmtSelect.getResultSet();
                    if (results.next()) {
                        dCount = results.getDouble(1);
                    }
                    results.close();
                    stmtSelect.close();
                }
                // A missing extension is inserted upper-cased, matching the upper-case value
                // insertMmRow writes to mm.file_extension.
                if (dCount == 0) {
                    int rowcount = 0;
                    String sqlInsert = "INSERT INTO helper ( file_extension ) VALUES (?)";
                    PreparedStatement stmtInsert = dbConnection.prepareStatement(sqlInsert);
                    stmtInsert.setString(1, mmExtension.toUpperCase());
                    rowcount = stmtInsert.executeUpdate();
                    stmtInsert.close();
                    if (rowcount == 0) {
                        throw new ObviviaException("Could not insert a row in the HELPER table for extension = " + mmExtension);
                    }
                }
            } catch (Exception ex) {
                // This catch also receives the no-row exception thrown above, so every failure
                // surfaces with this prefix.
                throw new ObviviaException("Error while checking the HELPER table - " + ex.getMessage());
            }
        }
    }

    private boolean insertMmRow(Connection dbConnection) throws ObviviaException {
        PreparedStatement pstmt;
        double retVal = 0;
        int rowcount;

        // Runs before the mm insert so the helper table already lists the extension the new row
        // names; getMmExtension may derive and store the extension here.
        ensureHelperExtension(dbConnection, this.getMmExtension());

        String cmd = "INSERT INTO mm (raw_id, mm_description, mm_pathname, file_extension, mm_status_flag)  VALUES ( ?,?,?,?,? )";

        try {
            pstmt = dbConnection.prepareStatement(cmd);
            pstmt.setDouble(1, this.getRawId());
            pstmt.setString(2, this.getMmDescription());

            // blob here overrides any external filename
            if (this.getMmBytes() != null) {
                // With bytes, the path stays null, the extension is stored upper-cased and the
                // status flag is a, the combination findExistingRawId requires of blob rows.
                pstmt.setNull(3, Types.VARCHAR);
                pstmt.setString(4, this.getMmExtension().toUpperCase());
                pstmt.setString(5, "a");
            } else {
                if (mmExternalFileName != null) {
                    if (mmExternalFileName.length() > 0) {
                        pstmt.setString(3, this.getMmExternalFileName());
                    } else {
                        // An empty file name is stored as null; the lookups treat null and empty
                        // paths alike.
                        pstmt.setNull(3, Types.VARCHAR);
                    }
                } else {
                    pstmt.setNull(3, Types.VARCHAR);
                }
                // Without bytes, no extension is stored and the flag is m; the lookup reads the
                // null extension as empty, which equals getMmExtension's empty result when there
                // are no bytes.
                pstmt.setNull(4, Types.VARCHAR);
                pstmt.setString(5, "m");
            }
            rowcount = pstmt.executeUpdate();
            // Only exactly one inserted row counts as success.
            if (rowcount == 1) {
                retVal = rowcount;
            }
            pstmt.close();
        } catch (SQLException sqlEx) {
            // SQL failures are printed and reported as false rather than thrown, so callers see
            // only a failed step.
            sqlEx.printStackTrace();
        }

        return (retVal != 0); // positive
    }

	public Double findMM(Connection dbConnection, Double relRuleId, Double prodId)
	{

		PreparedStatement stmt;

		// The rule relation and product ids are spliced in as numbers, narrowing the search to mm
		// rows linked to that product through prod_entity.
		String sqlSelect = new String(	"SELECT 	mm.raw_id, 	mm.mm_pathname "+
										"FROM	mm, raw_material rm, prod_entity pe " +
										"WHERE mm_description = ?"+
										" AND mm.raw_id = rm.raw_id "+ 
										" AND	rm.raw_type_id = " + this.getRawTypeId().doubleValue() +
										" AND pe.raw_id = mm.raw_id "+
										" AND pe.rule_relation_id = " + relRuleId.doubleValue() +
										" AND pe.prod_id = " + prodId.doubleValue() );
		try
		{	
			stmt = dbConnection.prepareStatement(sqlSelect);
			if (stmt != null)
			{
				stmt.setString(1, this.getMmDescription());
				double testRawId = 0;
				boolean pathsMatch = false;
				String pathname = null;;
				if (stmt.execute())
				{
					ResultSet results = stmt.getResultSet();
					// a row matches when the pathnames match, the raw text matches and
					// the blob matches if we have bytes, or no blob exists if we don't
					while (results.next())
					{
						pathsMatch = false;
						pathname = results.getString("mm_pathname");
						// Paths match when both are non-empty and equal ignoring case, or when
						// both are null or empty. A null mmPathname against a non-empty stored
						// path throws, and the catch below turns that into a null result.
						if (pathname != null)
						{
							if (pathname.length()>0)
							{
								if (this.mmPathname.compareToIgnoreCase(pathname)==0)
								{
									pathsMatch = true;
								}
							} 
						}
						if ((pathname == null) || (pathname.length()==0))
						{
							// path is empty
							if ((this.mmPathname == null) || (this.mmPathname.length()==0))
							{
								// our path is empty
								pathsMatch = true;
							} 
						}				
						if (pathsMatch)
						{
							testRawId = results.getDouble("raw_id");
							if (this.rawTextMatches(dbConnection, testRawId))
							{								
								// Without bytes, a row is accepted only if it has no stored blob;
								// with bytes, the stored blob must exist and equal them byte for
								// byte.
								if (this.getMmBytes() == null || this.mmBytes.length==0)
								{
									// if the blob is not there we accept this as a
									// match
									if (!this.blobExists(dbConnection, testRawId))
									{
										results.close();
										stmt.close();		
										// The first accepted row wins; the statement is closed
										// before returning.
										return new Double(testRawId);
									}
								} else
								{
									if (this.blobExists(dbConnection,testRawId))
									{
										if (this.blobMatches(dbConnection,testRawId))
										{							
											results.close();
											stmt.close();
											return new Double(testRawId);
										}
									}
								}
							}
						}
					}
					results.close();
					stmt.close();		
				}
			}
		}catch (Exception ex)
		{
			// Errors are printed and reported as null, the same result as no match.
			ex.printStackTrace();
		}
		return null;
	}

	private double findExistingRawId(Connection dbConnection) throws ObviviaException
	{
		PreparedStatement stmt;
		Double newRawId;
        // Collects every accepted row, but only the first in result order is returned.
        Vector victor = new Vector();

		String sqlSelect = new String(	"SELECT 	mm.raw_id, 	mm.mm_pathname, mm.file_extension, mm.mm_status_flag "+
										"FROM	mm, raw_material rm " +
										"WHERE mm_description = ?"+
										" AND mm.raw_id = rm.raw_id "+ 
										" AND	rm.raw_type_id = " + this.getRawTypeId().doubleValue() );
		try
		{	
			stmt = dbConnection.prepareStatement(sqlSelect);
			if (stmt != null)
			{
				stmt.setString(1, this.getMmDescription());
				double testRawId = 0;
				boolean pathsMatch = false;
				String pathname = null;;
				if (stmt.execute())
				{
					ResultSet results = stmt.getResultSet();
					// collect rows whose pathname, extension and raw text match and whose
					// blob matches our bytes, or that have no blob when we have no bytes
					while (results.next())
					{
						pathsMatch = false;
						pathname = results.getString("mm_pathname");
						// Unlike findMM, this compares mmExternalFileName, the value insertMmRow
						// stores as mm_pathname.
						if (pathname != null && pathname.length()>0)
						{
							if (this.getMmExternalFileName() != null)
							{
								if ( this.getMmExternalFileName().compareToIgnoreCase(pathname) == 0)
								{
									pathsMatch = true;
								}
							} 
						} else
						{
							if (this.getMmExternalFileName() == null ||this.getMmExternalFileName().length()==0)
							{
								pathsMatch = true; // both are empty
							}							
						}
						if (pathsMatch)
						{
							String extension = results.getString("file_extension");
							if (extension == null)
								extension ="";
							// A null stored extension compares as empty; getMmExtension may derive
							// and store our extension during this compare.
							if (this.getMmExtension().compareToIgnoreCase(extension) == 0)
							{
								testRawId = results.getDouble("raw_id");
								if (this.rawTextMatches(dbConnection, testRawId))
								{
                                    // A null status flag would throw here and be rewrapped below
                                    // as an ObviviaException.
                                    String statusFlag = results.getString("mm_status_flag");
                                    if (this.getMmBytes() == null || this.mmBytes.length==0)
                                    {
                                        // without bytes to compare, only rows without a blob match
                                        if (statusFlag.equalsIgnoreCase("M"))
                                        {
                                            if (!this.blobExists(dbConnection, testRawId))
                                            {
                                                victor.add(new Double(testRawId));
                                            }
                                        }
                                    }	
                                    else
									{
										// With bytes, only rows flagged A that have a blob
										// identical to ours are accepted; the flag test ignores
										// case, so the a written by insertMmRow qualifies.
										if (this.blobExists(dbConnection,testRawId))
										{
											if (statusFlag.equalsIgnoreCase("A"))
											{
												if (this.blobMatches(dbConnection,testRawId))
												{							
													newRawId = new Double(testRawId);
													victor.add(newRawId);
												}
											}
										}
									}
								}
							}
						}
					}
					results.close();
					stmt.close();
                    // No ORDER BY is given, so which match comes first depends on the database's
                    // row order.
                    if (victor.size() > 0)
                    {
                        newRawId = (Double)victor.get(0);
                        return newRawId.doubleValue();
                    }
				}
			}
		}catch (Exception ex)
		{
			throw new ObviviaException("Problem while trying to get raw material blob " + ex.getMessage());
		}
		// 0 means no match, which is what getNewRawMMId tests for.
		return 0;
	}


	private double findExistingRawId(Connection dbConnection, Element attachmentNode, Hashtable attachmentHash) throws ObviviaException
	{
		PreparedStatement stmt;
		Double newRawId;
        Vector victor = new Vector();

		String sqlSelect = new String(	"SELECT 	mm.raw_id, 	mm.mm_pathname, mm.file_extension, mm.mm_status_flag "+
										"FROM	mm, raw_material rm " +
										"WHERE mm_description = ?"+
										" AND mm.raw_id = rm.raw_id "+ 
										" AND	rm.raw_type_id = " + this.getRawTypeId().doubleValue() +
                                        " ORDER BY  mm.mm_status_flag");
		try
		{	
			stmt = dbConnection.prepareStatement(sqlSelect);
			if (stmt != null)
			{
				stmt.setString(1, this.getMmDescription());
				double testRawId = 0;
				boolean pathsMatch = false;
				String pathname = null;;
				if (stmt.execute())
				{
					// get the old rawid from the attachmentNode
					Double originalRawId = null;
					// The old raw id comes from the "obvivia.oldrawid" attribute. A value that does
					// not parse as a number makes the Double constructor throw, and that is
					// reported below as a ObviviaException.
					String originalRawIdString = attachmentNode.getAttributeValue("obvivia.oldrawid");
					// A missing or empty attribute leaves originalRawId null, which disables the
					// old-id shortcut below.
					if ((originalRawIdString != null) && (originalRawIdString.length() > 0))
					{
						originalRawId = new Double(originalRawIdString);
					}
					
					ResultSet results = stmt.getResultSet();
					// take the first row whose pathname, extension and raw text match and
					// that is accepted by the attachment, original raw id or blob checks
					while (results.next())
					{
						pathsMatch = false;
						pathname = results.getString("mm_pathname");
						if (pathname != null && pathname.length()>0)
						{
							if (this.getMmExternalFileName() != null)
							{
								if ( this.getMmExternalFileName().compareToIgnoreCase(pathname) == 0)
								{
									pathsMatch = true;
								}
							} 
						} else
						{
							if (this.getMmExternalFileName() == null ||this.getMmExternalFileName().length()==0)
							{
								pathsMatch = true; // both are empty
							}							
						}
						if (pathsMatch)
						{
							String extension = results.getString("file_extension");
							if (extension == null)
								extension ="";

							// With neither an extension nor bytes, the extension is not compared,
							// so a file-only record matches rows with any stored extension.
							boolean bSkipExtensionCheck = false;

							if ((this.mmExtension == null || this.mmExtension.length() == 0)
									&&(this.mmBytes == null || this.mmBytes.length == 0))
								bSkipExtensionCheck = true;
							
							if ((this.getMmExtension().compareToIgnoreCase(extension) == 0) || bSkipExtensionCheck == true)
							{
								testRawId = results.getDouble("raw_id");
								if (this.rawTextMatches(dbConnection, testRawId))
								{
                                    String statusFlag = results.getString("mm_status_flag");

                                    if (this.getMmBytes() == null || this.mmBytes.length==0)
                                    {
                                            // Without bytes, the row whose id equals the
                                            // attachment's old raw id is accepted regardless of
                                            // its flag or blob; for example, an attribute of "42"
                                            // parses to 42.0 and accepts raw id 42.
                                            if (originalRawId != null && originalRawId.doubleValue() == testRawId)
                                            {
                                                victor.add(new Double(testRawId));
												
												// take the extension from the matching row
												if (bSkipExtensionCheck)
												{
													// When the check was skipped, the matched row's
													// extension, possibly empty, becomes ours.
													this.setMmExtension(extension);
												}
                                            }
                                            else
                                            {
                                                // without bytes to compare, only rows without a blob match
                                                if (statusFlag.equalsIgnoreCase("M"))
                                                {
                                                    if (!this.blobExists(dbConnection, testRawId))
                                                    {
                                                        victor.add(new Double(testRawId));
                                                    }
                                                }
                                            }
                                    }
                                    else
                                    {
                                        // A row already created for this attachment during the
                                        // run, as recorded in attachmentHash, is accepted without
                                        // reading its blob; a null attachmentId makes Hashtable
                                        // throw, which is rewrapped below.
                                        Double matchingRawId = (Double) attachmentHash.get(this.getAttachmentId());
                                        if (matchingRawId != null && matchingRawId.doubleValue() == testRawId) {
                                            victor.add(new Double(testRawId));
                                        } else {
                                            if (this.blobExists(dbConnection,testRawId))
                                            {
                                                if (statusFlag.equalsIgnoreCase("A"))
                                                {
                                                    if (this.blobMatches(dbConnection,testRawId))
                                                    {
                                                        newRawId = new Double(testRawId);
                                                        victor.add(newRawId);
                                                    }
                                                }
                                        	}
                                        }
                                    }
                                    // stop at the first accepted row
                                    if (victor.size() > 0)
                                        break;
								}
							}
						}
					}
					results.close();
					stmt.close();
                    
                    if (victor.size() > 0)
                    {
                        newRawId = (Double)victor.get(0);
                        return newRawId.doubleValue();
                    }
				}
			}
		}catch (Exception ex)
		{
			throw new ObviviaException("Problem while trying to get raw material blob " + ex.getMessage());
		}
		// 0 means no match, so the caller goes on to create new rows.
		return 0;
	}


	/**
	 * @return Double
	 */
	public Double getRawTypeId()
	{
		return rawTypeId;
	}

	/**
	 * Sets the rawTypeId.
	 * @param newRawTypeId The rawTypeId to set
	 */
	public void setRawTypeId(Double newRawTypeId)
	{
		rawTypeId = newRawTypeId;
	}

	/**
	 * @return String
	 */
	public String getMmDescription()
	{
		// This getter has a side effect. With no description and a raw id assigned it stores the
		// raw id's Double text, so rawId 42 becomes "42.0". insertMmRow calls it after setRawId, so
		// the new id becomes the description.
		if (mmDescription == null || mmDescription.length() < 1)
		{
			// without a description the raw id is used instead
			if (rawId <= 0)
			{
				return new String("" + new Double(rawId));
			}
			mmDescription = new String("" + new Double(rawId));
		}
		return mmDescription;
	}

	/**
	 * Sets the mmDescription.
	 * @param newMmDescription The mmDescription to set
	 */
	public void setMmDescription(String newMmDescription)
	{
		mmDescription = newMmDescription;
	}

	/**
	 * @return byte[]
	 */
	public byte[] getMmBytes()
	{
		return mmBytes;
	}

	/**
	 * Sets the mm_blob bytes.
	 * @param newMmBytes The mmBytes to set
	 */
	public void setMmBytes(byte[] newMmBytes)
	{
		mmBytes = newMmBytes;
	}

	/**
	 * @return String
	 */
	public String getMmPathname()
	{
		return mmPathname;
	}

	/**
	 * Sets the mmPathname.
	 * @param newMmPathname The mmPathname to set
	 */
	public void setMmPathname(String newMmPathname)
	{
		mmPathname = newMmPathname;
	}


	/**
	 * Static, so it needs only a connection; any count above zero means a blob row exists.
	 */
	public static boolean blobExists(Connection dbConnection, double existingRawId)
    {
        boolean retVal = false;

        String sqlBlobFind = new String("SELECT	count(raw_id) "+
                "FROM mm_blob WHERE raw_id = " + Double.toString(existingRawId));
        try
        {
            Statement stmtBlobFind = dbConnection.createStatement();
            if (stmtBlobFind != null)
            {
                if (stmtBlobFind.execute(sqlBlobFind))
                {
                    ResultSet resultsBlob = stmtBlobFind.getResultSet();
                    if (resultsBlob.next())
                    {
                        if (resultsBlob.getInt(1) > 0)
                        {
                            retVal = true;
                        }
                    }
                    resultsBlob.close();
                    stmtBlobFind.close();
                }
            }
        } catch (Exception ex)
        {
            // Errors are printed and reported as false, so a failed query reads the same as no
            // blob.
            ex.printStackTrace();
        }
        return retVal;
    }

    private byte[] getBlobBytes(Connection dbConnection, double rawId){
        // Returns null when the connection is null, when no mm_blob row exists or when the read
        // fails; the first row's blob is loaded whole into memory.
        byte[] bytes = null;
		
        if (dbConnection != null) {
            Statement stmnt = null;
            ResultSet rs = null;
            String selectSql = null;

            try{
                selectSql = new String("SELECT mm_blob FROM mm_blob WHERE raw_id = " + rawId);
                stmnt = dbConnection.createStatement();
                rs = stmnt.executeQuery(selectSql);
				
                if(rs.next()){
                    bytes = rs.getBytes("mm_blob");
                }

                rs.close();
                stmnt.close();

            }catch (Exception ex){
                // Errors are printed only; the finally block then closes whatever is still open,
                // and closing an already closed JDBC object has no effect.
                ex.printStackTrace();
            }finally{
                try{
                    if(rs != null)
                        rs.close();
                }catch(SQLException ex){ }

                try{
                    if(stmnt != null)
                        stmnt.close();
                }catch(SQLException ex){ }
            }
        }
        return bytes;
    }


	/**
	 * @return String
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Sets the userName.
	 * @param newUserName The userName to set
	 */
	public void setUserName(String newUserName)
	{
		userName = newUserName;
	}

	/**
	 * 
	 * @return String
	 */
	 public String getMmExtension()
	 {
	 	// when not set, the extension is taken from the text after the last
	 	// period of the description, defaulting to TXT for binary data
	 	if (mmExtension.length()<1)
	 	{
	 		try
	 		{
	 			if (mmBytes != null && mmBytes.length >= 1)
	 			{
	 				if (mmDescription != null)
	 				{
					if (mmDescription.length()>0)
					{
						int nWheresTheDot = -1;
						// Scans backward from the last character and stops at index 1, so the dot
						// found is the last one and a dot at index 0 is never seen; setting nI to
						// 0 ends the loop.
						for (int nI=mmDescription.length()-1;nI>0;nI--)
						{
							if (mmDescription.substring(nI,nI+1).equals("."))
							{
								nWheresTheDot = nI;
								nI=0;
							}
						}
						if (nWheresTheDot > -1)
						{
								// Example: "report.final.pdf" gives "pdf", kept in its original
								// case; "notes." gives an empty string and falls through to TXT.
								mmExtension = mmDescription.substring(nWheresTheDot+1);
							}
						}
	 				}
					if (mmExtension.length()<1)
					{
	 					mmExtension = "TXT";
	 				}
	 			}else
	 			{
	 				// Without bytes the extension stays empty, so the derivation is attempted
	 				// again on each call and picks up bytes set later.
	 				mmExtension = "";
	 			}
	 		}catch (Exception ex)
	 		{
	 			// Any failure during derivation leaves the extension empty.
	 			mmExtension = "";
	 		}
	 	}
	 	return mmExtension;
	 }
	 

	 public void setMmExtension(String newMmExtension)
	 {
	 	mmExtension = newMmExtension;
	 }


	 public void setMmExternalFileName(String newMmExternalFileName)
	 {
		 mmExternalFileName = newMmExternalFileName;
	 }

	 public String getMmExternalFileName()
	{
		return mmExternalFileName;
	}

    public boolean matchesBlob(byte[] testBytes)
    {
        // Compares the caller's bytes with mmBytes; null and empty count as the same, so two empty
        // inputs match.
        boolean bIsMatch = true;
        try
        {
            if (testBytes == null || testBytes.length  == 0)
            {
                if (this.mmBytes == null || this.mmBytes.length==0)
                {
                    return true;
                }
                return false;
            }
            if (this.mmBytes==null || testBytes==null){
                return false;
            }else if (testBytes.length == mmBytes.length)
            {
                for(int nI=0;nI<testBytes.length;nI++)
                {
                    if (nI >= mmBytes.length)
                    {
                        bIsMatch = false;
                        break;
                    } else if (mmBytes[nI] != testBytes[nI])
                    {
                        bIsMatch = false;
                        break;
                    }
                }
            }else{
                bIsMatch=false;
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
            bIsMatch = false;
        }
        return bIsMatch;
    }

    private boolean blobMatches(Connection dbConnection,double testRawId)
    {
        // Starts as a match so that a null mmBytes and a missing stored blob compare equal;
        // exactly one being null fails, and an empty array is not treated as null here.
        boolean bIsMatch = true;
        try
        {
            // getBlobBytes returns null on a missing row or a read error, so either makes a
            // non-null mmBytes fail to match.
            byte[] testBytes = this.getBlobBytes(dbConnection,testRawId);
            if (mmBytes!=null && testBytes!=null)
            {
                if (testBytes.length == mmBytes.length)
                {
                    for(int nI=0;nI<testBytes.length;nI++)
                    {
                        if (nI >= mmBytes.length)
                        {
                            bIsMatch = false;
                            break;
                        } else if (mmBytes[nI] != testBytes[nI])
                        {
                            bIsMatch = false;
                            break;
                        }
                    }
                } else{
                    bIsMatch = false;
                }
            } else if (mmBytes!=null || testBytes!=null){
                bIsMatch = false;
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
            bIsMatch = false;
        }
        return bIsMatch;
    }
    
    public Double getAttachmentId(){
        return this.attachmentId;
    }

    public void setAttachmentId(Double attachmentId){
        this.attachmentId = attachmentId;
    }

    public Double getImageId(){
        return this.imageId;
    }

    public void setImageId(Double imageId){
        this.imageId = imageId;
    }
}
