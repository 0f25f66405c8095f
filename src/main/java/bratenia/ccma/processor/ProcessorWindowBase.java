/*
 * Processor status bar, a GraphStatusBar built from the module. It rejects a null module once
 * super has run, and dispose only delegates to the superclass.
 */
package bratenia.ccma.processor;

import static com.google.common.base.Preconditions.checkNotNull;

import bratenia.ccma.graph.canvas.GraphStatusBar;

final class ProcessorWindowBase extends GraphStatusBar {

  ProcessorWindowBase(final ProcessorModule context) {
    super(context);
    checkNotNull(context);
  }

  @Override
  public void dispose() {
    super.dispose();
  }
}
