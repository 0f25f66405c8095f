/*
 * Background task that flips the chart's show-overview setting: after BackgroundTask.run, it reads
 * the flag and stores its negation, so a shown overview becomes hidden and a hidden one becomes
 * shown.
 */
package bratenia.ccma.graph.zoom;

import bratenia.ccma.graph.canvas.ChartContext;
import bratenia.utils.fxthread.BackgroundTask;

import com.google.common.base.Preconditions;

public final class ToggleTask extends BackgroundTask
{
   private final ChartContext context;

   public ToggleTask(ChartContext context)
   {
      super(true, false);

      Preconditions.checkNotNull(context);

      this.context = context;
   }

   @Override
   public void run()
   {
      super.run();

      boolean show = !context.getSettings().isShowOverview();
      context.getSettings().setShowOverview(show);
   }
}
