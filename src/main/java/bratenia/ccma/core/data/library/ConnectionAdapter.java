package bratenia.ccma.core.data.library;

import bratenia.ccma.device.ConnectionListener;

/**
 * A {@link ConnectionListener} to extend, overriding only the events of interest.
 */
public abstract class ConnectionAdapter implements ConnectionListener {
}
