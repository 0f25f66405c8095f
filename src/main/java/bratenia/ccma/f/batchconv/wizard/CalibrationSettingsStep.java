/*
 * Shows the option editor for the chosen file type and writes its settings into the shared model.
 * A model listener on FILETYPE swaps in a BaselineOptionsView for the new type: it moves the
 * option and result listeners from the old view to the new one and replaces the page content.
 * Edits to the view's options become the model's conversion, and each change refreshes the
 * summary, status and completion. On dispose the current view is detached, applied unless the
 * wizard was cancelled, and then disposed.
 */
package bratenia.ccma.f.batchconv.wizard;

import bratenia.ccma.conversion.ConversionSettings;
import bratenia.ccma.dualist.StatusMessage;
import bratenia.ccma.converter.base.BaselineOptionsView;
import bratenia.ccma.converter.base.FileType;
import bratenia.ccma.notify.StateListener;
import bratenia.ccma.dualist.StatusPanel;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.processor.Messages;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class CalibrationSettingsStep extends WizardPage<BatchConversionModel> {
	private StateListener stateListener;
	private ChangeListener<ConversionSettings> conversionListener;
	private ChangeListener<StatusMessage> viewListener;

	CalibrationSettingsStep(BatchConversionWizard wiz) {
		super("ChooseCalibSettingsStep", wiz,
				Messages.printf(Messages.batchConvWiz3Summary$,
						wiz.getModel().getFileType().getDescription()));
		bindListeners();
	}

	@Override
	protected void onDispose() {
		detachConversion();
	}

	@Override
	protected void onEnter() {
		super.onEnter();
		updateSummary();
	}

	private void bindListeners() {
		final BatchConversionModel model = getWizard().getModel();

		conversionListener = (final ObservableValue<? extends ConversionSettings> observable,
				final ConversionSettings oldValue, final ConversionSettings newValue) -> {
			// Null options are not written, since setConversion rejects null; the model keeps its
			// previous conversion.
			if (newValue != null) {
				model.setConversion(newValue);
			}
			updateSummary();
		};

		viewListener = (final ObservableValue<? extends StatusMessage> observable,
				final StatusMessage oldValue, final StatusMessage newValue) -> {
			updateSummary();
		};

		stateListener = new StateListener() {
			// Remembers the view this listener installed, so it can be unhooked when the type
			// changes again.
			private BaselineOptionsView view = null;

			@Override
			public void stateChanged(Object changed) {
				if (BatchConversionModel.Property.FILETYPE.equals(changed)) {
					final BaselineOptionsView newView;
					// UNKNOWN gets no view, which leaves the page content empty.
					if (model.getFileType() == FileType.UNKNOWN) {
						newView = null;
					} else {
						newView = BaselineOptionsView.forFormat(model.getFileType());
					}

					// The old view is unhooked and disposed before the new one is attached, so it
					// stops updating the model.
					if (view != null) {
						view.getOptionsProperty().removeListener(conversionListener);
						view.getResultProperty().removeListener(viewListener);
						getChildren().clear();
						view.dispose();
					}
					view = newView;
					if (view != null) {
						view.getOptionsProperty().addListener(conversionListener);
						view.getResultProperty().addListener(viewListener);
						getChildren().setAll(view.getViewPane());
					}
					// Publishes the view, or null, so that updateSummary and detachConversion can
					// reach it through the model.
					model.setConversionView(view);
					// Pushes the view's initial options at once, because a ChangeListener fires
					// only on later changes.
					if (view != null && view.getOptions() != null) {
						model.setConversion(view.getOptions());
					}
				}
				updateSummary();
			}
		};
		model.addStateListener(stateListener, BatchConversionModel.Property.FILETYPE);
	}

	private void detachConversion() {
		final BatchConversionModel model = getWizard().getModel();
		// Removed first, so no FILETYPE change can install a new view while teardown is under way.
		model.removeStateListener(stateListener);

		final BaselineOptionsView finalConversionView = model.getConversionView();
		if (finalConversionView != null) {
			finalConversionView.getOptionsProperty().removeListener(conversionListener);
			finalConversionView.getResultProperty().removeListener(viewListener);
			getChildren().clear();
			model.setConversionView(null);
			// Applies the view's options only on a normal close; a cancelled wizard skips apply
			// and only disposes the view.
			if (!getWizard().isCancelled()) {
				finalConversionView.apply();
			} // else do nothing
			finalConversionView.dispose();
		}
	}

	private void updateSummary() {
		final BatchConversionModel model = getWizard().getModel();
		final FileType fileType = model.getFileType();
		final BaselineOptionsView conversionView = model.getConversionView();
		// Takes the status only from a view that reports itself valid; otherwise null is passed to
		// setStatus.
		final StatusMessage statusMsg = (conversionView == null || !conversionView.isValid()) ? null
				: conversionView.getResultProperty().get();
		if (fileType != FileType.UNKNOWN) {
			setSummary(Messages.printf(Messages.batchConvWiz3Summary$, fileType.getDescription()));
		}
		setStatus(statusMsg);
		// Completion is set only while this page is the current step, and it requires a view with
		// non-null options.
		if (getWizard().currentStep() == this) {
			setComplete(conversionView != null && conversionView.getOptions() != null);
		}
	}
}
