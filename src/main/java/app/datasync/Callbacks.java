package app.datasync;

/**
 * Common callback interfaces.
 */
public interface Callbacks {
    /**
     * A callback with zero arguments.
     */
    interface Callback {
        /**
         * Invoked once the operation has finished.
         */
        void onComplete();
    }
}
