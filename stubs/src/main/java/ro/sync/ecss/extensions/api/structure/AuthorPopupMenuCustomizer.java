package ro.sync.ecss.extensions.api.structure;

import ro.sync.ecss.extensions.api.AuthorAccess;

/**
 * Stand-in for the Oxygen XML Editor's customizer of an Author page's contextual menu, called each
 * time the menu is shown.
 */
public interface AuthorPopupMenuCustomizer {
	/** @param popUp the menu about to be shown (a JPopupMenu), which the customizer may change */
	void customizePopUpMenu(Object popUp, AuthorAccess authorAccess);
}
