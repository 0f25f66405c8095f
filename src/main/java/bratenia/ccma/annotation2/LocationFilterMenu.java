/*
 * Builds the profiler graph's context menu, placing location filter items for the pointer's ppm
 * position ahead of the zoom items that ZoomMenu provides. Each time the menu opens, populateItems
 * converts the pointer's x position to ppm and writes it into the item labels and user data. It
 * then picks which items to insert by testing the quick-filter text for emptiness, for "@", and
 * for "[" or "]". The item actions later read the stored ppm and run a RangeLabelTask or a
 * SingleValueLabelTask on the window.
 */
package bratenia.ccma.annotation2;

import bratenia.ccma.experiment.Unit;
import bratenia.ccma.controls.menus.ActionMenuItem;
import bratenia.ccma.ui.format.PrecisionFormat;
import bratenia.ccma.model.math.ImageUtils;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.model.config.Spectrum2;
import bratenia.ccma.graph.canvas.GraphCanvas;
import bratenia.ccma.graph.canvas.ZoomMenu;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.tasks.RangeLabelTask;
import bratenia.ccma.tasks.SingleValueLabelTask;
import bratenia.ccma.g.a.b.quickfilter.QuickFilterManager;
import bratenia.utils.fxthread.BackgroundTask;
import bratenia.utils.range.DoubleRange;

import com.google.common.base.Preconditions;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

final class LocationFilterMenu extends ZoomMenu {
  /**
   * Loaded once for the class and shared by the graphics of all four items.
   */
  static final Image locationFilterIcon = 
      ImageUtils.loadImage("/graphics/icons/profiler/24x24/location.filter.png");
  private final ActionMenuItem compoundLocFilterItem = new ActionMenuItem();
  private final ActionMenuItem peakLocFilterItem = new ActionMenuItem();
  private final ActionMenuItem extraPeakLocFilterItem = new ActionMenuItem();
  private final ActionMenuItem extraMultipletLocFilterItem = new ActionMenuItem();
  private final ProfilerWindow context;
  private final PrecisionFormat formatter;
  
  public LocationFilterMenu(ProfilerWindow context) {
    super(context);
    // Throws IllegalArgumentException on a null window; this check runs after super, which has
    // already received the same argument.
    Preconditions.checkArgument(context != null);
    
    //set the window context
    this.context = context;
    //PPM formatter with at most three fraction digits
    this.formatter = new PrecisionFormat(Unit.PPM);
    this.formatter.setMaximumFractionDigits(3);
    //set the icons and actions of the location filter items
    this.compoundLocFilterItem.setGraphic(new ImageView(locationFilterIcon));
    this.compoundLocFilterItem.setOnAction((event) -> {
      // The value is the ppm stored by populateItems, so the filter uses the pointer position when
      // the menu opened, not at click time; the cast unboxes the stored Double.
      final double ppm = (double) this.compoundLocFilterItem.getUserData();      
      // A range whose two ends are equal, from ppm to ppm, covers the single position.
      RangeLabelTask task = new RangeLabelTask(context, new DoubleRange(ppm, ppm), true, false);
      context.runTask(task);
    });
    
    this.peakLocFilterItem.setGraphic(new ImageView(locationFilterIcon));
    this.peakLocFilterItem.setOnAction((event) -> {
      final double ppm = (double) this.peakLocFilterItem.getUserData();      
      SingleValueLabelTask task = new SingleValueLabelTask(context, ppm, true, false);
      context.runTask(task);
    });
    
    this.extraPeakLocFilterItem.setGraphic(new ImageView(locationFilterIcon));
    this.extraPeakLocFilterItem.setOnAction((event) -> {
      final double ppm = (double) this.extraPeakLocFilterItem.getUserData();
        BackgroundTask task;
        // The quick-filter text is tested again at click time. A single value is used when the
        // text holds "[" or "]", and a point range otherwise.
        if (setUp()) {
            task = new SingleValueLabelTask(context, ppm, true, true);
        } else {
            task = new RangeLabelTask(context, new DoubleRange(ppm, ppm), true, true);
        }
        context.runTask(task);
    });
    
    this.extraMultipletLocFilterItem.setGraphic(new ImageView(locationFilterIcon));
    this.extraMultipletLocFilterItem.setOnAction((event) -> {
      final double ppm = (double) this.extraMultipletLocFilterItem.getUserData();
      SingleValueLabelTask task = new SingleValueLabelTask(context, ppm, true, false);
      context.runTask(task);
    });
        
  }
  
  @Override
  protected boolean populateItems(Node owner) {
    final Point2D position = context.getProfilerView().getPointerPosition();
    final Spectrum2 spectrum = context.getModel().getSpectrum();
    // The pointer's x is mapped from view to visible graph coordinates and then from points to
    // ppm.
    final double graphX = ((GraphCanvas)context.getProfilerView()).toVisibleCoordinate(position.getX(), true);
    final double ppm = spectrum.convert(Unit.PTS, Unit.PPM, graphX);

    //label the location filter items with the pointer position
    this.compoundLocFilterItem.setText(ProfilerMessages.printf(ProfilerMessages.graphPopupMenuCmpLocFilterText$, 
                                                                this.formatter.format(ppm), Unit.PPM.getSymbol()));
    this.compoundLocFilterItem.setUserData(ppm);
    this.peakLocFilterItem.setText(ProfilerMessages.printf(ProfilerMessages.graphPopupMenuPeakLocFilterText$, 
                                                            this.formatter.format(ppm), Unit.PPM.getSymbol()));
    this.peakLocFilterItem.setUserData(ppm);
    // Uses the same "[" or "]" test as the click action, so the label and the task it runs agree
    // while the text is unchanged.
    if (setUp()) {
         this.extraPeakLocFilterItem.setText(ProfilerMessages.printf(ProfilerMessages.graphPopupMenuExtraPeakLocFilterText$, 
                                              this.formatter.format(ppm), Unit.PPM.getSymbol()));
    } else {
         this.extraPeakLocFilterItem.setText(ProfilerMessages.printf(ProfilerMessages.graphPopupMenuExtraCmpLocFilterText$, 
                                              this.formatter.format(ppm), Unit.PPM.getSymbol()));
    }

    this.extraPeakLocFilterItem.setUserData(ppm);
    this.extraMultipletLocFilterItem.setText(ProfilerMessages.printf(ProfilerMessages.graphPopupMenuExtraMultipletLocFilterText$,
                                              this.formatter.format(ppm), Unit.PPM.getSymbol()));
    this.extraMultipletLocFilterItem.setUserData(ppm);
    MetaProfile metaProfile = context.getModel().getMetaProfile();
    // Without a meta-profile, every item except the peak location filter is disabled.
    this.compoundLocFilterItem.setDisable(metaProfile == null);
    this.extraPeakLocFilterItem.setDisable(metaProfile == null);
    this.extraMultipletLocFilterItem.setDisable(metaProfile == null);
    // The superclass builds the regular items first, the location items are then inserted at the
    // front, and its result is returned unchanged.
    boolean changed = super.populateItems(owner);
      int index = 0;
      // Branch order matters: text holding both "@" and "[" gets the "@" layout, and text matching
      // no test adds no location items, leaving only the separator below at the top.
      if (this.isEmptyLabel()) { //insert the location filter items ahead of the regular context menu items
          getItems().add(index++, this.compoundLocFilterItem);
          getItems().add(index++, this.peakLocFilterItem);
      } else if (this.tearDown()) {
          getItems().add(index++, this.extraPeakLocFilterItem);
          getItems().add(index++, new SeparatorMenuItem());
          getItems().add(index++, this.compoundLocFilterItem);
          getItems().add(index++, this.peakLocFilterItem);
      } else if (this.setUp()) {
          getItems().add(index++, this.extraPeakLocFilterItem);
          getItems().add(index++, this.extraMultipletLocFilterItem);
          getItems().add(index++, new SeparatorMenuItem());
          getItems().add(index++, this.peakLocFilterItem);
          getItems().add(index++, this.compoundLocFilterItem);
      }
      //separate them from the regular items
      getItems().add(index++, new SeparatorMenuItem());
    
    return changed;
  }
  
    private boolean setUp() {
        boolean result = false;
        // Expects the item source to be a QuickFilterManager with non-null text, since contains
        // would throw on null.
        String text = ((QuickFilterManager)this.context.getProfileChooser().getItemSource()).getText();
        if (text.contains("[") || text.contains("]")) {
            result = true;
        }
        return result;
    }
    
    private boolean tearDown() {
        boolean result = false;
        String text = ((QuickFilterManager)this.context.getProfileChooser().getItemSource()).getText();
        if (text.contains("@")) {
            result = true;
        }
        return result;
    }
    
    private boolean isEmptyLabel() {
        // Only the empty string counts; text made of spaces is not empty here.
        return ((QuickFilterManager)this.context.getProfileChooser().getItemSource()).getText().isEmpty();
    }

}
