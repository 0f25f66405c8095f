package bratenia.ccma.ui.wizard;

import bratenia.ccma.dualist.StatusMessage;

/**
 * Receives the state changes of one {@link WizardPage}. Register with
 * {@link WizardPage#addListener(ListenerHandle)}; {@link PageRefreshListener} lets a listener
 * pick only the changes it cares about.
 */
public interface ListenerHandle {

    /** The id of the step that follows the page changed. */
    void onNextStepChanged(String stepId);

    /** Whether the page is part of the wizard's path changed. */
    void onIncludedChanged(String stepId);

    /** The page started or stopped a background job. */
    void onBusyChanged();

    /** Whether the page is complete changed. */
    void onCompleteChanged(String stepId);

    /** The status message of the page changed. */
    void onStatusChanged(StatusMessage oldStatus, StatusMessage newStatus);

    /** The title (header) of the page changed. */
    void onTitleChanged();

    /** The page asks its parts to bring themselves up to date: it was shown or its busy state changed. */
    void onRefresh();
}
