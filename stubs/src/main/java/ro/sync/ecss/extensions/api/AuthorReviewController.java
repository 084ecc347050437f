package ro.sync.ecss.extensions.api;

/**
 * Stand-in for the Oxygen XML Editor's review controller of an Author page: change tracking.
 */
public interface AuthorReviewController {
	boolean isTrackingChanges();

	void toggleTrackChanges();
}
