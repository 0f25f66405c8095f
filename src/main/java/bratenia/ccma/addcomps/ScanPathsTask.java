package bratenia.ccma.addcomps;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.cluster.key.CompoundKey;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.pack.PackDetails;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.device.CompoundImporter.FileKind;
import bratenia.ccma.device.DeviceSpec;
import bratenia.ccma.device.ReferencePacks;
import bratenia.ccma.dialog.MessageDialog;
import bratenia.ccma.ui.wizard.FileScanTask;
import bratenia.ccma.ui.wizard.WizardPage;
import bratenia.ccma.filechooser.FileType;
import bratenia.ccma.libman.LibManMessages;
import bratenia.utils.log.Log;
import bratenia.utils.progress.CancelCheck;

import com.google.common.collect.BiMap;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Task running within the Add File(s) wizard page 1 file chooser that scans
 * each given Path, seeing which are processable by the libman. Matching files
 * are counted and saved in the model.
 *
 */
class ScanPathsTask extends FileScanTask<AddCompsModel>
{
    private final Set<Path> scannedPaths = Sets.newHashSet(); // matching files
    private final Set<String> packNames = new HashSet<>(); // names of packs
    private final Set<UUID> componentIds = new HashSet<>();// hashsums of the sets of component ids for the packs
    private int packCount = 0; // nbr of component packs found to be matches
    private int cnxCount = 0;// nbr of CNX files found to be matches
    private int xcpdCount = 0; // nbr of XCPD files found to be matches
    private boolean sawUnknownSealed = false;

    ScanPathsTask(ChooseFilesStep wizard, Path[] chosenFiles)
    {
        super(wizard, chosenFiles, new ChooseFilesStep.CompsFileMatcher());
    }

    /**
     * Analyzes the given files, counting all matchable files.
     */
    @Override
    protected void processFiles(Set<Path> files)
    {
        // Set only for packs that PackFiles.read could not parse; it triggers one warning dialog
        // after the loop instead of one per file.
        boolean failedPacks = false;

        final CancelCheck cancelCheck = getProgress().getCancelHandler();

        for (Path path : files)
        {
            // Cancellation is checked once per file, so a file already being read finishes before
            // the loop stops; fillResult then resets the model.
            if (cancelCheck.isCancelled()) // detect cancelation
            {
                setCancelled(true);
                break;
            }

            // The file kind is chosen before the try, so an exception thrown here is not caught by
            // the per-file handler below.
            final FileKind kind = FileKind.detect(path);
            assert kind != null;

            try
            {
                switch (kind)
                {
                    case PACKFILE:
                        final PackDetails packetails = PackFiles.read(path);
                        if (packetails != null)
                        {
                            final String packName = packetails.getName();
                            final UUID sealId = packetails.getSealId();

                            // Note whether any pack is sealed by a device
                            // that we don't know about.
                            if (!sawUnknownSealed && sealId != null)
                            {
                                // Once one unknown seal is found the flag stays true, and the
                                // guard above skips further DeviceSpec lookups for later packs.
                                sawUnknownSealed = (DeviceSpec.fromUuid(sealId) == null);
                            }

                            // Save the digest of the set of UUIDs of each comppack.
                            final BiMap<CompoundKey, String> mappings = packetails.getMappings();
                            // A pack with no mappings is still counted and named but adds no
                            // digest, so componentIds can hold fewer entries than packCount.
                            if (!mappings.isEmpty())
                            {
                                final UUID digest = ReferencePacks.digestUuid(mappings.keySet());
                                // Packs with the same set of component ids give the same digest,
                                // so the set holds each distinct id set once.
                                componentIds.add(digest);
                            }

                            ++packCount;
                            scannedPaths.add(path);
                            // Names go into a set, so two packs with the same name add one name
                            // while packCount still rises by two.
                            packNames.add(packName);
                        }
                        else
                        {
                            failedPacks = true;
                        }
                        break;

                    case CNXLIB:
                    case CNXFILE:
                        boolean countCnx = true;

                        // plain CNX files are only counted when CnxFiles accepts them
                        if (kind == FileKind.CNXFILE)
                        {
                            // CNXLIB entries are always counted; only CNXFILE entries must pass
                            // this check.
                            countCnx = CnxFiles.isLegacyFormat(path);
                        }

                        if (countCnx)
                        {
                            cnxCount++;
                            scannedPaths.add(path);
                        }
                        break;

                    case XCPDFILE:
                        xcpdCount++;
                        scannedPaths.add(path);
                        break;

                    default:
                        // other kinds are not counted
                }
            }
            catch (Exception e)
            {
                // skip ths file, treating as unprocessable
                Log.logObject("WARNING: error encountered while scanning: " + path.toAbsolutePath());
            }
        }

        // Both dialogs are shown from the scan itself, after every file has been examined, and
        // also when the loop stopped on cancel.
        if (sawUnknownSealed)
        {
            // Warn the user that some packs are sealed by a device that is not known.
            MessageDialog.showMessage(
                    getWizard().getWizard().getStage(),
                    LibManMessages.printf(
                            LibManMessages.addCompsWiz1UnknownSealedPackDialogMsg$,
                            BuildInfo.getMarketingName()),
                    LibManMessages.addCompsWiz1UnknownSealedPackDialogSummary$,
                    MessageDialog.warningIcon,
                    true);
        }

        if (failedPacks)
        {
            MessageDialog.showMessage(
                    getWizard().getWizard().getStage(),
                    LibManMessages.addCompsWiz1FailedPackDialogMsg$,
                    LibManMessages.addCompsWiz1FailedPackDialogSummary$,
                    MessageDialog.warningIcon,
                    false);
        }
    }

    /** Stores the scan results in the model, or resets the model when the scan was cancelled. */
    @Override
    protected void onComplete()
    {
        // The host model is cast to AddCompsModel, so a host with a different model type fails
        // here with ClassCastException.
        AddCompsModel ac = getWizard().getWizard().getModel();

        if (!isCancelled())
        {
            ac.setSourceFiles(scannedPaths);
            ac.setPackfileNames(packNames);
            ac.setNumCompPacks(packCount);
            ac.setNumLegacySources(cnxCount);
            ac.setNumLooseXcpd(xcpdCount);
            ac.setPackPrints(componentIds);
            ac.setUnknownSealedPack(sawUnknownSealed);
        }
        else
        {
            // On cancel the chosen files are cleared too, so no partial scan result stays in the
            // model.
            ac.setChosenFiles((Path[])null);
            ac.setSourceFiles(new HashSet<>());
            ac.setPackfileNames(new HashSet<>());
            ac.setNumCompPacks(0);
            ac.setNumLegacySources(0);
            ac.setPackPrints(new HashSet<>());
            ac.setNumLooseXcpd(0);
            ac.setUnknownSealedPack(false);
        }
    }

    @Override
    protected String getMessage()
    {
        return LibManMessages.addCompsWiz1DelayTxt$;
    }

    protected ChooseFilesStep getWizard()
    {
        return (ChooseFilesStep)super.getPage();
    }

    @Override
    protected boolean shouldSkip()
    {
        boolean hasXcpd = true;
        for (Path path : getPaths())
        {
            if (!FileType.XCPD.matchesFile(path))
            {
                hasXcpd = false;
                break;
            }
        }
        // True only when the base class agrees and every path matches the XCPD type; with no paths
        // the loop leaves hasXcpd true.
        return super.shouldSkip() && hasXcpd;
    }

    @Override
    protected WizardPage getPage()
    {
        return getWizard();
    }
}
