/*
 * Progress source that passes every value to BaseProgressListener but fires CompletenessListener
 * callbacks only when progress has moved at least 0.001 from the last notified value.
 */
package bratenia.ccma.core.ui.dialog.progress;

import bratenia.utils.fxthread.ListenerRegistry;
import bratenia.utils.progress.BaseProgressListener;

class ProgressTracker extends BaseProgressListener {
    interface CompletenessListener {
        void completenessChanged();
    }
    private final ListenerRegistry<CompletenessListener> listeners = new ListenerRegistry<>();
    private double completeness = 0;

    @Override
    public void setProgress (double percent) {
        boolean notify = false;
        synchronized (this) {
            // Listeners are only told about changes of at least a thousandth.
            double thousands = Math.abs(completeness - percent) * 1000;
            super.setProgress(percent);
            if (thousands >= 1) {
                notify = true;
                completeness = percent;
            }
        }
        if (notify) {
            listeners.fireAll(CompletenessListener::completenessChanged);
        }
    }

    void addListener(CompletenessListener listener) {
        listeners.addWildcard(listener);
    }

    void removeListener(CompletenessListener listener) {
        listeners.removeListener(listener, new Object[0]);
    }
}
