/*
 * Converts compound zip files chosen by the user into reference pack files written beside them.
 * For each file in turn it reads the compounds, finds the device spec from a digest of their keys
 * to get a series, parses a frequency from the file name, and writes the pack. Every failure shows
 * an error dialog and marks the task cancelled; that flag is checked before each later step, so
 * processing stops at the first failing file. The work sits between beginTask and endTask on the
 * selection state, and endTask is called from finally.
 */
package bratenia.ccma.d.b.a.packfile;

import bratenia.ccma.compound.Compound;
import bratenia.ccma.device.DeviceSpec;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.filechooser.FileDialog;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.core.ui.dialog.progress.ProgressHandle;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman2.CompoundSelectionState;
import bratenia.ccma.pack.PackFiles;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Task that reads compound zipfiles and writes them as reference packfiles associated with a magnet frequency.
 *
 */
public class PackfileImportTask extends BackgroundTask {

    private final LibmanModule app;

    /**
     * @param target    the module target, which must not be null
     */
    public PackfileImportTask(LibmanModule target) {
        super(false, false);
        Preconditions.checkNotNull(target);
        this.app = target;
    }

    @Override
    public void run() {
        super.run();

        CompoundSelectionState state = app.getModel();
        state.beginTask(getClass().getName());
        // Starts as the EMPTY handle so the close in finally is valid even if no dialog was ever
        // opened.
        ProgressHandle ph = ProgressHandle.EMPTY;

        try {
            FileDialog ffd = new FileDialog(app.getDefaultDirectory());
            ffd.getFilters().add(FileDialog.createFilter("Compound Zipfile", FileType.ZIP.getExtension()));
            List<Path> filenames = ffd.chooseOpenFiles(app.getWindow());
            // A null list means the file chooser was dismissed.
            setCancelled(filenames == null);

            if (!isCancelled()) {
                for (Path filename: filenames) {
                    if (isCancelled()) {
                        break;
                    }

                    // Replaced by the read result. The empty list survives only when the task is
                    // already cancelled, and it is then never used.
                    List<Compound> compounds = new LinkedList<>();

                    if (!isCancelled()) {
                        // read in all the compounds in each zipfile
                        ph = ProgressHandle.create("Reading compounds...", app.getWindow());
                        compounds = PackFiles.readEntries(filename);
                        ph.close();

                        // readEntries signals an unreadable zip with null, which stops this file
                        // and every file after it.
                        if (compounds == null) {
                            setCancelled(true);
                            MessageDialog.showMessage(app.getWindow(),
                                "Unable to read zipfile " + FileUtils.fileNameOf(filename) + " as a compound pack.",
                                "Error Encountered", MessageDialog.warningIcon, false);
                        }
                    }

                    // try to find a matching magnet association for the compounds
                    Integer refSeries = null;
                    if (!isCancelled()) {
                        refSeries = lookupFrequency(compounds, filename);
                    }

                    // try to parse the frequency from the zipfile name
                    Integer freq = null;
                    if (!isCancelled()) {
                        freq = parseFrequency(filename);
                    }

                    // write out the compounds as a packfile that is associated with the magnet
                    if (!isCancelled()) {
                        ph = ProgressHandle.create("Writing packfile...", app.getWindow(), ProgressHandle.CancelMode.CANCEL, true);
                        writePackfile(filename, compounds, freq, refSeries, ph);
                        ph.close();
                    }
                }
            }
        } finally {
            ph.close();
            state.endTask(getClass().getName());
        }

    }

    private Integer lookupFrequency(Collection<Compound> compounds, Path filename) {
        // The compound keys are digested into a UUID. When no device spec exists for that digest,
        // fromUuid gives null, and the dialog reports the compounds as not yet fingerprinted.
        DeviceSpec magnet = DeviceSpec.fromUuid(ReferencePacks.digestUuid(Collections2.transform(compounds, Compound::getKey)));
        if (magnet == null) {
            MessageDialog.showMessage(app.getWindow(),
                "The compounds in " + FileUtils.fileNameOf(filename) +
                " have not been fingerprinted yet!\n Please record their fingerprint in LibraryUtils and run this\n feature again.",
                "Error Encountered", MessageDialog.warningIcon, false);
            setCancelled(true);
        }
        // Returns the device's series, which run passes to writePackfile as refSeries.
        return magnet == null ? null : magnet.getSeries();
    }

    private Integer parseFrequency(Path filename) {
        Integer freq = null;

        // The whole file name must hold exactly one run of 3 or 4 digits. Example: "ref_400.zip"
        // yields 400, while "pack1_400.zip", "12.zip" and "40000.zip" do not match.
        Matcher matcher = Pattern.compile("\\D*?(\\d{3,4})\\D*").matcher(FileUtils.fileNameOf(filename).toString());
        if (matcher.matches()) {
            String freqStr = matcher.group(1);
            if (freqStr != null) {
                try {
                    freq = Integer.parseInt(freqStr);
                } catch (NumberFormatException e) {
                    freq = null;
                }
            }
        }

        if (freq == null) {
            MessageDialog.showMessage(app.getWindow(),
                "Source filename must be an integer that defines the pack's magnet frequency.",
                "Error Encountered", MessageDialog.warningIcon, false);
            // Without a frequency the task is cancelled, so writePackfile is never reached with a
            // null.
            setCancelled(true);
        }

        return freq;
    }

    /**
     * freq and refSeries are unboxed from Integer at the call. run calls this only when neither
     * lookup cancelled the task, so both are non-null.
     */
    private void writePackfile(Path filename, Collection<Compound> compounds,
        int freq, int refSeries, ProgressHandle ph) {

        // write out an associated packfile
        String packName = ReferencePacks.describeReference(freq, refSeries);
        // The pack goes into the source zip's directory, named by describeReference plus the pack
        // extension.
        Path packFile = filename.getParent().resolve(packName + FileType.PACK.getExtension());

        boolean packOK = PackFiles.write(packFile,
            packName,                       // description
            compounds,                      // compounds
            compounds.size(),
            true,
            ph.getCancelHandler(),
            ph.getProgressSource());

        // A false return cancels the task and shows the name of the pack file that failed.
        if (!packOK) {
            setCancelled(true);
            MessageDialog.showMessage(app.getWindow(),
                "Unable to write reference packfile: " + FileUtils.fileNameOf(packFile),
                "Error Encountered", MessageDialog.warningIcon, false);
        }
    }

}
