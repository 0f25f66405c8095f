package bratenia.ccma.license;

import bratenia.ccma.core.CommonMessages;
import bratenia.utils.log.Log;

import java.util.EnumSet;

/**
 * Features that a license can enable. Feature codes are grouped by hundreds per feature
 * category.
 */
public enum LicenseFeature {
  //Top level application features.
  //100-199
  DEBUG_ALLOWED(100, CommonMessages.licenseFeatureDebugMode$),
  /**
   * Codes need not be in declaration order or contiguous, for example 109 comes before 108 and 107
   * is unused; parse() matches on the code text only.
   */
  PROFILER(101, CommonMessages.licenseFeatureProfiler$),
  CUSTOMIZER(102, CommonMessages.licenseFeatureCustomizer$),
  SIMULATOR(103, CommonMessages.licenseFeatureSimulator$),
  LIBMAN(104, CommonMessages.licenseFeatureLibMan$),
  PROCESSOR(105, CommonMessages.licenseFeatureProcessor$),
  CMX_AUTHORING(106, CommonMessages.licenseFeatureCMXAuthoring$),
  CMX_FORMULA_EDITING(109, CommonMessages.licenseFeatureCMXEditing$),
  BETA(108, CommonMessages.licenseFeatureBeta$),

  //Top level application features relating to saving.
  //200-299
  PROFILER_SAVE(201, CommonMessages.licenseFeatureProfilerSave$),
  CUSTOMIZER_SAVE(202, CommonMessages.licenseFeatureCustomizerSave$),
  SIMULATOR_SAVE(203, CommonMessages.licenseFeatureSimulatorSave$),
  PROCESSOR_SAVE(204, CommonMessages.licenseFeatureProcessorSave$),

  //Internal Updater. Ability to update through the program.
  //300-399
  INTERNAL_UPDATER(300, CommonMessages.licenseFeatureInternalUpdater$),

  //Processor batch/configurable features
  //400-499
  PROCESSOR_BATCH_IMPORT(400, CommonMessages.licenseFeatureProcBatchImport$),
  PROCESSOR_BATCH_PROCESS(405, CommonMessages.licenseFeatureProcBatchProcess$),

  //Profiler batch/configuration features
  //450-499
  PROFILER_SPECTRAL_BINNING(450, CommonMessages.licenseFeatureProfSpecBinning$),
  PROFILER_BATCH_EDIT(455, CommonMessages.licenseFeatureProfBatchEdit$),

  //Profiler features restricted by license.
  //500-599
  PROFILER_RESTRICTED_FITTING(500, CommonMessages.licenseFeatureProfEvalFitting$),
  PROFILER_DM_EXPORT(550, CommonMessages.licenseFeatureProfDMExport$),

  //Benchtop features.
  //600-699
  BENCHTOP_RESTRICTED(600, CommonMessages.licenseFeatureBenchtop$);

  //Instance values
  private final int code;
  private final String label;

  private LicenseFeature(int code, String label) {
    this.code = code;
    this.label = label;
  }

  /**
   * Returned as text because parse() compares it against codes read as strings, for example 105
   * gives "105".
   */
  public String getCode() {
    return Integer.toString(code);
  }

  /**
   * Indicates if this license feature can be applied to the passed in LicenseLevel.
   */
  public boolean isAvailableFor(LicenseLevel level) {
    // Levels without a feature set give null from featuresFor(), so every feature is unavailable
    // for them.
    EnumSet<LicenseFeature> features = featuresFor(level);
    return features != null && features.contains(this);
  }

  /**
   * Returns null and logs a warning for an unknown or null code; callers must handle the null.
   */
  public static LicenseFeature parse(String code) {
    LicenseFeature found = null;
    for (LicenseFeature level : values()) {
      if (level.getCode().equals(code)) {
        found = level;
        break;
      }
    }

    if (found == null) {
      Log.logObject(
          "WARNING: unable to parse supplied string to a valid license feature: " + code);
    }

    return found;
  }

  /**
   * Returns the features available for the passed in license level, or null if it has none.
   */
  public static EnumSet<LicenseFeature> featuresFor(LicenseLevel level) {
    EnumSet<LicenseFeature> features = null;
    // Only NINETEEN has features; every other level, including new ones, falls to the default and
    // gets none. A null level throws NullPointerException from the switch.
    switch (level) {
      case NINETEEN:
        // PROFILER, CUSTOMIZER, SIMULATOR, LIBMAN and PROCESSOR are not in this set, so create()
        // strips them from any license.
        features = EnumSet.of(DEBUG_ALLOWED, PROFILER_SAVE, CUSTOMIZER_SAVE,
            SIMULATOR_SAVE, PROCESSOR_SAVE, CMX_AUTHORING, CMX_FORMULA_EDITING,
            BETA, INTERNAL_UPDATER, PROCESSOR_BATCH_IMPORT, PROCESSOR_BATCH_PROCESS,
            PROFILER_SPECTRAL_BINNING, PROFILER_BATCH_EDIT,
            PROFILER_RESTRICTED_FITTING, PROFILER_DM_EXPORT, BENCHTOP_RESTRICTED);
        break;
      default: //No features by default.
        break;
    }

    return features;
  }

}
