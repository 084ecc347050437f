package com.obvivia.design;

import com.obvivia.exceptions.ObviviaException;
import com.obvivia.utilities.DataUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Wraps a JDOM document with the parser and output settings and the load metadata for one Obvivia
 * document.
 */
public class ObviviaDocument extends ObviviaIdentifier {

	// -----------------------------------------------------------------
	// Constants

	// feature ids
	private static final String FEATURE_NAMESPACES = "http://xml.org/sax/features/namespaces";

	private static final String FEATURE_VALIDATION = "http://xml.org/sax/features/validation";

	private static final String FEATURE_SCHEMA = "http://apache.org/xml/features/validation/schema";

	private static final String FEATURE_SCHEMA_FULL_CHECKING = "http://apache.org/xml/features/validation/schema-full-checking";

	private static final String FEATURE_DYNAMIC = "http://apache.org/xml/features/validation/dynamic";
	
	private static final String FEATURE_LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	// default settings
	private static final boolean DEFAULT_NAMESPACES = false;

	private static final boolean DEFAULT_VALIDATION = false;

	private static final boolean DEFAULT_SCHEMA_VALIDATION = false;

	private static final boolean DEFAULT_SCHEMA_FULL_CHECKING = false;

	private static final boolean DEFAULT_SCHEMA_SUPPORT = false;

	private static final boolean DEFAULT_DYNAMIC_VALIDATION = false;

	private static final boolean DEFAULT_LOAD_EXTERNAL_DTD = false;

	// -----------------------------------------------------------------
	// Members

	/**
	 * JDOM Document
	 */
	private Document document = null;

	/**
	 * SAX builder
	 */
	private SAXBuilder saxBuilder = new SAXBuilder(
			"org.apache.xerces.parsers.SAXParser");

	/**
	 * Does the output (formatting)
	 */
	private Format format = Format.getCompactFormat();

	private XMLOutputter outputter = new XMLOutputter();

	// Primary Alpha Tag and Sequence Number

	private String primaryAlphaTag = new String("");

	private Double primarySequenceNumber = new Double(0);

	private Double loadId = new Double(0);

	private String encoding;

	// -----------------------------------------------------------------
	/**
	 * Class Constructor
	 */
	public ObviviaDocument() {
		super();
		// Both constructors must apply the same output format and parser features.
		outputter.setFormat(format);
		// Set features.
		saxBuilder.setFeature(FEATURE_VALIDATION, false);
		saxBuilder.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
		saxBuilder.setFeature(FEATURE_NAMESPACES, true);
		saxBuilder.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
	}

	// Constructor
	public ObviviaDocument(Double _id) {
		setId(_id);
		outputter.setFormat(format);
		// Set features.
		saxBuilder.setFeature(FEATURE_VALIDATION, false);
		saxBuilder.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
		saxBuilder.setFeature(FEATURE_NAMESPACES, true);
		saxBuilder.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		
	}

	public Document getDocument() {
		return document;
	}

	public Iterator getDescendants() {
		return getDocument().getDescendants();
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public XMLOutputter getOutputter() {
		return outputter;
	}

	// -----------------------------------------------------------------
	/**
	 * Parse XML
	 */
	public void parse(byte[] _bytes, String _encoding) throws ObviviaException {
		try {
			// Construct reader for the specified encoding
			InputStreamReader reader = null;
			// A null or empty encoding falls back to the platform default, so the result can vary
			// from machine to machine.
			if (_encoding != null && _encoding.length() >= 1) {
				reader = new InputStreamReader(new ByteArrayInputStream(_bytes), _encoding);
			} // if
			else {
				// Construct reader with the platform default encoding
				reader = new InputStreamReader(new ByteArrayInputStream(_bytes));
			} // else

			// Internal entities are expanded. External general and parameter entities are switched
			// off again before every parse.
			this.saxBuilder.setExpandEntities(true);
			// Do not resolve external entities
			this.saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			this.saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Set the document.
			this.setDocument(this.saxBuilder.build(reader));
			// Set after build so setEncoding can record the encoding on the new root element.
			this.setEncoding(_encoding);
		} // try
		catch (Exception e) {
			// The cause is wrapped by its message only.
			throw new ObviviaException("Could not parse document. " + e.getMessage());
		}
	}

	public void parse() {
	}

	// -----------------------------------------------------------------

	public Element getRoot() {
		// Null until a document has been parsed or set.
		if (this.document != null)
			return this.document.getRootElement();
		else
			return null;
	}

	// -----------------------------------------------------------------
	/**
	 * Dynamically Add Element to Document
	 */
	public void addElement(Element _parent, Element _child) {
		// If no parent, then it's a document
		if (_parent == null) {
			// The child is cloned because a JDOM element can have only one parent.
			this.document.setRootElement((Element) _child.clone());
		} // if
		else {
			this.document.getRootElement();
		}
	}

	// ------------------------------------------------------------------------
	/*
	 * We will return number of pruned elements
	 */
	public int prune() throws Exception {
		// fire the recurser
		Element root = getDocument().getRootElement();
		// Returns how many marked elements were removed. Their descendants are not counted.
		return pruneElement(root);
	}

	// ------------------------------------------------------------------------
	/*
	 * Given an element, recurse down to look for prune attributes return number of pruned elements
	 */
	private int pruneElement(Element element) throws Exception {

		// total number of pruned elements
		int nKillCount = 0;

		Content content = null;
		Element testElement = null;
		List list = element.getChildren();
		Vector kidsToKill = new Vector();
		Attribute attr = null;

		// loop children
		for (int i = 0; i < list.size(); i++) {

			// get content object
			content = (Content) list.get(i);

			// only for Elements
			if (content instanceof Element) {

				// cast as Element
				testElement = (Element) content;

				// get the attribute
				attr = testElement.getAttribute("obvivia.prune");

				// prune attribute set to 'r'?
				if (attr != null && "r".equals(attr.getValue())) {
					// this is a pruned node
					nKillCount++;
					// add it to the Kids To Kill list
					kidsToKill.add(testElement);
				} else {
					// else do recursive call
					nKillCount += pruneElement(testElement);
				}
			}
		}

		// remove the pruned children
		list.removeAll(kidsToKill);

		// send the count back
		return nKillCount;

	}

	public String getPrimaryAlphaTag() {
		return primaryAlphaTag;
	}

	/**
	 * @param _primaryAlphaTag
	 */
	public void setPrimaryAlphaTag(String _primaryAlphaTag) {
		this.primaryAlphaTag = _primaryAlphaTag;

		// Record the primary alpha tag on the root element
		Element root = this.getRoot();
		if (root != null) {
			root.setAttribute("obvivia.primaryAlphaTag", this.primaryAlphaTag);
		}

	}

	public Double getPrimarySequenceNumber() {
		return primarySequenceNumber;
	}

	public void setPrimarySequenceNumber(Double primarySequenceNumber) {
		this.primarySequenceNumber = primarySequenceNumber;

	}

	public Double getLoadId() {
		return loadId;
	}

	public void setLoadId(Double loadId) {
		this.loadId = loadId;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
		// Before a document exists only the field is set.
		if (this.document != null) {
			Element root = this.document.getRootElement();
			if (root != null) {
				DataUtilities.setEncoding(root, this.encoding);
			}
		}
	}

	private Vector listAttachments = null;

	public Vector getListAttachments() {
		return this.listAttachments;
	}

	public void addAttacment(Attachment _attachment) {
		// A nested document forwards its attachments up the chain to the outermost document, so
		// its own list stays null.
		if (this.containingDocument != null) {
			this.containingDocument.addAttacment(_attachment);
		}
		else {
			if (this.listAttachments == null) {
				this.listAttachments = new Vector();
			}
			this.listAttachments.add(_attachment);
		}
	}

	// Document is contained within another document

	private ObviviaDocument containingDocument = null;

	public ObviviaDocument getContainingDocument() {
		return this.containingDocument;
	}

	public void setContainingDocument(ObviviaDocument containingDocument) {
		this.containingDocument = containingDocument;
	}
	
	private String fileName;
	
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

}
