/*
 * Captures the profiler window's model as a CNX file that can be written to a path later. The
 * constructor rejects a model without CNX details or a spectrum. It then builds new CnxDetails,
 * Spectrum2 and MetaProfile objects from the model's values and keeps them in one CnxFile, which
 * write hands to CnxFiles.writeCnx.
 */
package bratenia.ccma.profiler.overlay;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import bratenia.ccma.annotation.MetaProfile;
import java.util.ArrayList;
import java.util.List;

public final class FileSelector implements CacheWriter
{
  private final CnxFile filter;

  public FileSelector(ProfilerWindow target)
  {
    // Fails fast before any model access; the state check below throws IllegalStateException
    // instead, when the CNX details or spectrum are missing.
    Preconditions.checkNotNull(target);
    OverlaySettings model = target.getModel();
    if (model.getCnxDetails() == null || model.getSpectrum() == null)
      throw new IllegalStateException();

    ArrayList<MetaProfile> files = new ArrayList<>();
    // An empty profile list still gives a CnxFile; it just holds no profiles.
    model.getMetaProfiles().forEach((k) -> {
      files .add(new MetaProfile(k));
    });

    filter = new CnxFile(new CnxDetails(model.getCnxDetails()), new Spectrum2(model.getSpectrum()), files);
  }

  /*---------------------------------
   *
   * METHODS - CacheWriter
   *
   *-------------------------------*/

  @Override
  public boolean write(Path out)
  {
    // Returns writeCnx's result unchanged and passes the same CnxFile on every call.
    return CnxFiles.writeCnx(out, filter);
  }
}
