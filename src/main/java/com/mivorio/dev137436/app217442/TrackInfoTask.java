package com.mivorio.dev137436.app217442;

/**
 * A running track-info lookup, whichever task it is: the handle a page keeps to cancel it.
 */
public interface TrackInfoTask {

    /** Stops the lookup; a cancelled task delivers nothing. */
    boolean cancel(boolean mayInterruptIfRunning);
}
