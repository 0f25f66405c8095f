/*
 * Runs the add/subtract workflow under the overlay-lines tab's lock. It shows the dialog and,
 * unless that is cancelled, builds the first spectrum from the open document or its file and reads
 * the second from the chosen file. It then adds factor times the second to the first point by
 * point and renames the result. Finally it writes the result to the destination, using the first
 * file's details and meta profile. The lock, keyed by the class name, is released in finally.
 */
package bratenia.ccma.export.jcamp.arithmetic;

import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.math.FidUtils;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.dialog2.ButtonDialog;
import bratenia.ccma.overlaylines.OverlayLinesTab;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;

public class AddSubtractTask extends BackgroundTask
{
    private final ProcessorModule context;
    private AddSubtractParams params = null;

    public AddSubtractTask(ProcessorModule context)
    {
        super(false, false);

        // preconditions
        Preconditions.checkNotNull(context);

        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        final String token = getClass().getName();

        // Requested before the try, so the finally block runs only after this call has returned.
        context.getOverlayLinesTab().requestLock(token);

        try
        {
            ButtonDialog<AddSubtractParams> dialog = new AddSubtractDialog(context).show();
            if (dialog.isCancelled())
                setCancelled(true);
            else
            {
                params = dialog.getResult();
                Log.logObject(params.toString());
   
                // Do the calculation. A document not written yet (a spectrum just converted) is
                // taken as it is open.
                OverlayLinesTab document = context.getOverlayLinesTab();
                CnxFile cnx = document.getFile().isReadOnly() ? CnxFiles.readCnx(params.getSourceFile())
                        : new CnxFile(document.getCnxDetails(), document.getSpectrum(), document.getMetaProfiles());
                Spectrum2 newSpectrum = new Spectrum2(cnx.getSpectrum());
                newSpectrum.load(false, true);
                double[] summed = newSpectrum.getData();
                
                Spectrum2 add_spectrum = (Spectrum2) CnxFiles.readSpectrum(params.getAddedFile());
                add_spectrum.load(false, true);
                double[] summand = add_spectrum.getData();
                
                Log.logObject("doing the calculation with k= " + params.getFactor().doubleValue());
                double k = params.getFactor();
                // Loops over the first spectrum's length, and the dialog rejects second files
                // whose point count differs. With a factor of -1, values 10 and 4 give 6.
                for (int i=0; i<summed.length; i++)
                {
                    summed[i] += k * summand[i];
                }
                
                FidUtils.populateFidModel(newSpectrum, summed);
                
                // change the name
                String newName = newSpectrum.getName() + "\nFrom the " + 
                                 (k >= 0? "addition " : "subtraction ");
                newName += "of " + FileUtils.getFileName(params.getSourceFile()) + " and "
                         + FileUtils.getFileName(params.getAddedFile()) + " with factor= " + k;
                newSpectrum.setName(newName);
                
                // save
                Log.logObject("saving " + params.getDestinationFile());
                CnxFiles.writeCnx(params.getDestinationFile(), 
                                  new CnxFile(cnx.getDetails(), newSpectrum, cnx.getMetaprofile()));
            }            
        } finally
        {
            context.getOverlayLinesTab().releaseLock(token);
        }
    }
}
