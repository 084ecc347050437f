package com.obvivia.plugin.oxygen.workspace;

import java.util.ArrayList;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorDocumentFilter;
import ro.sync.ecss.extensions.api.AuthorDocumentFilterBypass;
import ro.sync.ecss.extensions.api.AuthorDocumentType;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorDocumentFragment;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Oxygen Author filter that vetoes edits touching an element whose read-only attribute equals the
 * configured trigger value, and after an accepted edit flips the nearest ancestor's
 * change-tracking attribute from the unchanged value to the changed value.
 */
public class ObviviaDocumentFilter extends AuthorDocumentFilter {

	private AuthorDocumentController controller = null;
	private boolean performReadOnlyLogic = true;
	private boolean performDocumentChangedLogic = true;
	private boolean markingChange = false;

	private String readOnlyAttributeName = "";
	private String readOnlyTriggerValue = "";

	private String docChangedAttributeName = "";
	private String docChangedValue = "";
	private String docUnchangedValue = "";

	private ClientSpecificAttributesProperties clientAttributeSettings = null;

	/**
	 * Constructs our custom document filter class
	 * 
	 * @param docController
	 *            The Oxygen document controller for this document
	 * @param props
	 *            The read only and change tracking attribute settings
	 */
	public ObviviaDocumentFilter(AuthorDocumentController docController, ClientSpecificAttributesProperties props) {

		this.controller = docController;
		this.clientAttributeSettings = props;

		// A blank (or whitespace-only) attribute name disables a feature; the value settings are
		// then never read and the fields keep their empty defaults.
		if (clientAttributeSettings.getChangeTrackingAttributeName().trim().length() == 0) {
			// the user did NOT request doc changed logic be performed
			performDocumentChangedLogic = false;
		} else {
			docChangedAttributeName = clientAttributeSettings.getChangeTrackingAttributeName();
			docChangedValue = clientAttributeSettings.getChangedAttributeValue();
			docUnchangedValue = clientAttributeSettings.getUnchangedAttributeValue();
		}

		if (clientAttributeSettings.getReadOnlyAttributeName().trim().length() == 0) {
			// the user did NOT request read only logic be performed
			performReadOnlyLogic = false;
		} else {
			readOnlyAttributeName = clientAttributeSettings.getReadOnlyAttributeName();
			readOnlyTriggerValue = clientAttributeSettings.getReadOnlyAttributeValue();
		}

	}

	/**
	 * Determines if the delete operation should be prevented protected. If not,
	 * updates the node changed attribute value
	 */
	@Override
	public boolean delete(AuthorDocumentFilterBypass filterBypass, int startOffset, int endOffset, boolean withBackspace) {
		ArrayList<AuthorNode> nodesToCheck = new ArrayList<AuthorNode>();

		AuthorNode startNode = null;
		AuthorNode endNode = null;
		boolean allowKeystroke = true; // default to allowing removal, unless we
										// encounter a protected node

		try {
			startNode = controller.getNodeAtOffset(startOffset);
			endNode = controller.getNodeAtOffset(endOffset);

			// If the end node lies inside the start node, only the end node's parent is later
			// marked, while the node at each offset is checked; otherwise every node met between
			// the two offsets is collected.
			if (!endNode.isDescendentOf(startNode)) {
				// they are NOT from the same element ==> drill DOWN checking
				// offsets between start and end offsets of the delete request

				// add the start node, as we don't generally check for its
				// children
				nodesToCheck.add(startNode);

				// Inclusive scan that calls getNodeAtOffset for each offset, so cost grows with
				// the range length. A node is added only when its end offset differs from the last
				// node collected, so a run of offsets inside one node adds it once; if the scan
				// returns to an earlier node after passing through another, that node is added
				// again.
				for (int offsetTest = startOffset; offsetTest <= endOffset; offsetTest++) {
					// is this offset within a different node other than the
					// last one we are checking?

					if (controller.getNodeAtOffset(offsetTest).getEndOffset() != nodesToCheck
							.get(nodesToCheck.size() - 1).getEndOffset()) {

						nodesToCheck.add(controller.getNodeAtOffset(offsetTest));
					}
				}

			} else {
				// they are from the same element
				nodesToCheck.add(endNode.getParent());
				if (protectsAnyOffset(startOffset, endOffset)) {
					allowKeystroke = false;
				}
			}

			for (AuthorNode node : nodesToCheck) {
				if (shouldProtectNode(node)) {
					allowKeystroke = false;
					break;
				}

			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		// Nodes are marked only after the superclass reports the delete succeeded, and the nodes
		// used are the ones resolved before the removal.
		if (allowKeystroke) {
			allowKeystroke = super.delete(filterBypass, startOffset, endOffset, withBackspace);

			if (allowKeystroke) {
				for (AuthorNode node : nodesToCheck) {
					markNodeOrAncestorAsChanged(node);
				}
			}

		}

		return allowKeystroke;
	}

	/**
	 * Determines if the deleteNode operation should be prevented protected. If
	 * not, updates the node changed attribute value
	 */
	@Override
	public boolean deleteNode(AuthorDocumentFilterBypass filterBypass, AuthorNode node) {
		boolean allowDelete = true;

		// If node is null the else branch runs and node.getParent() throws a NullPointerException.
		if (node != null && shouldProtectNode(node)) {
			allowDelete = false;
		} else {

			// The parent is read before deletion because the deleted node can no longer be marked
			// afterwards.
			AuthorNode parentNode = node.getParent();

			allowDelete = super.deleteNode(filterBypass, node);

			if (allowDelete) {
				markNodeOrAncestorAsChanged(parentNode);
			}
		}
		return allowDelete;
	}

	/**
	 * Determines if the insertFragment() operation should be prevented
	 * protected. If not, updates the node changed attribute value
	 */
	@Override
	public void insertFragment(AuthorDocumentFilterBypass filterBypass, int offset, AuthorDocumentFragment fragment) {
		AuthorNode node = null;
		boolean allowInsert = true;

		try {
			node = controller.getNodeAtOffset(offset);
			if (node != null && shouldProtectNode(node)) {
				allowInsert = false;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (allowInsert) {
			super.insertFragment(filterBypass, offset, fragment);
			markNodeOrAncestorAsChanged(node);
		}
	}

	/**
	 * Passes the insertMultipleElements() operation through without any
	 * protection checks
	 */
	@Override
	public void insertMultipleElements(AuthorDocumentFilterBypass filterBypass, AuthorElement parentElement, String[] elementNames,
			int[] offsets, String namespace) {

		// No protection check and no change marking are applied here.
		super.insertMultipleElements(filterBypass, parentElement, elementNames, offsets, namespace);

	}

	/**
	 * Determines if the insertNode() operation should be prevented protected.
	 * If not, updates the node changed attribute value
	 */
	@Override
	public boolean insertNode(AuthorDocumentFilterBypass filterBypass, int offset, AuthorNode node) {
		AuthorNode targetNode = null;
		boolean allowInsert = true;

		try {
			targetNode = controller.getNodeAtOffset(offset);
			if (targetNode != null && shouldProtectNode(targetNode)) {
				allowInsert = false;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (allowInsert) {
			allowInsert = super.insertNode(filterBypass, offset, node);

			if (allowInsert) {
				markNodeOrAncestorAsChanged(targetNode);
			}
		}

		return allowInsert;
	}

	/**
	 * Determines if the insertText() operation should be prevented protected.
	 * If not, updates the node changed attribute value
	 */
	@Override
	public void insertText(AuthorDocumentFilterBypass filterBypass, int offset, String toInsert) {
		AuthorNode targetNode = null;
		boolean allowInsert = true;

		try {
			targetNode = controller.getNodeAtOffset(offset);
			if (targetNode != null && shouldProtectNode(targetNode)) {
				allowInsert = false;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (allowInsert) {
			super.insertText(filterBypass, offset, toInsert);
			markNodeOrAncestorAsChanged(targetNode);
		}
	}

	/**
	 * Determines if the multipleDelete() operation should be prevented
	 * protected. If not, updates the node changed attribute value
	 */
	@Override
	public void multipleDelete(AuthorDocumentFilterBypass filterBypass, AuthorElement parentElement, int[] startOffsets, int[] endOffsets) {
		AuthorNode startNode = null;
		AuthorNode endNode = null;

		boolean allowDelete = true;
		boolean multipleNodes = false;

		// mismatched offset arrays are ignored and nothing is deleted
		if (startOffsets.length == endOffsets.length) {
			for (int x = 0; x < startOffsets.length; x++) {
				try {
					startNode = controller.getNodeAtOffset(startOffsets[x]);
					endNode = controller.getNodeAtOffset(endOffsets[x]);

					if (startNode != null && shouldProtectNode(startNode)) {
						allowDelete = false;
					}

					if (protectsAnyOffset(startOffsets[x], endOffsets[x])) {
						allowDelete = false;
					}

					// Nodes are compared by end offset; two distinct nodes ending at the same
					// offset count as one node.
					if (startNode.getEndOffset() != endNode.getEndOffset()) {
						// they do NOT match so at least 2 are in different
						// nodes and all others may be in between those 2 nodes
						multipleNodes = true;
						if (endNode != null && shouldProtectNode(endNode)) {
							allowDelete = false;
						}
					}
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}

			if (allowDelete) {
				super.multipleDelete(filterBypass, parentElement, startOffsets, endOffsets);
				// After the loop, startNode and endNode hold the nodes of the last range only, so
				// only those are marked.
				markNodeOrAncestorAsChanged(startNode);
				if (multipleNodes) {
					markNodeOrAncestorAsChanged(endNode);
				}

			}
		}
	}

	/**
	 * Determines if the removeAttribute() operation should be prevented
	 * protected. If not, updates the node changed attribute value
	 */
	@Override
	public void removeAttribute(AuthorDocumentFilterBypass filterBypass, String attributeName, AuthorElement element) {
		AuthorNode node = element;

		if (node != null && !shouldProtectNode(node)) {
			super.removeAttribute(filterBypass, attributeName, element);
			markNodeOrAncestorAsChanged(node);
		}
	}

	/**
	 * Determines if the renameElement() operation should be prevented
	 * protected. If not, updates the node changed attribute value
	 */
	@Override
	public void renameElement(AuthorDocumentFilterBypass filterBypass, AuthorElement element, String newName, Object infoProvider) {
		AuthorNode node = element;

		if (node != null && !shouldProtectNode(node)) {
			super.renameElement(filterBypass, element, newName, infoProvider);
			markNodeOrAncestorAsChanged(node);
		}
	}

	/**
	 * Determines if the setAttribute() operation should be prevented protected.
	 * If not, updates the node changed attribute value
	 */
	@Override
	public void setAttribute(AuthorDocumentFilterBypass filterBypass, String attributeName, AttrValue value, AuthorElement element) {

		AuthorNode node = element;

		if (node != null && !shouldProtectNode(node)) {
			// A failed set is only logged, and the element is marked as changed anyway.
			try {
				super.setAttribute(filterBypass, attributeName, value, element);
			} catch (Exception e) {
				e.printStackTrace();
			}
			markNodeOrAncestorAsChanged(node);
		}
	}

	/**
	 * Passes the setDoctype() operation through without any protection checks
	 */
	@Override
	public void setDoctype(AuthorDocumentFilterBypass filterBypass, AuthorDocumentType docType) {
		// No protection check and no change marking are applied here.
		super.setDoctype(filterBypass, docType);
	}

	/**
	 * Determines if the split() operation should be prevented protected. If
	 * not, updates the node changed attribute value
	 */
	@Override
	public boolean split(AuthorDocumentFilterBypass filterBypass, AuthorNode toSplit, int splitOffset) {
		boolean allowSplit = true;

		if (toSplit != null && shouldProtectNode(toSplit)) {
			allowSplit = false;
		} else {
			allowSplit = super.split(filterBypass, toSplit, splitOffset);

			if (allowSplit) {
				markNodeOrAncestorAsChanged(toSplit);
			}
		}

		return allowSplit;
	}

	/**
	 * Determines if the surroundInFragment(document) operation should be
	 * prevented protected. If not, updates the node changed attribute value
	 */
	@Override
	public void surroundInFragment(AuthorDocumentFilterBypass filterBypass, AuthorDocumentFragment xmlFragment, int startOffset,
			int endOffset) throws AuthorOperationException {

		ArrayList<AuthorNode> nodesToCheck = new ArrayList<AuthorNode>();

		AuthorNode startNode = null;
		AuthorNode endNode = null;
		boolean allowKeystroke = true; // default to allowing removal, unless we

		// encounter a protected node

		try {
			startNode = controller.getNodeAtOffset(startOffset);
			endNode = controller.getNodeAtOffset(endOffset);

			// This is the same collection as in delete, except that the same-element case checks
			// the end node itself rather than its parent.
			if (!endNode.isDescendentOf(startNode)) {
				// they are NOT from the same element ==> drill DOWN checking
				// offsets between start and end offsets of the delete request

				// add the start node, as we don't generally check for its
				// children
				nodesToCheck.add(startNode);

				for (int offsetTest = startOffset; offsetTest <= endOffset; offsetTest++) {
					// is this offset within a different node other than the
					// last one we are checking?

					if (controller.getNodeAtOffset(offsetTest).getEndOffset() != nodesToCheck
							.get(nodesToCheck.size() - 1).getEndOffset()) {

						nodesToCheck.add(controller.getNodeAtOffset(offsetTest));
					}
				}

			} else {
				// they are from the same element
				nodesToCheck.add(endNode);
			}

			for (AuthorNode node : nodesToCheck) {
				if (shouldProtectNode(node)) {
					allowKeystroke = false;
					break;
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (allowKeystroke) {
			// Any AuthorOperationException from the superclass escapes, and marking is skipped.
			super.surroundInFragment(filterBypass, xmlFragment, startOffset, endOffset);

			for (AuthorNode node : nodesToCheck) {
				markNodeOrAncestorAsChanged(node);
			}
		}
	}

	/**
	 * Determines if the surroundInFragment(text) operation should be prevented
	 * protected. If not, updates the node changed attribute value
	 */
	@Override
	public void surroundInFragment(AuthorDocumentFilterBypass filterBypass, String xmlFragment, int startOffset, int endOffset)
			throws AuthorOperationException {

		ArrayList<AuthorNode> nodesToCheck = new ArrayList<AuthorNode>();

		AuthorNode startNode = null;
		AuthorNode endNode = null;
		boolean allowKeystroke = true; // default to allowing removal, unless we

		// encounter a protected node

		try {
			startNode = controller.getNodeAtOffset(startOffset);
			endNode = controller.getNodeAtOffset(endOffset);

			if (!endNode.isDescendentOf(startNode)) {
				// they are NOT from the same element ==> drill DOWN checking
				// offsets between start and end offsets of the delete request

				// add the start node, as we don't generally check for its
				// children
				nodesToCheck.add(startNode);

				for (int offsetTest = startOffset; offsetTest <= endOffset; offsetTest++) {
					// is this offset within a different node other than the
					// last one we are checking?

					if (controller.getNodeAtOffset(offsetTest).getEndOffset() != nodesToCheck
							.get(nodesToCheck.size() - 1).getEndOffset()) {

						nodesToCheck.add(controller.getNodeAtOffset(offsetTest));
					}
				}

			} else {
				// they are from the same element
				nodesToCheck.add(endNode);
			}

			for (AuthorNode node : nodesToCheck) {
				if (shouldProtectNode(node)) {
					allowKeystroke = false;
					break;
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (allowKeystroke) {
			super.surroundInFragment(filterBypass, xmlFragment, startOffset, endOffset);

			for (AuthorNode node : nodesToCheck) {
				markNodeOrAncestorAsChanged(node);
			}
		}
	}

	/**
	 * Determines if the surroundInText() operation should be prevented
	 * protected. If not, updates the node changed attribute value
	 */
	@Override
	public void surroundInText(AuthorDocumentFilterBypass filterBypass, String header, String footer, int startOffset, int endOffset)
			throws AuthorOperationException {

		ArrayList<AuthorNode> nodesToCheck = new ArrayList<AuthorNode>();

		AuthorNode startNode = null;
		AuthorNode endNode = null;
		boolean allowKeystroke = true; // default to allowing removal, unless we

		// encounter a protected node

		try {
			startNode = controller.getNodeAtOffset(startOffset);
			endNode = controller.getNodeAtOffset(endOffset);

			if (!endNode.isDescendentOf(startNode)) {
				// they are NOT from the same element ==> drill DOWN checking
				// offsets between start and end offsets of the delete request

				// add the start node, as we don't generally check for its
				// children
				nodesToCheck.add(startNode);

				for (int offsetTest = startOffset; offsetTest <= endOffset; offsetTest++) {
					// is this offset within a different node other than the
					// last one we are checking?

					if (controller.getNodeAtOffset(offsetTest).getEndOffset() != nodesToCheck
							.get(nodesToCheck.size() - 1).getEndOffset()) {

						nodesToCheck.add(controller.getNodeAtOffset(offsetTest));
					}
				}

			} else {
				// they are from the same element
				nodesToCheck.add(endNode);
			}

			for (AuthorNode node : nodesToCheck) {
				if (shouldProtectNode(node)) {
					allowKeystroke = false;
					break;
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (allowKeystroke) {
			super.surroundInText(filterBypass, header, footer, startOffset, endOffset);

			for (AuthorNode node : nodesToCheck) {
				markNodeOrAncestorAsChanged(node);
			}
		}
	}

	/**
	 * Determines if the surroundWithNode() operation should be prevented
	 * protected. If not, updates the node changed attribute value
	 */
	@Override
	public void surroundWithNode(AuthorDocumentFilterBypass filterBypass, AuthorNode node, int startOffset, int endOffset,
			boolean leftToRight) {

		ArrayList<AuthorNode> nodesToCheck = new ArrayList<AuthorNode>();

		AuthorNode startNode = null;
		AuthorNode endNode = null;
		boolean allowKeystroke = true; // default to allowing removal, unless we

		// encounter a protected node

		try {
			startNode = controller.getNodeAtOffset(startOffset);
			endNode = controller.getNodeAtOffset(endOffset);

			if (!endNode.isDescendentOf(startNode)) {
				// they are NOT from the same element ==> drill DOWN checking
				// offsets between start and end offsets of the delete request

				// add the start node, as we don't generally check for its
				// children
				nodesToCheck.add(startNode);

				for (int offsetTest = startOffset; offsetTest <= endOffset; offsetTest++) {
					// is this offset within a different node other than the
					// last one we are checking?

					if (controller.getNodeAtOffset(offsetTest).getEndOffset() != nodesToCheck
							.get(nodesToCheck.size() - 1).getEndOffset()) {

						nodesToCheck.add(controller.getNodeAtOffset(offsetTest));
					}
				}

			} else {
				// they are from the same element
				nodesToCheck.add(endNode);
			}

			for (AuthorNode checkNode : nodesToCheck) {
				if (shouldProtectNode(checkNode)) {
					allowKeystroke = false;
					break;
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (allowKeystroke) {
			super.surroundWithNode(filterBypass, node, startOffset, endOffset, leftToRight);

			for (AuthorNode checkNode : nodesToCheck) {
				markNodeOrAncestorAsChanged(checkNode);
			}
		}

	}

	/** @return true when the node at any offset from start to end, both included, is protected */
	private boolean protectsAnyOffset(int startOffset, int endOffset) throws BadLocationException {
		for (int offsetTest = startOffset; offsetTest <= endOffset; offsetTest++) {
			if (shouldProtectNode(controller.getNodeAtOffset(offsetTest))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Member method of ObviviaDocumentFilter. Determines if the specified
	 * AuthorNode should be protected from further changes
	 * 
	 * @param nodeToProtect
	 *            The Author Mode's AuthorNode that should be compared against
	 *            the protection rules
	 * @return true if the node should be protected, false, if protection
	 *         settings were not met
	 */
	private boolean shouldProtectNode(AuthorNode nodeToProtect) {
		AttrValue attrReadOnly = null;

		AuthorNode nodeTest = null;
		boolean protect = false;

		if (nodeToProtect != null && performReadOnlyLogic) {
			nodeTest = nodeToProtect;

			// walk UP the ancestor tree checking read only attribute

			// have to do this, as the startNode may be a text node type and
			// only
			// elements can have attributes. Once we verify the textNode is not
			// marked readonly, then we walk up the tree looking for other
			// ancestors that are readonly

			while (nodeTest != null) {
				if (nodeTest.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
					attrReadOnly = ((AuthorElement) nodeTest).getAttribute(readOnlyAttributeName);

					// The match is exact and case-sensitive; an attribute present with any other
					// value does not protect.
					if (attrReadOnly != null && attrReadOnly.getValue().equals(readOnlyTriggerValue)) {
						protect = true;
						break;
					}
				}
				nodeTest = nodeTest.getParent();
			}
		}

		return protect;
	}

	/**
	 * Member method of ObviviaDocumentFilter. Generic call to mark a node as
	 * "changed" and record that "changed" state as an attribute
	 * 
	 * @param nodeChanged
	 *            The Author Mode's AuthorNode that represents the node that has
	 *            been changed and needs to be marked with an attribute change
	 */
	private void markNodeOrAncestorAsChanged(AuthorNode nodeChanged) {
		AttrValue attrChanged = null;

		AuthorNode nodeTest = null;

		// Change marking also needs read-only logic enabled, so with no read-only attribute name
		// configured nothing is ever marked as changed, even if change tracking is configured.
		if (performDocumentChangedLogic && nodeChanged != null && performReadOnlyLogic && !markingChange) {
			nodeTest = nodeChanged;

			// walk UP the ancestor tree checking/marking the readonly host
			// element as changed
			while (nodeTest != null) {
				if (nodeTest.getType() == AuthorNode.NODE_TYPE_ELEMENT) {
					attrChanged = ((AuthorElement) nodeTest).getAttribute(docChangedAttributeName);

					if (attrChanged != null && attrChanged.getValue().equals(docUnchangedValue)) {
						// This goes through the controller rather than a bypass, so the write
						// passes back through this filter's setAttribute.
						markingChange = true;
						try {
							controller.setAttribute(docChangedAttributeName, new AttrValue(docChangedValue), (AuthorElement) nodeTest);
						} finally {
							markingChange = false;
						}
						break;
					}
				}
				nodeTest = nodeTest.getParent();
			}
		}

	}

}
