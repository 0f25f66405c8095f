/*
 * Maps a module identifier, a module object or a window to a 48x48 icon resource path, with a
 * suite icon as the fallback. iconPathFor first switches on ModuleId and then tests module and
 * window types. If the result is still the fallback and the argument is a Stage, it hands off to
 * iconPathForStage. That walk checks the stage and then each owning Stage in turn, so a dialog
 * owned by a processor window gets the processor icon.
 */
package bratenia.ccma.model.math;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.CustomizerWindow;
import bratenia.ccma.libman.LibManWindow;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.prefman.PrefManWindow;
import bratenia.ccma.prefman.PreferencesManager;
import bratenia.ccma.processor.ProcessorModule;
import bratenia.ccma.processor.ProcessorWindow;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.ProfilerDocumentWindow;
import bratenia.ccma.metacompound3.RefCardModule;
import bratenia.ccma.metacompound3.RefEditorWindow;
import bratenia.ccma.simulator.Simulator;
import bratenia.ccma.simulator.SimulatorWindow;

import javafx.stage.Stage;
import javafx.stage.Window;

/*
 * Resolves the 48x48 icon resource path for a module, module object or stage.
 */
final class IconResolver  {

    
    String iconPathFor(final Object obj) {
        // Fallback icon, returned for null, unrecognised types, ModuleId constants without a case,
        // and stages whose owner chain matches nothing.
        String icon = "/graphics/icons/nmrSuite/48x48/nmr.suite.png";

        if (obj instanceof ModuleId) {
            switch ((ModuleId)obj) {
                case PROFILER:
                    icon = "/graphics/icons/profiler/48x48/profiler.png";
                    break;
                case CUSTOMIZER:
                    icon = "/graphics/icons/customizer/48x48/customizer.png";
                    break;
                case SIMULATOR:
                    icon = "/graphics/icons/simulator/48x48/simulator.png";
                    break;
                case PROCESSOR:
                    icon = "/graphics/icons/processor/48x48/processor.png";
                    break;
                // REFEDITOR falls through to share the library-manager icon, as RefCardModule and
                // RefEditorWindow do below.
                case REFEDITOR:
                case LIBMAN:
                    icon = "/graphics/icons/libman/48x48/libman.png";
                    break;
                case PREFMAN:
                    icon = "/graphics/icons/common/48x48/preferences.png";
                    break;
            }
        } else
        if (obj instanceof ProfilerWindow) { 
            // Object checks mix module classes and window classes; the stage walk below tests its
            // own, separate list of window types.
            icon = "/graphics/icons/profiler/48x48/profiler.png";
        }
        else    if (obj instanceof CustomizerController) {           
            icon = "/graphics/icons/customizer/48x48/customizer.png";
        }
        else if (obj instanceof Simulator) {           
            icon = "/graphics/icons/simulator/48x48/simulator.png";
        } 
        else      if (obj instanceof ProcessorModule) {           
            icon = "/graphics/icons/processor/48x48/processor.png";
        }
        else      if (obj instanceof LibmanModule || obj instanceof RefCardModule) {           
            icon = "/graphics/icons/libman/48x48/libman.png";
        }
        else      if (obj instanceof PreferencesManager) {           
            icon = "/graphics/icons/common/48x48/preferences.png";
        }
        
        // still the default icon: look at the stage and its owners
        if (icon == "/graphics/icons/nmrSuite/48x48/nmr.suite.png" && obj instanceof Stage) {
            // Reached only when no branch above replaced the fallback and the argument is a Stage;
            // a null from the walk means no stage in the chain matched.
            String stageIcon = iconPathForStage((Stage)obj);
            icon = (stageIcon != null) ? stageIcon : "/graphics/icons/nmrSuite/48x48/nmr.suite.png";
        }
        
        return icon;
    }

    private
    String iconPathForStage(Stage window) {
        // Null serves both as "not found" and as the loop's continue condition.
        String icon = null;
        
        // Each pass tests the current stage and then moves to its owner; a dialog owned by a
        // SimulatorWindow misses on the first pass and matches on the second.
        do {
            if (window instanceof ProfilerDocumentWindow) {
                icon = "/graphics/icons/profiler/48x48/profiler.png";
            }
            else if (window instanceof CustomizerWindow) {
                icon = "/graphics/icons/customizer/48x48/customizer.png";
            }
            else if (window instanceof SimulatorWindow) {
                icon = "/graphics/icons/simulator/48x48/simulator.png";
            }
            else if (window instanceof ProcessorWindow) {
                icon = "/graphics/icons/processor/48x48/processor.png";
            }
            else if (window instanceof LibManWindow || window instanceof RefEditorWindow) {
                icon = "/graphics/icons/libman/48x48/libman.png";
            }
            else if (window instanceof PrefManWindow) {
                icon = "/graphics/icons/common/48x48/preferences.png";
            }
            
            Window owner = window.getOwner();
            
            // The walk stops when a stage has no owner or its owner is not a Stage.
            if (owner instanceof Stage) {
                window = (Stage) owner;
            } else {
                window = null;
            }
            
        } while (window != null && icon == null);
        
        // Null when nothing in the chain matched.
        return icon;
    }
}
