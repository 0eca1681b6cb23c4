package com.fendanor.ghostsoundsoffline;

/**
 * Holds the listener of the lookups that hand on stream status.
 */
public interface ResultListenerHolder {

    /**
     * Told the stream status of a track ({@link TrackMetadata#empty()} for a file), or why a live
     * stream's status page gave none: -1 not a stream page or an HTTP error, -3 a page that could
     * not be read (both lasting, the uri is not worth asking again), other codes passing errors.
     */
    interface ResultListener {
        void onResult(TrackMetadata metadata);

        /**
         * Does nothing by default, so a listener that ignores failures need not implement it.
         */
        default void onError(String uri, int code) {
        }
    }
}
