package com.obvivia.database;

import com.obvivia.design.Attachment;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDesignFactory;
import com.obvivia.design.ObviviaDocument;
import com.obvivia.design.ObviviaDocumentFactory;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaExtractView;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaMoveElementPair;
import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaRawMaterial;
import com.obvivia.design.ObviviaWrapper;
import com.obvivia.design.PointerInfo;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.processing.ObviviaBaseController;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.processing.options.replace_entity_with_file;
import com.obvivia.processing.processor.AnalyzeProcessor;
import com.obvivia.processing.processor.PersistProcessor;
import com.obvivia.utilities.DataUtilities;
import com.obvivia.utilities.SequenceIdGenerator;
import com.obvivia.utilities.utilities;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Database access and per-run state for one asynchronous job (load, extract, clone, approve,
 * delete) on one connection.
 * <P>
 * The job record is the asynch_processes row of the job id: its parameters are kept as an XML
 * document, &lt;parameters&gt; with one child element per parameter name, in parameters_xml; its
 * cancel request in cancel_flag; the image to load in image_data. Files sent with the job are
 * asynch_attachments rows. Its status message and percent complete (0 marks an error) are the
 * asynch_status row of the job id, written in an autonomous transaction that commits at once,
 * whatever the job does after, so that they can be watched while it runs.
 * <P>
 * Views are built by ObviviaDesignFactory; components and attributes are stored through
 * PersistProcessor and ObviviaRawMaterial.
 */
public class DataService
{
	/**
	 * Elements to move to a new parent, keyed by position from 1; filled during conform.
	 */
	public HashMap<Integer,ObviviaMoveElementPair> mapMoveElements = new HashMap<Integer,ObviviaMoveElementPair>();

	/**
	 * Every member that takes no connection argument works on this one, including
	 * getPersistProcessor.
	 */
	private Connection connection = null;
	private PersistProcessor persistProcessor = null;
	private ObviviaBaseController controller = null;

	private boolean debugMode = false;
	private String userName = null;
	private String originalCheckoutUser = null;
	private Timestamp createDate = null;
	private Double loadImageId = null;
	private Double baseLoadImageId = null;
	private Double transactionId = null;
	private int otherCollectionLoadCounter = 0;
	private Comment markupDeclarations = null;

	// the job's parameter document, read by RetrieveAsynchParameters
	private Document asynchParameters = null;

	/**
	 * These tables live as long as this object, so they carry state from one step of a job to the
	 * next.
	 */
	private HashMap<String,String> storedItems = new HashMap<String,String>();
	private Hashtable untrackedPointers = new Hashtable();
	private Hashtable entityBlobHash = null;
	private Hashtable hashAttachments = new Hashtable();
	private Vector globalChangeList = new Vector();
	private Hashtable wrappers = new Hashtable();

	/**
	 * @param _connection the connection every member works on
	 */
	public DataService(Connection _connection)
	{
		connection = _connection;
	}

	// ------------------------------------------------------------------
	// Debug output

	/**
	 * Prints the message when debug mode is on.
	 */
	public void debugOut(String _message)
	{
		if (debugMode)
			System.out.println(_message);
	}

	/**
	 * Prints the exception and its stack when debug mode is on.
	 */
	public void debugOut(Exception _ex)
	{
		if (debugMode)
			_ex.printStackTrace(System.out);
	}

	public void setDebugMode(boolean _debugMode)
	{
		debugMode = _debugMode;
	}

	public boolean getDebugMode()
	{
		return debugMode;
	}

	// ------------------------------------------------------------------
	// The asynch job record

	/**
	 * Reads the job's parameter document from asynch_processes.parameters_xml.
	 * @return false when the job has no row, no parameters or unparsable parameters
	 */
	public boolean RetrieveAsynchParameters(Double _asynchId)
	{
		// Cleared first, so a failed or empty read never leaves the parameters of an earlier read
		// behind.
		asynchParameters = null;
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT parameters_xml FROM asynch_processes WHERE asynch_id = ?");
			select.setDouble(1, _asynchId.doubleValue());
			ResultSet results = select.executeQuery();
			String xml = null;
			if (results.next())
				xml = results.getString(1);
			results.close();
			select.close();
			// A null or empty column gives no document, and the method returns false.
			if (xml != null && xml.length() > 0)
				asynchParameters = new SAXBuilder().build(new StringReader(xml));
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.RetrieveAsynchParameters : " + ex.getMessage());
		}
		return (asynchParameters != null);
	}

	/**
	 * @return the text of the named parameter, or null when it is absent
	 */
	public String GetAsynchParameterValue(String _name)
	{
		if (asynchParameters == null)
			return null;
		// JDOM returns null for a missing child and an empty string for a child with no text.
		return asynchParameters.getRootElement().getChildText(_name);
	}

	/**
	 * Sets a parameter, replacing any value it had. Starts a parameter document if none was read.
	 */
	public void AddParameterToAsynchParams(String _name, String _value)
	{
		// Only the first child of that name is replaced; any later ones with the same name stay.
		Element parameter = getParametersRoot().getChild(_name);
		if (parameter == null)
		{
			parameter = new Element(_name);
			getParametersRoot().addContent(parameter);
		}
		parameter.setText(_value);
	}

	/**
	 * Adds an error message to the parameters; each message gets its own error element.
	 */
	public void AddErrorMessageToParams(String _message)
	{
		// Repeated calls add repeated error elements, whereas AddParameterToAsynchParams would
		// overwrite a single one.
		getParametersRoot().addContent(new Element("error").setText(_message));
	}

	/**
	 * Appends the given element (with its children) to the parameters root.
	 */
	public void AddElementsToRootAsynchParams(Element _element)
	{
		getParametersRoot().addContent(_element);
	}

	/**
	 * Writes the parameter document back into the job's row.
	 */
	public void UpdateAsynchParametersInDB(Connection _connection, Double _asynchId)
	{
		// With nothing read or added, the column is left as it is rather than cleared.
		if (asynchParameters == null)
			return;
		try
		{
			PreparedStatement update = _connection.prepareStatement("UPDATE asynch_processes SET parameters_xml = ? WHERE asynch_id = ?");
			update.setString(1, new XMLOutputter().outputString(asynchParameters));
			update.setDouble(2, _asynchId.doubleValue());
			update.executeUpdate();
			update.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.UpdateAsynchParametersInDB : " + ex.getMessage());
		}
	}

	private Element getParametersRoot()
	{
		// Created on first use, so parameters can be added without a read. A later
		// RetrieveAsynchParameters discards anything added this way.
		if (asynchParameters == null)
			asynchParameters = new Document(new Element("parameters"));
		return asynchParameters.getRootElement();
	}

	/**
	 * Records the job's status message and percent complete, committed at once; 0 percent marks an
	 * error or a cancel.
	 */
	public void writeStatusMessageToDB(Double _asynchId, String _message, int _percent)
	{
		debugOut(_percent + "% " + _message);
		try
		{
			// The autonomous transaction commits only the status row. A rollback of the job leaves
			// the status visible, and the job's own uncommitted work is not committed by it. Each
			// placeholder is bound on its own: 1 for the match, 2-3 for the update, 4-6 for the
			// insert.
			PreparedStatement update = connection.prepareStatement("DECLARE PRAGMA AUTONOMOUS_TRANSACTION; BEGIN"
				+ " MERGE INTO asynch_status s USING dual ON (s.asynch_id = ?)"
				+ " WHEN MATCHED THEN UPDATE SET status_message = ?, percent_complete = ?"
				+ " WHEN NOT MATCHED THEN INSERT (asynch_id, status_message, percent_complete) VALUES (?, ?, ?); COMMIT; END;");
			update.setDouble(1, _asynchId.doubleValue());
			update.setString(2, _message);
			update.setInt(3, _percent);
			update.setDouble(4, _asynchId.doubleValue());
			update.setString(5, _message);
			update.setInt(6, _percent);
			update.executeUpdate();
			update.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.writeStatusMessageToDB : " + ex.getMessage());
		}
	}

	/**
	 * Clears the status of the job before its first step; a cancel request is kept.
	 */
	public void initializeStatusMessages(Double _asynchId)
	{
		try
		{
			// Deletes only the status row. The cancel flag lives in asynch_processes and is
			// untouched.
			PreparedStatement update = connection.prepareStatement("DECLARE PRAGMA AUTONOMOUS_TRANSACTION; BEGIN DELETE FROM asynch_status WHERE asynch_id = ?; COMMIT; END;");
			update.setDouble(1, _asynchId.doubleValue());
			update.executeUpdate();
			update.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.initializeStatusMessages : " + ex.getMessage());
		}
	}

	/**
	 * @return true when a cancel was requested for the job (cancel_flag 'y')
	 */
	public boolean checkForCancel(Double _asynchId)
	{
		// A missing row or a read error counts as no cancel. Because the compare ignores case, 'Y'
		// cancels too.
		boolean cancel = false;
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT cancel_flag FROM asynch_processes WHERE asynch_id = ?");
			select.setDouble(1, _asynchId.doubleValue());
			ResultSet results = select.executeQuery();
			if (results.next())
				cancel = "y".equalsIgnoreCase(results.getString(1));
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return cancel;
	}

	/**
	 * Reads the image of the document's job and sets on the document the load (version) id,
	 * encoding, alpha tag, primary sequence number and file name from the job's parameters,
	 * which stay read for the job.
	 * @return the image bytes, or null when the job has no image
	 */
	public byte[] readXMLRow(ObviviaDocument _document)
	{
		byte[] bytes = null;
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT image_data FROM asynch_processes WHERE asynch_id = ?");
			select.setDouble(1, _document.getId().doubleValue());
			ResultSet results = select.executeQuery();
			// Only the first row is read; with no row the method returns null and the parameters
			// are not read.
			if (results.next())
				bytes = results.getBytes(1);
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.readXMLRow : " + ex.getMessage());
			// On a read error the parameters are not read and the document is left unchanged.
			return null;
		}
		// The parameters are applied only when an image exists. An empty versionId or
		// primarySequenceNumber leaves the document's value alone, while encoding and fileName are
		// set even when null. An empty alphaTag is still set; only a missing one is skipped.
		if (bytes != null && RetrieveAsynchParameters(_document.getId()))
		{
			String value = GetAsynchParameterValue("versionId");
			if (value != null && value.length() > 0)
				_document.setLoadId(new Double(value));
			_document.setEncoding(GetAsynchParameterValue("encoding"));
			value = GetAsynchParameterValue("alphaTag");
			if (value != null)
				_document.setPrimaryAlphaTag(value);
			value = GetAsynchParameterValue("primarySequenceNumber");
			if (value != null && value.length() > 0)
				_document.setPrimarySequenceNumber(new Double(value));
			_document.setFileName(GetAsynchParameterValue("fileName"));
		}
		return bytes;
	}

	/**
	 * Reads and parses the job's image (cleaned first when asked) through ObviviaDocumentFactory.
	 */
	public ObviviaDocument getObviviaDocument(Double _imageId, boolean _prepareFirst) throws ObviviaException
	{
		return new ObviviaDocumentFactory(this).createDocument(_imageId, _prepareFirst);
	}

	/**
	 * Marks the document's root as the top level component it is in the load view
	 * (obvivia.ruleRelationId, which tracking its children needs) and, given an entity of the load
	 * view's product, ties the root to it (obvivia.entityId and obvivia.primaryEntityId).
	 */
	public void prepareTopLevelComponent(ObviviaDocument _document, ObviviaLoadView _loadView, Double _entityId)
	{
		Element root = _document.getRoot();
		if (root == null)
			return;
		// The load view's rule relation is set first; a matching entity below overwrites it with
		// its own.
		ObviviaElement topLevel = _loadView.findAsTopLevel(root);
		if (topLevel != null)
			root.setAttribute("obvivia.ruleRelationId", utilities.toIntegerString(topLevel.getRuleRelationId()));
		// A null, zero or negative entity id ties nothing to the root.
		if (_entityId == null || _entityId.doubleValue() < 1)
			return;
		try
		{
			ObviviaEntity entity = new ObviviaEntityFactory(connection).getEntityFromIdNoRaw(_entityId);
			// An entity of another product leaves the root without entity ids. The mismatch only
			// reaches debug output.
			if (entity != null && entity.getProductId().doubleValue() == _loadView.getProductId().doubleValue())
			{
				root.setAttribute("obvivia.entityId", utilities.toIntegerString(_entityId));
				root.setAttribute("obvivia.primaryEntityId", utilities.toIntegerString(entity.getPrimaryEntityId()));
				root.setAttribute("obvivia.ruleRelationId", utilities.toIntegerString(entity.getRuleRelationId()));
			}
			else
				debugOut("Entity " + _entityId + " is not in product " + _loadView.getProductId());
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
	}

	/**
	 * Stores the root's text and alpha tag as the job's primaryText and alphaTag parameters.
	 */
	public void writePrimaryTextAndAlphaToDB(Double _imageId, ObviviaDocument _document, ObviviaLoadView _loadView)
	{
		Element root = _document.getRoot();
		if (root == null)
			return;
		// primaryText is always replaced. alphaTag keeps its stored value when the root has none.
		// Both are written to the row at once on this connection.
		AddParameterToAsynchParams("primaryText", DataUtilities.getTextFromElement(root));
		String alphaTag = root.getAttributeValue("obvivia.primaryAlphaTag");
		if (alphaTag != null)
			AddParameterToAsynchParams("alphaTag", alphaTag);
		UpdateAsynchParametersInDB(connection, _imageId);
	}

	// ------------------------------------------------------------------
	// Attachments

	/**
	 * Ties the document's file references to the files sent with the job: each attribute that has
	 * the mm_description option in the load view names a file; when an asynch_attachments row of
	 * the job has that file name, the element gets obvivia.attachmentId and
	 * obvivia.attachmentFileName and the document an Attachment. With _updateImage (the job's own
	 * image), obvivia.entity.replace tags are first replaced by their files
	 * (replace_entity_with_file) and the prepared document is written back as the job's image.
	 * @return the number of attachments found, or -1 on error (message in _errors[0])
	 */
	public int parseImageForAttachments(ObviviaLoadView _loadView, double _imageId, ObviviaDocument _document, boolean _updateImage, String[] _errors)
	{
		int count = 0;
		try
		{
			// Entity tags are replaced before the scan, so the attributes of the tags put in their
			// place are searched for file names too.
			if (_updateImage && hasOption(_loadView, "replace_entity_with_file"))
				replace_entity_with_file.ReplaceEntityTagsWithRealTags(_loadView, _document, this);

			// Keys have the form "elementName.attributeName", both qualified.
			Hashtable fileAttributes = _loadView.getWrapperAttributeAttachments("mm_description");
			PreparedStatement select = connection.prepareStatement("SELECT attachment_id FROM asynch_attachments WHERE asynch_id = ? AND upper(filename) = ?");
			Iterator itr = _document.getDocument().getDescendants(new ElementFilter());
			while (itr.hasNext())
			{
				Element element = (Element)itr.next();
				List attributes = element.getAttributes();
				for (int nI = 0; nI < attributes.size(); nI++)
				{
					Attribute attribute = (Attribute)attributes.get(nI);
					String fileName = attribute.getValue();
					// Only attributes listed for mm_description with a non-empty value name a
					// file.
					if (fileAttributes.get(element.getQualifiedName() + "." + attribute.getQualifiedName()) == null || fileName.length() == 0)
						continue;
					select.setDouble(1, _imageId);
					// Names compare case-insensitively: "Pic.PNG" matches a stored "pic.png". Only
					// the first matching row is used.
					select.setString(2, fileName.toUpperCase());
					ResultSet results = select.executeQuery();
					if (results.next())
					{
						Double attachmentId = new Double(results.getDouble(1));
						element.setAttribute("obvivia.attachmentId", utilities.toIntegerString(attachmentId));
						element.setAttribute("obvivia.attachmentFileName", fileName);
						Attachment attachment = new Attachment();
						attachment.setId(attachmentId);
						attachment.setFileName(fileName);
						_document.addAttacment(attachment);
						// Counts elements, not distinct files, so two elements naming one file
						// count 2.
						count++;
					}
					results.close();
					// Only the first file attribute of an element is looked up, whether or not it
					// matched.
					break;
				}
			}
			select.close();

			if (_updateImage)
			{
				String encoding = _document.getEncoding();
				// The same encoding goes into the XML declaration and the byte conversion, so they
				// agree. UTF-8 is used when the document has none.
				if (encoding == null || encoding.length() == 0)
					encoding = "UTF-8";
				// Raw format writes the content without reformatting whitespace.
				XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setEncoding(encoding));
				PreparedStatement update = connection.prepareStatement("UPDATE asynch_processes SET image_data = ? WHERE asynch_id = ?");
				update.setBytes(1, outputter.outputString(_document.getDocument()).getBytes(encoding));
				update.setDouble(2, _imageId);
				update.executeUpdate();
				update.close();
			}
		}
		catch (Exception ex)
		{
			_errors[0] = "Error while parsing the image for attachments: " + ex.getMessage();
			// Attributes set on elements before the error stay on the document, but the image is
			// not rewritten.
			return -1;
		}
		return count;
	}

	private boolean hasOption(ObviviaLoadView _loadView, String _name)
	{
		Vector options = _loadView.getAllProcessingOptions();
		// A load view with no options has none of them.
		for (int nI = 0; options != null && nI < options.size(); nI++)
		{
			if (_name.equals(((ObviviaProcessingOption)options.get(nI)).getName()))
				return true;
		}
		return false;
	}

	/**
	 * @return the bytes of the attachment named by the element's obvivia.attachmentId, or null
	 */
	public byte[] readAttachmentRow(Connection _connection, Element _element)
	{
		String attachmentId = _element.getAttributeValue("obvivia.attachmentId");
		// A missing or empty id gives null, as do a missing row and a non-numeric id, which is
		// caught below.
		if (attachmentId == null || attachmentId.length() == 0)
			return null;
		byte[] bytes = null;
		try
		{
			PreparedStatement select = _connection.prepareStatement("SELECT data FROM asynch_attachments WHERE attachment_id = ?");
			select.setDouble(1, Double.parseDouble(attachmentId));
			ResultSet results = select.executeQuery();
			if (results.next())
				bytes = results.getBytes(1);
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return bytes;
	}

	/**
	 * Records a file of the job (an extracted blob given by its raw id).
	 * @return the new attachment id, or 0 on failure
	 */
	public double writeAttachmentRow(Connection _connection, Double _asynchId, String _fileName, Double _rawId)
	{
		double attachmentId = new SequenceIdGenerator().getSequenceId("SEQ_ASYNCH_ATTACHMENT_ID", _connection);
		// The sequence's 0 or negative result means no id. The same 0 is returned when the insert
		// fails after an id was taken.
		if (attachmentId <= 0)
			return 0;
		try
		{
			PreparedStatement insert = _connection.prepareStatement("INSERT INTO asynch_attachments (attachment_id, asynch_id, filename, raw_id) VALUES (?, ?, ?, ?)");
			insert.setDouble(1, attachmentId);
			insert.setDouble(2, _asynchId.doubleValue());
			insert.setString(3, _fileName);
			insert.setDouble(4, _rawId.doubleValue());
			insert.executeUpdate();
			insert.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.writeAttachmentRow : " + ex.getMessage());
			return 0;
		}
		return attachmentId;
	}

	/**
	 * After a load: records on each attachment of the load the raw id it was stored as, and writes
	 * the attachment's bytes into mm_blob where that raw material has no blob yet.
	 */
	public void TransferBlobData(Double _loadId)
	{
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT attachment_id, data FROM asynch_attachments WHERE asynch_id = ?");
			select.setDouble(1, _loadId.doubleValue());
			ResultSet results = select.executeQuery();
			while (results.next())
			{
				Double attachmentId = new Double(results.getDouble(1));
				// Only attachments stored as raw material during this load are in the table. Keys
				// must be Double attachment ids for this lookup to match.
				Double rawId = (Double)hashAttachments.get(attachmentId);
				if (rawId == null)
					continue;
				PreparedStatement update = connection.prepareStatement("UPDATE asynch_attachments SET raw_id = ? WHERE attachment_id = ?");
				update.setDouble(1, rawId.doubleValue());
				update.setDouble(2, attachmentId.doubleValue());
				update.executeUpdate();
				update.close();
				byte[] bytes = results.getBytes(2);
				// A blob is written only when the raw id has none yet, so raw material shared by
				// several attachments keeps the first bytes.
				if (bytes != null && !new ObviviaRawMaterial().doesMMBlobRecordExist(connection, rawId))
				{
					PreparedStatement insert = connection.prepareStatement("INSERT INTO mm_blob (raw_id, mm_blob) VALUES (?, ?)");
					insert.setDouble(1, rawId.doubleValue());
					insert.setBytes(2, bytes);
					insert.executeUpdate();
					insert.close();
				}
			}
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.TransferBlobData : " + ex.getMessage());
		}
	}

	/**
	 * attachment id -> raw id of the raw material stored for it during this load
	 */
	public Hashtable getHashAttachments()
	{
		// Returns the live table; changes made through it affect this load.
		return hashAttachments;
	}

	public void setHashAttachments(Hashtable _hashAttachments)
	{
		hashAttachments = _hashAttachments;
	}

	// ------------------------------------------------------------------
	// Views and design

	/**
	 * Builds the edit view of a product, with its occurrence rules.
	 */
	public ObviviaEditView getEditView(Double _prodId) throws ObviviaException
	{
		ObviviaDesignFactory factory = new ObviviaDesignFactory(connection, this);
		factory.setIncludeRules(true);
		return factory.createEditView(_prodId);
	}

	/**
	 * Builds a load view and its edit view.
	 */
	public ObviviaLoadView getLoadView(Connection _connection, Double _versionId) throws ObviviaException
	{
		return new ObviviaDesignFactory(_connection, this).createLoadView(_versionId, this);
	}

	/**
	 * Builds an extract view and its edit view.
	 */
	public ObviviaExtractView getExtractView(Connection _connection, Double _versionId) throws ObviviaException
	{
		return new ObviviaDesignFactory(_connection, this).createExtractView(_versionId);
	}

	/**
	 * @return the wrapper (tag and end tag) of the id, read once per run; null when there is none
	 */
	public ObviviaWrapper getWrapper(Double _wrapperId)
	{
		// Wrappers are cached for the life of this object. An id with no row is not cached and is
		// read again on each call.
		ObviviaWrapper wrapper = (ObviviaWrapper)wrappers.get(_wrapperId);
		if (wrapper != null)
			return wrapper;
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT begin_tag, end_tag FROM wrapper WHERE wrapper_id = ?");
			select.setDouble(1, _wrapperId.doubleValue());
			ResultSet results = select.executeQuery();
			if (results.next())
			{
				wrapper = new ObviviaWrapper(_wrapperId);
				wrapper.setTag(results.getString(1));
				wrapper.setEndTag(results.getString(2));
				wrappers.put(_wrapperId, wrapper);
			}
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return wrapper;
	}

	/**
	 * @return the first version (extract view) of the product in which the rule relation can be
	 * the top level element, or null
	 */
	public Double getExtractVersionIdFromEntityId(Double _ruleRelationId, Double _prodId)
	{
		Double versionId = null;
		try
		{
			// The lowest version id qualifies. A relation is top level when flagged, or when its
			// wrapper relation has no parent (null or 0).
			PreparedStatement select = connection.prepareStatement("SELECT v.version_id FROM version v, version_wrapper_relation vwr, wrapper_relation wr"
					+ " WHERE v.prod_id = ? AND vwr.version_id = v.version_id AND vwr.rule_relation_id = ?"
					+ " AND wr.wrapper_relation_id = vwr.wrapper_relation_id"
					+ " AND (vwr.allow_as_top_level = 'y' OR wr.parent_wrapper_id IS NULL OR wr.parent_wrapper_id = 0)"
					+ " ORDER BY v.version_id");
			select.setDouble(1, _prodId.doubleValue());
			select.setDouble(2, _ruleRelationId.doubleValue());
			ResultSet results = select.executeQuery();
			if (results.next())
				versionId = new Double(results.getDouble(1));
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return versionId;
	}

	/**
	 * Finds the load view element of a document element by its tags, or else by the rule
	 * relation its entity has in the database.
	 */
	public ObviviaElement findObviviaElement(ObviviaLoadView _loadView, Connection _connection, Element _element)
	{
		// A match by tags wins. The lookup by the entity's stored rule relation runs only for an
		// entity id above 0.
		ObviviaElement obviviaElement = _loadView.find(_element);
		Double entityId = DataUtilities.getEntityId(_element);
		if (obviviaElement == null && entityId != null && entityId.doubleValue() > 0)
		{
			ObviviaComponent component = _loadView.getEditView().getMappedItem(getRuleRelationFromEntityId(_connection, entityId));
			if (component != null)
				obviviaElement = component.getObviviaElement();
		}
		return obviviaElement;
	}

	/**
	 * Checks an entity against the occurrence rules of the edit view (AnalyzeProcessor).
	 */
	public boolean isComplete(ObviviaEditView _editView, ObviviaEntity _entity)
	{
		try
		{
			// An exception counts as incomplete, the same as a failed check.
			return new AnalyzeProcessor(connection, this).Analyze(_editView, _entity);
		}
		catch (ObviviaException ex)
		{
			debugOut(ex);
			return false;
		}
	}

	/**
	 * Checks a document element against the occurrence rules of the edit view (AnalyzeProcessor).
	 */
	public boolean isValid(ObviviaEditView _editView, Element _element)
	{
		try
		{
			return new AnalyzeProcessor(connection, this).Analyze(_editView, _element);
		}
		catch (ObviviaException ex)
		{
			debugOut(ex);
			return false;
		}
	}

	// ------------------------------------------------------------------
	// Storing

	public PersistProcessor getPersistProcessor()
	{
		// Created once, on this object's connection, whatever connection the callers pass
		// elsewhere.
		if (persistProcessor == null)
			persistProcessor = new PersistProcessor(connection);
		return persistProcessor;
	}

	/**
	 * @return a new entity id from SEQ_ENTITY_ID
	 */
	public Double getNewEntityId(Connection _connection)
	{
		double entityId = new SequenceIdGenerator().getSequenceId("SEQ_ENTITY_ID", _connection);
		// 0 is the generator's failure value, never an id to store
		if (entityId <= 0)
			throw new IllegalStateException("Could not get a new entity id from SEQ_ENTITY_ID");
		return new Double(entityId);
	}

	/**
	 * @return a new entity id for an element that matched no entity
	 */
	public Double getEntityId(Connection _connection, Element _element)
	{
		// The element is not used; every call takes a new id from the sequence.
		return getNewEntityId(_connection);
	}

	/**
	 * Stores the component of a matched element: its raw material (text, multimedia; a pointer is
	 * stored later by resolvePointer), its prod_entity row, and for a new primary its
	 * primary_prod_entity row. Sets obvivia.rawid, obvivia.dupflag, obvivia.pointer and
	 * obvivia.currentstatus on the element for the later steps.
	 * @return true when the entity was stored with draft status
	 */
	public boolean storeComponent(Connection _connection, String _user, Element _element, ObviviaEditView _editView, ObviviaElement _obviviaElement, Timestamp _createDate) throws ObviviaException
	{
		Double entityId = DataUtilities.getEntityId(_element);
		ObviviaComponent component = _obviviaElement.getComponent();
		// Returns false without storing when there is no positive entity id or no component, or
		// when the action is protected.
		if (entityId == null || entityId.doubleValue() < 1 || component == null || DataUtilities.isProtectedAction(_element))
			return false;

		ObviviaEntity existing = null;
		// An added element is never looked up, so it is stored as a new entity even when its id
		// exists.
		if (!DataUtilities.isAddedAction(_element))
			existing = new ObviviaEntityFactory(_connection).getEntityFromIdNoRaw(entityId);
		double oldRawId = (existing != null && existing.getRawID() != null) ? existing.getRawID().doubleValue() : 0;

		// raw material
		double rawId = oldRawId;
		ObviviaRawMaterial rawMaterial = null;
		if (component.getRawClass() == ObviviaRawClass.TEXT)
		{
			// empty text too has raw material of its type (without text)
			rawId = 0;
			rawMaterial = new ObviviaRawMaterial(_createDate);
			rawMaterial.setRawText(DataUtilities.getTextFromElement(_element), _obviviaElement.getProcessingOption("bypass_CR_LF_replacements", "load_replacements") != null);
			rawMaterial.setRawTypeId(component.getRawTypeId());
			rawMaterial.setRawClass(ObviviaRawClass.TEXT);
			if (rawMaterial.getNewRawTextId(_connection))
				rawId = rawMaterial.getRawId();
		}
		else if (component.getRawClass() == ObviviaRawClass.MULTIMEDIA)
		{
			rawId = 0;
			// With an attachment id, the attachments table is passed on so the attachment is
			// recorded against its new raw id for TransferBlobData.
			rawMaterial = newMultimedia(_element, component, _obviviaElement);
			rawMaterial.setCreateDate(_createDate);
			rawMaterial.setMmBytes(readAttachmentRow(_connection, _element));
			boolean stored = (rawMaterial.getAttachmentId() != null)
				? rawMaterial.getNewRawMMId(_connection, _element, hashAttachments)
				: rawMaterial.getNewRawMMId(_connection);
			if (stored)
				rawId = rawMaterial.getRawId();
		}
		else if (component.getRawClass() == ObviviaRawClass.POINTER)
		{
			// A pointer gets no new raw material here, so it keeps the entity's old raw id, or
			// none.
			_element.setAttribute("obvivia.pointer", "y");
		}
		if (rawId > 0)
			_element.setAttribute("obvivia.rawid", Double.toString(rawId));
		if (rawMaterial != null && rawId > 0)
			_element.setAttribute("obvivia.dupflag", rawMaterial.getDupFlag());

		// inline children sit in their parent's text
		double rawInlineId = -1;
		Element parent = DataUtilities.getParentElement(_element);
		int inlineSequence = DataUtilities.getInlineSequence(_element);
		// rawInlineId -1 means not inline. The parent must already carry its raw id, so a parent
		// has to be stored before its inline children.
		if (parent != null && DataUtilities.hasInlineChildren(parent) && inlineSequence > 0 && DataUtilities.getRawId(parent) != null)
			rawInlineId = getPersistProcessor().getRawInline(component.getRuleId().doubleValue(), DataUtilities.getRawId(parent).doubleValue(), inlineSequence);

		// The status is 'i' when marked incomplete. Otherwise an existing entity keeps its status
		// only when its raw id is unchanged, and anything else becomes draft 'd'.
		String statusFlag = "d";
		if (_element.getAttributeValue("obvivia.incomplete") != null)
			statusFlag = "i";
		else if (existing != null && rawId == oldRawId && existing.getStatusFlag() != null)
			statusFlag = existing.getStatusFlag();
		_element.setAttribute("obvivia.currentstatus", statusFlag);

		double primaryEntityId = DataUtilities.getPrimaryEntityId(_element);
		if (primaryEntityId < 1)
			primaryEntityId = (existing != null) ? existing.getPrimaryEntityId().doubleValue() : entityId.doubleValue();
		double parentEntityId = DataUtilities.getParentEntityId(_element);
		// A root element of an existing entity keeps the stored parent.
		if (parent == null && existing != null && existing.getParentEntityId() != null)
			parentEntityId = existing.getParentEntityId().doubleValue();
		String clientKey = DataUtilities.getClientKey(_element);
		if (clientKey == null && existing != null)
			clientKey = existing.getClientKey();
		// The sequence number is truncated to int: 2.9 is stored as 2.
		int sequence = (int)DataUtilities.getSequenceNumber(_element);
		double prodId = _editView.getProductId().doubleValue();
		double ruleRelationId = component.getRuleRelationId().doubleValue();

		if (existing == null)
		{
			getPersistProcessor().saveNewProdEntity(_user, component.getRawClass(), prodId, ruleRelationId, entityId.doubleValue(),
					parentEntityId, primaryEntityId, rawInlineId, sequence, clientKey, rawId, statusFlag, _createDate, "n");
			// A new entity that is its own primary also gets a primary_prod_entity row. A missing
			// sequence on the root gives 0 and a missing alpha tag gives "".
			if (primaryEntityId == entityId.doubleValue())
			{
				Element root = DataUtilities.getRoot(_element);
				String alphaTag = root.getAttributeValue("obvivia.primaryAlphaTag");
				String primarySequence = root.getAttributeValue("obvivia.primarySequenceNumber");
				getPersistProcessor().saveNewPrimaryProdEntity(prodId, entityId.doubleValue(),
						(primarySequence != null && primarySequence.length() > 0) ? Double.parseDouble(primarySequence) : 0,
						(alphaTag != null) ? alphaTag : "", 0);
			}
		}
		else
		{
			getPersistProcessor().saveExistingProdEntity(_user, component.getRawClass(), prodId, ruleRelationId, entityId.doubleValue(),
					parentEntityId, primaryEntityId, rawInlineId, sequence, clientKey, rawId, statusFlag, _createDate, existing.getPendingFlag());
		}
		return statusFlag.equals("d");
	}

	/**
	 * Raw material of a multimedia element, described by the element's obvivia.* attributes.
	 */
	private ObviviaRawMaterial newMultimedia(Element _element, ObviviaComponent _component, ObviviaElement _obviviaElement)
	{
		ObviviaRawMaterial rawMaterial = new ObviviaRawMaterial();
		rawMaterial.setRawClass(ObviviaRawClass.MULTIMEDIA);
		rawMaterial.setRawTypeId(_component.getRawTypeId());
		rawMaterial.setRawText(DataUtilities.getTextFromElement(_element), _obviviaElement.getProcessingOption("bypass_CR_LF_replacements", "load_replacements") != null);
		rawMaterial.setMmDescription(DataUtilities.getMMDescriptionFromElement(_element));
		// Values are set only when the element has them, so the raw material's defaults stay
		// otherwise.
		if (DataUtilities.getMMExtensionFromElement(_element) != null)
			rawMaterial.setMmExtension(DataUtilities.getMMExtensionFromElement(_element));
		if (DataUtilities.getMMExternalFilenameFromElement(_element) != null)
			rawMaterial.setMmExternalFileName(DataUtilities.getMMExternalFilenameFromElement(_element));
		if (DataUtilities.getMMPathnameFromElement(_element) != null)
			rawMaterial.setMmPathname(DataUtilities.getMMPathnameFromElement(_element));
		String attachmentId = _element.getAttributeValue("obvivia.attachmentId");
		if (attachmentId != null && attachmentId.length() > 0)
			rawMaterial.setAttachmentId(new Double(attachmentId));
		// The raw material gets this run's load image id, which is null until setLoadImageId.
		rawMaterial.setImageId(loadImageId);
		return rawMaterial;
	}

	/**
	 * @return the raw id of stored multimedia of the product and rule relation that has the same
	 * description, path, text and bytes as the element (ObviviaRawMaterial.findMM), or null
	 */
	public Double getMatchRawMaterialBlob(byte[] _bytes, ObviviaElement _obviviaElement, Element _element, Double _ruleRelationId, Double _prodId)
	{
		if (_obviviaElement.getComponent() == null)
			return null;
		ObviviaRawMaterial rawMaterial = newMultimedia(_element, _obviviaElement.getComponent(), _obviviaElement);
		rawMaterial.setMmBytes(_bytes);
		return rawMaterial.findMM(connection, _ruleRelationId, _prodId);
	}

	/**
	 * Writes an attribute value of an entity: inserts a new one, updates an existing one when
	 * overwriting, and keeps an existing one otherwise.
	 * @return true when the value is stored
	 */
	public boolean storeAttribute(Connection _connection, Double _entityId, Attribute _attribute, ObviviaComponent _component, ObviviaAttribute _obviviaAttribute, boolean _isNew, boolean _overwrite)
	{
		// Pound entities are replaced before the other internal entities.
		String value = DataUtilities.replaceInternalEntity(DataUtilities.replaceInternalPoundEntity(_attribute.getValue()));
		try
		{
			if (_isNew)
				return getPersistProcessor().writeAttribute(_entityId, _obviviaAttribute.getId(), value, getCreateDate());
			if (_overwrite)
				return getPersistProcessor().updateAttribute(_entityId, _obviviaAttribute.getId(), value, getCreateDate());
			// An existing value that is not overwritten counts as stored, though nothing is
			// written.
			return true;
		}
		catch (ObviviaException ex)
		{
			debugOut(ex);
			return false;
		}
	}

	// ------------------------------------------------------------------
	// Look-ups

	public Double getPrimaryEntityId(Connection _connection, Double _entityId)
	{
		ObviviaEntity entity = getEntityNoRaw(_connection, _entityId);
		return entity == null ? null : entity.getPrimaryEntityId();
	}

	public Double getRuleRelationFromEntityId(Connection _connection, Double _entityId)
	{
		ObviviaEntity entity = getEntityNoRaw(_connection, _entityId);
		return entity == null ? null : entity.getRuleRelationId();
	}

	/**
	 * @return the entity without its raw material, or null when it cannot be read
	 */
	private ObviviaEntity getEntityNoRaw(Connection _connection, Double _entityId)
	{
		try
		{
			return new ObviviaEntityFactory(_connection).getEntityFromIdNoRaw(_entityId);
		}
		catch (ObviviaException ex)
		{
			debugOut(ex);
			return null;
		}
	}

	/**
	 * @return the status flag of the primary with the client key in the product, or null
	 */
	public String getPrimaryStatusFromClientKey(String _clientKey, Double _prodId)
	{
		String status = null;
		try
		{
			// entity_id = primary_entity_id limits the match to primaries. When several match, the
			// first row read wins.
			PreparedStatement select = connection.prepareStatement("SELECT entity_status_flag FROM prod_entity WHERE client_key = ? AND prod_id = ? AND entity_id = primary_entity_id");
			select.setString(1, _clientKey);
			select.setDouble(2, _prodId.doubleValue());
			ResultSet results = select.executeQuery();
			if (results.next())
				status = results.getString(1);
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return status;
	}

	/**
	 * @return [0] user who has the entity checked out, [1] its additional info; empty when the
	 * entity is not checked out
	 */
	public Vector GetCheckoutInfo(Double _entityId)
	{
		Vector info = new Vector();
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT username, additional_info FROM check_out WHERE entity_id = ?");
			select.setDouble(1, _entityId.doubleValue());
			ResultSet results = select.executeQuery();
			// The result has either no elements or exactly two, and either of the two may be null.
			if (results.next())
			{
				info.add(results.getString(1));
				info.add(results.getString(2));
			}
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return info;
	}

	/**
	 * Pointee of a pointer by client key, in the pointee product and rule relation of the pointer
	 * info (and the same primary when the info asks for it).
	 */
	public Double getEntityIdOfPointeeByClientKey(Connection _connection, String _clientKey, double _primaryEntityId, PointerInfo _pointerInfo)
	{
		Double entityId = null;
		try
		{
			// Duplicate client keys resolve to the lowest entity id. Parameter 4 exists only when
			// the same primary is asked for.
			PreparedStatement select = _connection.prepareStatement("SELECT entity_id FROM prod_entity WHERE client_key = ? AND prod_id = ? AND rule_relation_id = ?"
					+ (_pointerInfo.isSamePrimary() ? " AND primary_entity_id = ?" : "") + " ORDER BY entity_id");
			select.setString(1, _clientKey);
			select.setDouble(2, _pointerInfo.getPointeeProductId().doubleValue());
			select.setDouble(3, _pointerInfo.getPointeeRuleRelationId().doubleValue());
			if (_pointerInfo.isSamePrimary())
				select.setDouble(4, _primaryEntityId);
			ResultSet results = select.executeQuery();
			if (results.next())
				entityId = new Double(results.getDouble(1));
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return entityId;
	}

	/**
	 * Pointee of a pointer by its text, in the pointee product and rule relation of the pointer
	 * info (and the same primary when the info asks for it).
	 */
	public Double getEntityIdOfPointeeByRawText(Connection _connection, String _text, double _primaryEntityId, PointerInfo _pointerInfo)
	{
		PersistProcessor persist = new PersistProcessor(_connection);
		try
		{
			PreparedStatement select = _connection.prepareStatement("SELECT entity_id, raw_id FROM prod_entity WHERE prod_id = ? AND rule_relation_id = ? AND raw_id IS NOT NULL"
					+ (_pointerInfo.isSamePrimary() ? " AND primary_entity_id = ?" : "") + " ORDER BY entity_id");
			select.setDouble(1, _pointerInfo.getPointeeProductId().doubleValue());
			select.setDouble(2, _pointerInfo.getPointeeRuleRelationId().doubleValue());
			if (_pointerInfo.isSamePrimary())
				select.setDouble(3, _primaryEntityId);
			ResultSet results = select.executeQuery();
			Double entityId = null;
			// Rows are compared in entity id order, one text compare per row, stopping at the
			// first full match.
			while (entityId == null && results.next())
			{
				if (persist.isFullRawTextMatch(results.getDouble(2), _text))
					entityId = new Double(results.getDouble(1));
			}
			results.close();
			select.close();
			return entityId;
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return null;
	}

	// ------------------------------------------------------------------
	// Untracked pointers (client keys named inside text)

	public void initializeUntrackedPointersHash()
	{
		untrackedPointers = new Hashtable();
	}

	/**
	 * Records that the entity's text names the client key.
	 */
	public void addToUntrackedPointersHash(String _clientKey, Double _entityId)
	{
		Vector entities = (Vector)untrackedPointers.get(_clientKey);
		if (entities == null)
		{
			entities = new Vector();
			untrackedPointers.put(_clientKey, entities);
		}
		entities.add(_entityId);
	}

	/**
	 * Makes incomplete every recorded entity whose client key names no entity (of the given
	 * primary, when one is given).
	 */
	public void validateUntrackedPointers(Double _primaryEntityId)
	{
		// Without a positive primary, a key resolves against every prod_entity row of any product.
		boolean inPrimary = (_primaryEntityId != null && _primaryEntityId.doubleValue() > 0);
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT count(*) FROM prod_entity WHERE client_key = ?"
					+ (inPrimary ? " AND primary_entity_id = ?" : ""));
			Enumeration keys = untrackedPointers.keys();
			while (keys.hasMoreElements())
			{
				String clientKey = (String)keys.nextElement();
				select.setString(1, clientKey);
				if (inPrimary)
					select.setDouble(2, _primaryEntityId.doubleValue());
				ResultSet results = select.executeQuery();
				results.next();
				int count = results.getInt(1);
				results.close();
				// A key that names no entity makes every entity recorded for it incomplete.
				if (count == 0)
				{
					debugOut("Untracked pointer to " + clientKey + " does not resolve");
					Vector entities = (Vector)untrackedPointers.get(clientKey);
					for (int nI = 0; nI < entities.size(); nI++)
						getPersistProcessor().makeEntityIncomplete((Double)entities.get(nI));
				}
			}
			select.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.validateUntrackedPointers : " + ex.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// Conrefs and variants

	/**
	 * Records that the target entity is a variant ('m') or conref ('c') of the source.
	 */
	public void InsertVariant(Double _sourceEntityId, Double _targetEntityId, String _actionFlag, String _user)
	{
		try
		{
			PreparedStatement insert = connection.prepareStatement("INSERT INTO variants (variant_source_entity, variant_target_entity, variant_action_flag, variant_username, variant_date) VALUES (?, ?, ?, ?, ?)");
			insert.setDouble(1, _sourceEntityId.doubleValue());
			insert.setDouble(2, _targetEntityId.doubleValue());
			insert.setString(3, _actionFlag);
			insert.setString(4, _user);
			insert.setTimestamp(5, getCreateDate());
			insert.executeUpdate();
			insert.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.InsertVariant : " + ex.getMessage());
		}
	}

	/**
	 * Records that the source entity's conref points to the target entity.
	 */
	public void InsertConref(Double _sourceEntityId, Double _targetEntityId, String _user)
	{
		InsertVariant(_sourceEntityId, _targetEntityId, "c", _user);
	}

	/**
	 * Entity a conref value "file.xml#primarykey/elementkey" (or "#primarykey") points to: the
	 * primary with the client key, or its descendant with the element key and the raw type.
	 * @return the entity id, or 0 when there is none
	 */
	public Double GetConrefEntityID(String _conrefValue, Double _rawTypeId)
	{
		int pound = _conrefValue.indexOf('#');
		// For "a.xml#P1/E2" this gives primaryKey "P1" and elementKey "E2", and "#P1" gives only
		// "P1". With no '#', indexOf gives -1 and the whole value is the path.
		String path = _conrefValue.substring(pound + 1);
		int slash = path.indexOf('/');
		String primaryKey = (slash > -1) ? path.substring(0, slash) : path;
		String elementKey = (slash > -1) ? path.substring(slash + 1) : null;
		double entityId = 0;
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT entity_id FROM prod_entity WHERE client_key = ? AND entity_id = primary_entity_id ORDER BY entity_id");
			select.setString(1, primaryKey);
			ResultSet results = select.executeQuery();
			if (results.next())
				entityId = results.getDouble(1);
			results.close();
			select.close();
			// An empty element key, as in "#P1/", returns the primary itself.
			if (entityId > 0 && elementKey != null && elementKey.length() > 0)
			{
				select = connection.prepareStatement("SELECT pe.entity_id FROM prod_entity pe, rule_relation rr, rule r"
						+ " WHERE pe.primary_entity_id = ? AND pe.client_key = ? AND rr.rule_relation_id = pe.rule_relation_id"
						+ " AND r.rule_id = rr.child_rule_id AND r.raw_type_id = ? ORDER BY pe.entity_id");
				select.setDouble(1, entityId);
				select.setString(2, elementKey);
				select.setDouble(3, _rawTypeId.doubleValue());
				results = select.executeQuery();
				// An element key that matches nothing gives 0, not the primary.
				entityId = results.next() ? results.getDouble(1) : 0;
				results.close();
				select.close();
			}
		}
		catch (Exception ex)
		{
			debugOut(ex);
			entityId = 0;
		}
		// The result is never null; 0 stands for none.
		return new Double(entityId);
	}

	/**
	 * @return the entities whose conrefs point to the target entity
	 */
	public Vector GetConrefEntityIDsFromTargetEntityID(Double _targetEntityId)
	{
		Vector ids = new Vector();
		try
		{
			PreparedStatement select = connection.prepareStatement("SELECT variant_source_entity FROM variants WHERE variant_action_flag = 'c' AND variant_target_entity = ?");
			select.setDouble(1, _targetEntityId.doubleValue());
			ResultSet results = select.executeQuery();
			while (results.next())
				ids.add(new Double(results.getDouble(1)));
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return ids;
	}

	/**
	 * Points the conrefs of one target entity to another.
	 */
	public void UpdateConrefTargets(Double _oldTargetEntityId, Double _newTargetEntityId)
	{
		try
		{
			// Only conref rows ('c') move; variant rows keep their target.
			PreparedStatement update = connection.prepareStatement("UPDATE variants SET variant_target_entity = ? WHERE variant_action_flag = 'c' AND variant_target_entity = ?");
			update.setDouble(1, _newTargetEntityId.doubleValue());
			update.setDouble(2, _oldTargetEntityId.doubleValue());
			update.executeUpdate();
			update.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error in DataService.UpdateConrefTargets : " + ex.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// Versioning

	/**
	 * Starts a new transaction (prod_entity_version.transaction_id) for the versions of this run.
	 */
	public Double SetAndGetTransactionID()
	{
		// Each call takes a new id, and a result of 0 or less from the sequence throws.
		transactionId = new Double(new SequenceIdGenerator().getSequenceId("SEQ_PROD_ENTITY_VERSION_ID", connection));
		if (transactionId.doubleValue() <= 0)
			throw new IllegalStateException("Could not get a transaction id from SEQ_PROD_ENTITY_VERSION_ID");
		return transactionId;
	}

	public Double getTransactionID()
	{
		return transactionId;
	}

	public void ClearTransactionInfo()
	{
		transactionId = null;
	}

	/**
	 * After a load: versions the loaded entity ('l') when its component versions on load, or
	 * ('u') on update; a descendant loaded on its own is recorded as the descendant.
	 */
	public void DoLoadVersioning(Double _entityId, Double _versionableEntityId)
	{
		// The descendant is recorded only when the loaded entity is not the versionable one
		// itself.
		Double descendant = (_entityId.doubleValue() != _versionableEntityId.doubleValue()) ? _entityId : null;
		// version_on_load takes precedence, so each call writes at most one version.
		if (versionsOn(_versionableEntityId, "version_on_load"))
			insertVersion(_versionableEntityId, "l", descendant);
		else if (versionsOn(_versionableEntityId, "version_on_update"))
			insertVersion(_versionableEntityId, "u", descendant);
	}

	/**
	 * After a clone: versions the target ('c') when its component versions on clone.
	 */
	public void DoCloneVersioning(Double _sourceEntityId, Double _targetEntityId)
	{
		if (versionsOn(_targetEntityId, "version_on_clone"))
			insertVersion(_targetEntityId, "c", null);
	}

	// whether the given version_on_* flag of the entity's component in its product is 'y'
	private boolean versionsOn(Double _entityId, String _flagColumn)
	{
		boolean versions = false;
		try
		{
			// Called only with the fixed column names passed by the methods above. A missing row
			// counts as no versioning.
			PreparedStatement select = connection.prepareStatement("SELECT prr." + _flagColumn + " FROM prod_rule_relation prr, prod_entity pe"
					+ " WHERE pe.entity_id = ? AND prr.prod_id = pe.prod_id AND prr.rule_relation_id = pe.rule_relation_id");
			select.setDouble(1, _entityId.doubleValue());
			ResultSet results = select.executeQuery();
			if (results.next())
				versions = "y".equalsIgnoreCase(results.getString(1));
			results.close();
			select.close();
		}
		catch (Exception ex)
		{
			debugOut(ex);
		}
		return versions;
	}

	private void insertVersion(Double _entityId, String _reason, Double _descendantEntityId)
	{
		try
		{
			// The transaction is started on first use, so all versions of a run share one id until
			// ClearTransactionInfo.
			if (transactionId == null)
				SetAndGetTransactionID();
			getPersistProcessor().InsertVersion(userName, _entityId, getCreateDate(), _reason, _descendantEntityId, transactionId);
		}
		catch (ObviviaException ex)
		{
			System.out.println("Error in DataService versioning : " + ex.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// Per-run state

	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * @return the date of this run, taken once (whole seconds, as the date columns keep them)
	 */
	public Timestamp getCreateDate()
	{
		if (createDate == null)
			createDate = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
		return createDate;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String _userName)
	{
		userName = _userName;
	}

	public String getOriginalCheckoutUser()
	{
		return originalCheckoutUser;
	}

	public void setOriginalCheckoutUser(String _user)
	{
		originalCheckoutUser = _user;
	}

	public ObviviaBaseController getController()
	{
		return controller;
	}

	public void setController(ObviviaBaseController _controller)
	{
		controller = _controller;
	}

	public Double getLoadImageId()
	{
		return loadImageId;
	}

	public void setLoadImageId(Double _loadImageId)
	{
		loadImageId = _loadImageId;
	}

	public Double getBaseLoadImageId()
	{
		return baseLoadImageId;
	}

	public void setBaseLoadImageId(Double _baseLoadImageId)
	{
		baseLoadImageId = _baseLoadImageId;
	}

	public int getOtherCollectionLoadCounter()
	{
		return otherCollectionLoadCounter;
	}

	public void setOtherCollectionLoadCounter(int _counter)
	{
		otherCollectionLoadCounter = _counter;
	}

	public void IncrementOtherCollectionLoadCounter()
	{
		otherCollectionLoadCounter++;
	}

	public Comment getMarkupDeclarations()
	{
		return markupDeclarations;
	}

	public void setMarkupDeclarations(Comment _declarations)
	{
		markupDeclarations = _declarations;
	}

	/**
	 * Global change records of this load, written to global_change_log by the load controller.
	 */
	public Vector GetGlobalChangeList()
	{
		return globalChangeList;
	}

	/**
	 * raw id -> Vector of the entities matched to that blob in this load
	 */
	public Hashtable getEntityBlobHash()
	{
		return entityBlobHash;
	}

	public void setEntityBlobHash(Hashtable _hash)
	{
		entityBlobHash = _hash;
	}

	public void AddEntityBlobToHash(Double _rawId, ObviviaEntity _entity)
	{
		// Created on first use, since setEntityBlobHash may have left it null.
		if (entityBlobHash == null)
			entityBlobHash = new Hashtable();
		Vector entities = (Vector)entityBlobHash.get(_rawId);
		if (entities == null)
		{
			entities = new Vector();
			entityBlobHash.put(_rawId, entities);
		}
		entities.add(_entity);
	}

	// Stored items: values kept by name between processing options of one run

	public void addStoredItem(String _name, String _value)
	{
		storedItems.put(_name, _value);
	}

	public String getStoredItem(String _name)
	{
		return storedItems.get(_name);
	}

	public void clearStoredItem(String _name)
	{
		storedItems.remove(_name);
	}

	public void emptyStoredItemTable()
	{
		storedItems.clear();
	}
}
