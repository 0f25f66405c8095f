package bratenia.ccma.profiler;

import javafx.scene.paint.Color;

/** Contains colors used in the Profiler for rendering */
public final class ProfilerColors {
	
	/** Red. */
	public static final Color RED = Color.RED;
	
	/** Black. */
	public static final Color BLACK = Color.BLACK;
	
	/** Default black. */
	public static final Color DEFAULT_BLACK = Color.BLACK;
}
