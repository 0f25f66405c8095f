/*
 * CacheWriter that captures the open document when constructed and later writes it to any path
 * passed to write. Construction builds new CnxDetails, Spectrum2 and MetaProfile objects from the
 * document's own and wraps them in a CnxFile. write returns the result of CnxFiles.writeCnx.
 */
package bratenia.ccma.processor.action;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.application.cache.CacheWriter;
import bratenia.ccma.cnxfile.CnxDetails;
import bratenia.ccma.cnxfile.CnxFile;
import bratenia.ccma.cnxfile.CnxFiles;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.overlaylines.OverlayLinesTab;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class DocumentPathFilter implements CacheWriter {
  private final CnxFile cnxFile;

  public DocumentPathFilter(ProcessorModule context) {
    checkNotNull(context);
    OverlayLinesTab docDirs = context.getOverlayLinesTab();
    // Construction throws IllegalStateException when no file or no spectrum is open.
    if (docDirs.getFile() == null || docDirs.getSpectrum() == null) {
      throw new IllegalStateException();
    }
    ArrayList<MetaProfile> dupMetaProfiles = new ArrayList<>();
    docDirs.getMetaProfiles().forEach(meta -> dupMetaProfiles.add(new MetaProfile(meta)));
    this.cnxFile = new CnxFile(
        new CnxDetails(docDirs.getCnxDetails()),
        new Spectrum2(docDirs.getSpectrum()),
        dupMetaProfiles);
  }

  @Override
  public boolean write(Path targetFile) {
    return CnxFiles.writeCnx(targetFile, this.cnxFile);
  }

}
