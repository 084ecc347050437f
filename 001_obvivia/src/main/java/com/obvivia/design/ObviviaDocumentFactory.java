package com.obvivia.design;

import com.obvivia.database.DataService;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.options.sgml_empty_to_xml_empty;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.SequenceIdGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jdom.Comment;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/** 
* Factory class used to create a Obvivia Document.
* 
* Documents read from the database can be pre-cleaned before parsing: comments, entity
* references, empty elements and whitespace between elements are rewritten into markers,
* and the internal subset of the DocType declaration is kept in a Obvivia.Entity.Declarations element.
* Whitespace handling depends on the ASYNCH_FAST_TEXT_HANDLER system profile value.
*/
public class ObviviaDocumentFactory  
{
	private DataService dataService = null;
    private String declarationText = null;
    private Hashtable cdataRanges = new Hashtable();

	/**
	* Constructor.
	* @param dataApi data service used to read documents.
	*/
	public ObviviaDocumentFactory (DataService dataApi)
	{
		dataService = dataApi;
	}

	/**
	* Creates an empty document with an initial docType.
	*/
	public ObviviaDocument createEmptyDocument(String docTypeName, String rootElementName, String systemId, String publicId) throws ObviviaException
	{
		//need to generate an image id
		SequenceIdGenerator idGen = new SequenceIdGenerator();
		Double imageId = new Double(idGen.getSequenceId("SEQ_JLOAD_IMAGE_ID",dataService.getConnection()));
		// A non-positive id is treated as a failed sequence read. An empty doctype name is
		// rejected with the same message.
		if (imageId.intValue() > 0 && docTypeName != null && docTypeName.length() > 0)
		{
			ObviviaDocument vDoc = new ObviviaDocument(imageId);
			vDoc.setDocument(new Document());
			DocType dt = new DocType(docTypeName);
			if (systemId != null && systemId.length() > 0)
				dt.setSystemID(systemId);
			if (publicId != null && publicId.length() > 0)
				dt.setPublicID(publicId);
			vDoc.getDocument().setDocType(dt);
			Element root = new Element(rootElementName);
			vDoc.getDocument().setRootElement(root);
			return vDoc;
		}
		else
			throw new ObviviaException("Could not generate an id for the extracted image. Does the sequence SEQ_JLOAD_IMAGE_ID exist in the database?");
	}

	/**
	* Load an existing document from db, optionally clean it with preClean, and parse it.
	*/
	public ObviviaDocument createDocument (Double imageId, boolean prepareFirst) throws ObviviaException
	{
		ObviviaDocument obviviaDoc = new ObviviaDocument(imageId);
		declarationText = null;
		try
		{
	        if (obviviaDoc != null && dataService != null)
	        {
	    		byte[] bytes = dataService.readXMLRow(obviviaDoc);
	            if (bytes == null)
	            {
	        		obviviaDoc = null;
	        		throw new ObviviaException("Could not find document with image id " + imageId);
	            }
	            else
	            {
	            	if (prepareFirst)
	            		bytes = preClean(bytes, obviviaDoc);
	            	
		            obviviaDoc.parse(bytes, obviviaDoc.getEncoding());
	            	
					//add attributes to root element
					Element docRoot = obviviaDoc.getRoot();
					if (docRoot != null)
					{
						String alphaTag = obviviaDoc.getPrimaryAlphaTag();
						if (alphaTag != null && alphaTag.length() > 0)
					   		docRoot.setAttribute("obvivia.primaryAlphaTag",alphaTag);
					   	Double sequenceNumber = obviviaDoc.getPrimarySequenceNumber();
					   	if (sequenceNumber != null)
					   		docRoot.setAttribute("obvivia.primarySequenceNumber",sequenceNumber.toString());
					   	String filename = obviviaDoc.getFileName();
					   	if (filename != null)
					   		docRoot.setAttribute("obvivia.fileName",filename);
					}
	        	}
			}
		}
		catch (Exception ex)
		{
			// Only the message of the underlying exception is kept; its type and stack trace are
			// lost.
			throw new ObviviaException("Error while creating document: " + ex.getMessage());
		}
		// declarationText is a field set by extractDoctypeDeclarations during preClean. It is
		// reset at the start of each call.
		if (declarationText != null && declarationText.length() > 0)
		{
			Element declarationElement = new Element("Obvivia.Entity.Declarations");
			declarationElement.addContent(new Comment(declarationText));
			// If parsing produced no root element, this line throws a NullPointerException outside
			// the try block.
			obviviaDoc.getDocument().getRootElement().addContent(declarationElement);
		}
		return obviviaDoc;
	}

	/**
	* Re-encode the string with the given encoding and drop its first two characters.
	*/
	private String reencodeAndTrim(String input, String encoding)
	{
		String retString = input;
		try
		{
			retString = new String(input.getBytes(encoding));
			// Drops the first two characters of the re-encoded text, for example a byte order mark
			// decoded as two characters.
			retString = retString.substring(2);
		}
		catch (Exception e)
		{
		}
		return retString;
	}

	/**
	* Replace entity references such as "&name;" with "obviviaInternalEntityname***",
	* processing left to right.
	*/
	private String replaceAmpersandEntities(String xml)
	{
		int nI = 0; //counter variable.
		//first find index of first & occurrence
		int startPosition = xml.indexOf("&");
		int endPosition = xml.indexOf(";",startPosition+1);
		while (startPosition > -1 && endPosition > -1)
		{
			boolean replaceIt = true;
			//check to see if something in the middle is a space, >, <, &, or "
			for (nI = startPosition + 1; nI < endPosition; nI++)
			{
				if (xml.charAt(nI) == ' ' || xml.charAt(nI) == '>' || xml.charAt(nI) == '<' || xml.charAt(nI) == '&' || xml.charAt(nI) == '"')
				{
					replaceIt = false;
					startPosition = xml.indexOf("&",startPosition+1);
					endPosition = xml.indexOf(";",startPosition+1);
					break;
				}
			}
			if (replaceIt)
			{
				// "&amp;" becomes "obviviaInternalEntityamp***". The "&" and ";" are removed, and
				// the name in between is kept.
				xml = xml.substring(0,startPosition)+"obviviaInternalEntity"+ xml.substring(startPosition+1,endPosition) + 
																		"***" + xml.substring(endPosition+1);
				//find the next index of the entityRef
				startPosition = xml.indexOf("&",startPosition+1);
				endPosition = xml.indexOf(';',startPosition+1);
			}
		}
		return xml;
	}

    /**
    * Replace every occurrence of the given entity reference, up to the next semicolon,
    * with "obviviaInternalEntity" + name + "***".
    */
    private String replaceEntity(String xml, String entity)
    {
        //first find index of first occurrence
        int startPosition = xml.indexOf(entity);
        int endPosition = xml.indexOf(';',startPosition+1);
        while (startPosition > -1 && endPosition > -1)
        {
            // The search restarts from the beginning of the string each time. Any "&" that has no
            // later ";" ends the loop.
            xml = xml.substring(0,startPosition)+"obviviaInternalEntity"+ xml.substring(startPosition+1,endPosition) + 
            														"***" + xml.substring(endPosition+1);
            //find the next index of the entityRef
            startPosition = xml.indexOf(entity);
            endPosition = xml.indexOf(';',startPosition+1);
        }
        return xml;
    }


	/**
	* Replace numeric entity refs such as "&#123456;" with "obviviaPound123456***".
	*/
	private String replaceNumericEntities(String xml)
	{
		//first find index of first occurrence
		int startPosition = xml.indexOf("&#");
		int endPosition = xml.indexOf(';',startPosition+1);
		while (startPosition > -1 && endPosition > -1)
		{
			// "&#" and ";" are dropped and the digits are wrapped, e.g. "&#38;" becomes
			// "obviviaPound38***".
			xml = xml.substring(0,startPosition)+"obviviaPound"+ xml.substring(startPosition+2,endPosition) + "***" + xml.substring(endPosition+1);
			//find the next index of the entityRef
			startPosition = xml.indexOf("&#");
			endPosition = xml.indexOf(';',startPosition+1);
		}
		return xml;
	}

	/**
	* Replace double quote with "Obvivia.dquote"
	* Needed because the comment text is stored in a double quoted attribute.
	*/
	private String replaceDoubleQuotes(String xml)
	{
		int startPosition = 0;
		startPosition = xml.indexOf("\"");
		while (startPosition > -1)
		{
			xml = xml.substring(0,startPosition) + "Obvivia.dquote" + xml.substring(startPosition+1);
			startPosition = xml.indexOf("\"");
		}
		return xml;
	}

	/**
	* Replace left angle <
	*/
	private String replaceLessThan(String xml)
	{
		int startPosition = 0;
		startPosition = xml.indexOf("<");
		while (startPosition > -1)
		{
			xml = xml.substring(0,startPosition) + "Obvivia.lessthan" + xml.substring(startPosition+1);
			startPosition = xml.indexOf("<");
		}
		return xml;
	}
    
	/**
	* Is this index within a cdata range.
	*/
	private boolean isInCdata(int index)
	{
		Integer startIndex;
		Integer endIndex;
		Enumeration enumKeys = cdataRanges.keys();
		while (enumKeys != null && enumKeys.hasMoreElements())
		{
			startIndex = (Integer) enumKeys.nextElement();
			endIndex = (Integer) cdataRanges.get(startIndex);
			// Both ends are inclusive: the start index of "<![CDATA[" and the start index of
			// "]]>".
			if (index >= startIndex.intValue() && index <= endIndex.intValue())
				return true;
		}
		return false;
	}

	/**
	* Store away the ranges that are cdata sections so we do not clean things inside them.
	*/
	private void recordCdataSections(String xml)
	{
		cdataRanges.clear();
		Integer startPosition;
		Integer endPosition;
		startPosition = new Integer(xml.indexOf("<![CDATA["));
		endPosition = new Integer(xml.indexOf("]]>",startPosition.intValue()+1));
		while (startPosition.intValue() > -1 && endPosition.intValue() > -1)
		{
			cdataRanges.put(startPosition,endPosition);
			startPosition = new Integer(xml.indexOf("<![CDATA[",endPosition.intValue()+1));
			endPosition = new Integer(xml.indexOf("]]>",startPosition.intValue()+1));
		}
	}

	/**
	* Replace right angle >
	*/
	private String replaceGreaterThan(String xml)
	{
		int startPosition = 0;
		startPosition = xml.indexOf(">");
		while (startPosition > -1)
		{
			xml = xml.substring(0,startPosition) + "Obvivia.greaterthan" + xml.substring(startPosition+1);
			startPosition = xml.indexOf(">");
		}
		return xml;
	}

	/**
	* Find XML comments of format <!--  --> and substitute with 
	* <Obvivia.comment comment=" "/>
	* where the content between the delims is converted to an attribute value.
	* Double quotes and left angles inside the comment are replaced with markers.
	* Comments inside cdata sections are not replaced.
	*/
	private String replaceComments(String xml)
	{
		int startPosition = xml.indexOf("<!--");
		int endPosition = xml.indexOf("-->",startPosition+1);
		while (startPosition > -1 && endPosition > -1)
		{
			//make sure the comment is not inside a cdata section
			if (!isInCdata(startPosition))
			{
				xml = xml.substring(0,startPosition) + "<Obvivia.comment comment=\"" + 
				replaceLessThan(replaceDoubleQuotes(xml.substring(startPosition+1,endPosition+2))) + "\"/>" + 
				xml.substring(endPosition+3);
				recordCdataSections(xml);
			}
			// The search resumes from the old endPosition even when the comment was replaced, and
			// the replacement may be longer or shorter than the original.
			startPosition = xml.indexOf("<!--",endPosition+1);
			endPosition = xml.indexOf("-->",startPosition+1);
		}
		return xml;
	}

	/**
	* Replace any problem entity references.
	*/
	private String replaceEntityReferences(String xml)
	{
		// Numeric references go first, so the general "&" pass never sees "&#" forms.
		xml = replaceNumericEntities(xml);
		xml = replaceAmpersandEntities(xml);
		return xml;
	}

	/**
	* Convert comments found in the DocType declaration text into
	* entity.declaration.comment.begin ... entity.declaration.comment.end markers.
	*/
	private String convertDeclarationComments(String xml)
	{
		if (xml != null && xml.length() > 0)
		{
			//find next comment
			int commentStart = xml.indexOf("<!--");
			if (commentStart >= 0)
			{
				// Searching from commentStart makes each converted comment disappear from later
				// searches, so the recursion ends.
				int commentEnd = xml.indexOf("-->",commentStart);
				if (commentEnd > commentStart)
				{
					xml = xml.substring(0,commentStart) + "<entity.declaration.comment.begin" + 
							xml.substring(commentStart+4,commentEnd) + "entity.declaration.comment.end>" 
							+ xml.substring(commentEnd+3);
					xml = convertDeclarationComments(xml);
				}
			}
		}
		return xml;
	}

	/**
	* Remove all comments.
	*/
	private String removeComments(String xml)
	{
		if (xml != null && xml.length() > 0)
		{
			int commentStart = xml.indexOf("<!--");
			if (commentStart >= 0)
			{
				int commentEnd = xml.indexOf("-->",commentStart);
				// An unterminated comment gives commentEnd -1, so "+3" keeps text from index 2 and
				// the recursion does not stop.
				xml = xml.substring(0,commentStart) + xml.substring(commentEnd+3);
				xml = removeComments(xml);
			}
		}
		return xml;
	}

	/**
	* Save away the internal subset of the doctype declaration in declarationText
	* and remove the doctype declaration from the xml.
	*/
	private String extractDoctypeDeclarations(String xml)
	{
		//first find the doctype
		int docTypeStart = xml.indexOf("<!DOCTYPE");
		// A doctype at index 0 is ignored. In practice checkXMLHeader has already put a header in
		// front of it.
		if (docTypeStart > 0)
		{
			//search for [ and ]
			int docTypeEnd = xml.indexOf(">",docTypeStart);
			int startPosition = xml.indexOf("[",docTypeStart); //save away internal subset
			if (startPosition > -1 && startPosition < docTypeEnd)
			{
				int endPosition = -1;
				int insideCount = 0;
				// Count nested "<" ">" pairs so that a "]" inside a markup declaration does not
				// end the internal subset early.
				for (int nI = startPosition; nI < xml.length(); nI++)
				{
					String test = xml.substring(nI,nI+1);
					if (test.equalsIgnoreCase("<"))
						insideCount++;
					else if (test.equalsIgnoreCase(">"))
						insideCount--;
					else if (test.equalsIgnoreCase("]") && insideCount == 0)
					{
						endPosition = nI;
						break;
					}
				}
				if (endPosition > -1 && endPosition > startPosition)
				{
					declarationText = xml.substring(startPosition+1,endPosition);
                    //if there are comments in the declaration text, we need to substitute
                    declarationText = convertDeclarationComments(declarationText);
				}
			}
			//need to make sure that it searches for end of doctype declaration, not just the first end angle
			docTypeEnd = 0;
			int insideCount = 0;
			// The doctype ends at the first ">" that is not matched by a "<" opened inside it. For
			// example, in "<!DOCTYPE a [<!ENTITY x 'y'>]>" the inner ">" only closes "<!ENTITY".
			for (int nI = docTypeStart+1; nI < xml.length(); nI++)
			{
				String test = xml.substring(nI,nI+1);
				if (test.equalsIgnoreCase("<"))
					insideCount++;
				else if (test.equalsIgnoreCase(">"))
				{
					if (insideCount == 0)
					{
						docTypeEnd = nI;
						break;
					}
					else 
						insideCount--;
				}
			}
			if (docTypeEnd > 0 && docTypeEnd > docTypeStart)
			{
				//xml.substring(0,docTypeStart) IS BEFORE <!DOCTYPE
				xml = xml.substring(0,docTypeStart) + xml.substring(docTypeEnd+1); 
			}
		}
		return xml;
	}

	/**
	* Mark all empty elements with obvivia.compacted.empty="yes" if written as " />",
	* otherwise with obvivia.compacted.empty="no".
	* Elements inside cdata sections are not marked.
	*/
	private String markEmptyElements(String xml)
	{
		//save away location of /> and space before. Need to find matching element which is previous < to /> 
		int nI = 0;
		String testString = "/>";
		String spaceString = " />";
		
		int nEndPosition = xml.indexOf(testString);
		int nSpacePosition = xml.indexOf(spaceString);
		// quoteFound is never reset between tags, so an odd number of quotes in one tag changes
		// how the following tags are scanned.
		boolean quoteFound = false;
		while (nEndPosition > -1)
		{
			//make sure the /> is not inside a cdata section
			if (!isInCdata(nEndPosition))
			{
				// Walk back from the "/>" to the opening "<" of the same tag, skipping any "<" or
				// ">" that sits inside a quoted attribute value. Reaching an unquoted ">" first
				// means this "/>" does not close a tag.
				for (nI = nEndPosition - 1; nI > -1; nI--)
				{
					if (!quoteFound && xml.charAt(nI) == '<') //if found before an end angle
					{
						//insert our attribute and update endposition all at once
						if (nEndPosition == nSpacePosition + 1) //part of space slash?
						{
							// Insert before the "/>" so the new attribute ends up inside the tag.
							// With " />" the original space stays directly before the slash.
							xml = xml.substring(0,nEndPosition) + " obvivia.compacted.empty=\"yes\"" + xml.substring(nEndPosition);
							// Advance past the inserted text so the next search starts after this
							// tag: " obvivia.compacted.empty=\"no\"" is 28 characters, plus 3 more
							// so the search resumes beyond the "/>".
							nEndPosition = nEndPosition + 32;
						}
						else
						{
							xml = xml.substring(0,nEndPosition) + " obvivia.compacted.empty=\"no\"" + xml.substring(nEndPosition);
							nEndPosition = nEndPosition + 31;
						}
						recordCdataSections(xml);
						break;
					}
					else if (!quoteFound && xml.charAt(nI) == '>')
						break;
					if (xml.charAt(nI) == '"')
						quoteFound = !quoteFound;
				}
			}
			nSpacePosition = xml.indexOf(spaceString,nEndPosition+1);			
			nEndPosition = xml.indexOf(testString,nEndPosition+1);
		}
		return xml;
	}

	/**
	* Escape bare ampersands with &amp; if they are not part of an entity reference.
	* An ampersand is considered bare if no semicolon follows it, or if there is a
	* space, >, < or & between it and the next semicolon, e.g. "&xxx>", "&xx<", "&aa ", or "&yy&".
	*/
	private String escapeBareAmpersands(String xml)
	{
		int nAmpersandPosition = xml.indexOf("&");
		int nSemiColonPosition = 0;
		while (nAmpersandPosition > -1)
		{
			boolean replaceIt = true;
			//check to see if not paired with a semicolon in good entity
			nSemiColonPosition = xml.indexOf(";",nAmpersandPosition);
			//check to see that there is not a <, >, space, or & in between the ampersand and semicolon.
			if (nSemiColonPosition > -1)
			{
				replaceIt = false;
				for (int nCounter = nAmpersandPosition + 1; nCounter < nSemiColonPosition; nCounter++)
				{
					if (xml.charAt(nCounter) == ' ' || xml.charAt(nCounter) == '>' || xml.charAt(nCounter) == '<' || xml.charAt(nCounter) == '&')
					{
						replaceIt = true;
						break;
					}
				}
			}
			if (replaceIt && !isInCdata(nAmpersandPosition))
			{
				xml = xml.substring(0,nAmpersandPosition) + "&amp;" + xml.substring(nAmpersandPosition + 1);
				recordCdataSections(xml);
			}
			// Searching from the same index plus one skips the "&" of a freshly inserted "&amp;".
			nAmpersandPosition = xml.indexOf("&",nAmpersandPosition+1);
		}
        return xml;
    }

	/**
	* Remove any junk before < for utf-8 content.
	*/
	private String stripLeadingJunk(String encoding, String xml)
	{
		// Only UTF-8 input is trimmed; for other encodings leading bytes are kept as they are.
		if (encoding.equalsIgnoreCase("utf-8"))
		{
			//remove anything before first <
			int firstRealCharacter = xml.indexOf("<");
			if (firstRealCharacter > 0)
			{
				xml = xml.substring(firstRealCharacter);
			}
		}
		return xml;
	}

	/**
	* Read everything into a StringBuffer from InputStreamReader.
	*/
	private StringBuffer readAll(byte[] bytes, String encoding)
	{
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), encoding)); 
			if (reader != null)
			{
				StringBuffer returnString = new StringBuffer();
				if (reader != null)
				{
					// Reads in 4096-character blocks. Returns null, after logging, if the encoding
					// is unknown or the read fails.
					char[] chArray = new char[4096]; 
					int nCount = reader.read(chArray,0,4096); 
					while (nCount > -1)
					{
						returnString.append(chArray,0,nCount);
						nCount = reader.read(chArray,0,4096); 
					}
					reader.close();
				}
				return returnString;
			}
		}
		catch (Exception ex)
		{
			dataService.debugOut(ex);
		}
		return null;
	}

	/**
	* Remove any comments found before the doctype. If they are not removed, the
	* substitutions will cause damage.
	*/
	private String removeCommentsBeforeDoctype(String xml)
	{
		int docTypeStart = xml.indexOf("<!DOCTYPE");
		int commentStart = 0;
		if (docTypeStart > 0)
		{
			// lastIndexOf searches backward from the doctype. Each found comment is cut out
			// together with everything up to the doctype, and the method repeats until none is
			// left. A comment at index 0 is not removed.
			commentStart = xml.lastIndexOf("<!--",docTypeStart);
			if (commentStart > 0)
			{
				xml = xml.substring(0,commentStart) + xml.substring(docTypeStart);
				xml = removeCommentsBeforeDoctype(xml);
			}
		}
		return xml;
	}
	
	/**
   	* Add an XML header if it does not exist.
   	*/
   	public static String checkXMLHeader(String xml)
   	{
   		int position = xml.indexOf("<?xml ");
   		if (position == -1) {
   			// The header is added without an encoding, so the parser treats the text as UTF-8.
   			return "<?xml version=\"1.0\"?>" + xml;
   		}
   		return xml;
   	}
	
	/**
	* Get system profile ASYNCH_FAST_TEXT_HANDLER value; true if it starts with "y".
	*/
	private boolean isAsynchFastTextHandler()
	{
		String selectSql = "SELECT profile_value FROM system_profile WHERE upper(profile_id) = 'ASYNCH_FAST_TEXT_HANDLER'";
		Statement stmnt = null;
		ResultSet rs = null;
		String value = "no";

		try
		{
			stmnt = dataService.getConnection().createStatement();
			rs = stmnt.executeQuery(selectSql);
			if (rs.next())
				value = rs.getString(1);
		}
		catch (java.lang.Exception e)
		{
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (java.lang.Exception e)
				{
				}
			}
			if (stmnt != null)
			{
				try
				{
					stmnt.close();
				}
				catch (java.lang.Exception e)
				{
				}
			}
		}
		// Any value starting with "y" or "Y" turns the fast handler on. A missing row or a failed
		// query leaves "no".
		if (value != null && value.length() > 0 && value.substring(0,1).equalsIgnoreCase("y"))
			return true;
		else
			return false;
	}

	/**
	* Clean the raw document bytes chunk by chunk so that they can be parsed.
	*/
	private byte[] preClean(byte[] bytes, ObviviaDocument obviviaDoc) throws ObviviaException
	{
		BufferedReader reader;
		byte[] newBytes = null;
		if (this.dataService.getConnection() != null)
		{
		  	ObviviaLoadView loadView = null;
		  	// Reading the profile costs a query. Asynchronous handling skips both the SGML empty
		  	// conversion and the whitespace marking.
		  	boolean fullTextHandling = !isAsynchFastTextHandler();
		  	//don't even create a load view unless its necessary, that is only
            //when full text handling is done synchronously.
		  	if (fullTextHandling)
		  		loadView = this.dataService.getLoadView(dataService.getConnection(),obviviaDoc.getLoadId());
			try
			{
			    int nChunkSize = 100000;
				reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), obviviaDoc.getEncoding())); 
				ByteArrayOutputStream byteout = new ByteArrayOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(byteout,obviviaDoc.getEncoding()));
				if (reader != null)
				{
					char[] chArray = new char[nChunkSize]; 
					int nCount = reader.read(chArray,0,nChunkSize); 
					String remainderString = "";
					boolean firstTime = true;
					while (nCount > -1)
					{
						boolean lastTime = false;
						//combine with previous on return
						StringBuffer wholeString = new StringBuffer(remainderString);
						wholeString.append(chArray,0,nCount);
						//make sure the last element is a complete tag
						nCount = reader.read(chArray,0,nChunkSize); 
						if (nCount <= -1)
							lastTime = true;
						String tempString = new String(wholeString);
						// Split at the last ">" so each processed chunk ends on a complete tag.
						// The tail is carried over into the next chunk.
						int nSplitPosition = tempString.lastIndexOf(">");
						String processString;
						// When ">" is the last character, or there is none at all, the whole
						// buffer is processed and nothing is carried over.
						if (nSplitPosition > -1 && nSplitPosition < wholeString.length() - 1)
						{ 
							processString = tempString.substring(0,nSplitPosition + 1);
							remainderString = tempString.substring(nSplitPosition + 1);
						}
						else
						{
							processString = wholeString.substring(0);
							remainderString = "";
						}
						if (fullTextHandling)
							processString = sgml_empty_to_xml_empty.ConvertSgmlEmptyToXmlEmptyXMLHeader(processString,loadView);
						// Header, prolog comment and doctype handling are done only on the first
						// chunk, since that is the only chunk that can hold the document start.
						if (firstTime)
						{
							processString = stripLeadingJunk(obviviaDoc.getEncoding(), processString);
							processString = ObviviaDocumentFactory.checkXMLHeader(processString);
                            processString = removeCommentsBeforeDoctype(processString);
                            processString = extractDoctypeDeclarations(processString);
						}
						//record entity ranges in cdata sections
						recordCdataSections(processString);
                        //replace all comments with comment elements with attributes
                        processString = replaceComments(processString);
						//escape bare ampersands
						processString = escapeBareAmpersands(processString);
						//now replace all remaining apostrophes inside entities with substitutions
						processString = DataUtilities.replaceApostropheWithEntity(processString);
						//record entity ranges in cdata sections
						recordCdataSections(processString);
						//replace entity References
						processString = replaceEntityReferences(processString);
						//record entity ranges in cdata sections
						recordCdataSections(processString);
						//add attribute to any empty elements found
						processString = markEmptyElements(processString);
						if (fullTextHandling)
						{
							//record entity ranges in cdata sections
							recordCdataSections(processString);
			                processString = markWhiteSpace(processString, firstTime, lastTime);
						}
						writer.write(processString);
						firstTime = false;
					}
					reader.close();
					writer.flush();
					writer.close();
					newBytes = byteout.toByteArray();
				}
			}
			catch (Exception ex)
			{
				throw new ObviviaException("Failure during preCleaning operation: " + ex.getMessage());
			}
		}
		//if something failed, return the old byte array
		if (newBytes == null || newBytes.length <= 0)
			return bytes;
		else
			return newBytes; 
	}

	/**
	* Mark pure whitespace content between elements by inserting "obviviaWhiteSpace"
	* after the preceding >. A chunk that is not the first and starts with pure whitespace
	* gets the marker at its start. In the first chunk processing starts at the first
	* element after the prolog. Whitespace before a trailing processing instruction in the
	* last chunk and whitespace inside cdata sections is not marked.
	*/
	private String markWhiteSpace(String xml, boolean firstTime, boolean lastTime)
	{
		// A later chunk may begin with whitespace left over from the previous chunk's remainder.
		// That whitespace has no ">" before it in this chunk, so it is checked here.
		if (!firstTime)
		{
			int prePosition = xml.indexOf("<");
			if (prePosition > 0)
			{
				boolean pureWhiteSpace = true;
				for (int nL = 0; nL < prePosition; nL++)
				{
				    String subString = xml.substring(nL, nL + 1);
	                if (!"\n".equalsIgnoreCase(subString) && 
	                	!"\t".equalsIgnoreCase(subString) && 
	                	!"\r".equalsIgnoreCase(subString) && 
	                	!" ".equalsIgnoreCase(subString))
	                {
	                	pureWhiteSpace = false;
	                	break;
	                }
				}
				if (pureWhiteSpace)
				{
			        xml = "obviviaWhiteSpace" + xml;
			        recordCdataSections(xml);
				}
			}
		}
		
		int first = 0;
        // In the first chunk, skip the XML header and prolog so whitespace after the declaration
        // is not marked.
        if (firstTime)
            first = ObviviaDocumentFactory.findFirstElementAfterProlog(xml);
		
		//first find start and end positions of angle to angle
		int startPosition = xml.indexOf(">", first);
		// 60 is the char code of "<", so this finds the next opening angle after the current ">".
		int endPosition = xml.indexOf(60, startPosition + 1);
		if (startPosition > -1 && endPosition > startPosition) {
            // Move startPosition to the last ">" before the next "<", so the gap tested is exactly
            // the text between two tags.
            for (int nI = startPosition + 1; nI < endPosition; nI++)
            {
                String test = xml.substring(nI,nI+1);
                if (test.equalsIgnoreCase(">"))
                {
                    startPosition = nI;
                }
            }
		
		}
		while (startPosition > -1 && endPosition > -1 && endPosition > startPosition)
		{
			//check to see if content between them is pure whitespace
			boolean pureWhiteSpace = true;
			if (endPosition != startPosition + 1)
			{
				for (int nJ = startPosition+1; nJ < endPosition; nJ++)
				{
				    String subString = xml.substring(nJ, nJ + 1);
	                if (!"\n".equalsIgnoreCase(subString) && 
	                	!"\t".equalsIgnoreCase(subString) && 
	                	!"\r".equalsIgnoreCase(subString) && 
	                	!" ".equalsIgnoreCase(subString))
	                {
	                	pureWhiteSpace = false;
	                	break;
	                }
				}
			}
            else
                pureWhiteSpace = false;
            //don't process it if it is before a trailing processing instruction
            if (lastTime)
            {
                //see if the last potential white space is before the last element
                int nLastElementStart = xml.lastIndexOf("<");
                if (endPosition == nLastElementStart)
                {
                    // When the final "<" starts a processing instruction, the whitespace in front
                    // of it is left unmarked.
                    if (xml.charAt(nLastElementStart + 1) == '?')
                        pureWhiteSpace = false;
                }
            }
			
			//make sure white space is not inside a cdata section
			if (pureWhiteSpace && !isInCdata(startPosition) && !isInCdata(endPosition))
			{
				// The marker goes right after ">", so the span between tags stops being pure
				// whitespace and the parser keeps it as text.
				xml = xml.substring(0,startPosition+1) + "obviviaWhiteSpace" + xml.substring(startPosition+1);
				recordCdataSections(xml);
			}
			startPosition = xml.indexOf(">",startPosition+1);
			endPosition = xml.indexOf(60, startPosition+1);
			if (startPosition > -1 && endPosition > startPosition) {
	            for (int nI = startPosition + 1; nI < endPosition; nI++)
	            {
	                String test = xml.substring(nI,nI+1);
	                if (test.equalsIgnoreCase(">"))
	                    startPosition = nI;
	            }
			}
		}
		return xml;
	}
    
    /**
     * This method finds the first actual element in the document that occurs after the prolog (if there is one)
     *  
     * @param xml String of current XML contents.
     * @return index of the first element after the prolog, or 0 if there is none
     */
    private static int findFirstElementAfterProlog(String xml)
    {
        int first = 0;
        int startPosition = xml.indexOf("?>");
        if (startPosition > -1) {
            // Start just after "?>". Any "<" that opens a comment, doctype or processing
            // instruction is skipped, and only a real element start counts.
            for (int currentPos = startPosition + 1; currentPos < xml.length() - 2; currentPos++) {
                char firstChar = xml.charAt(currentPos);
                char secondChar = xml.charAt(currentPos + 1);
                if (firstChar == '<' && secondChar != '!' && secondChar != '?') {
                    first = currentPos;
                    return first;
                }
            }
            return first;
        }
        return first;
    }
}
