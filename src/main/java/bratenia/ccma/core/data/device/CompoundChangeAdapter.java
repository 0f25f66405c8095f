package bratenia.ccma.core.data.device;

import bratenia.ccma.device.ConnectionListener;

/**
 * A {@link ConnectionListener} to extend, overriding only the events of interest.
 */
public abstract class CompoundChangeAdapter implements ConnectionListener {
}
