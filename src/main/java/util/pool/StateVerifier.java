package util.pool;

/**
 * A class that can be used to help detect if this object was properly returned to the pool and if it
 * is released more than once.
 */
public abstract class StateVerifier {

    /**
     * Records only the latest setReleased value. Acquire and release from different threads are
     * seen because the flag is volatile.
     */
    public static class GuardedStateVerifier extends StateVerifier {
        public volatile boolean isReleased;

        @Override
        public void setReleased(boolean isReleased) {
            this.isReleased = isReleased;
        }

        @Override
        public void throwIfReleased() {
            // This only throws between a release and the next acquire of the same object.
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }
    }

    /**
     * Returns a new verifier that uses the internal thread safe implementation.
     */
    public static StateVerifier create() {
        return new GuardedStateVerifier();
    }

    public StateVerifier() {
    }

    /**
     * A method that will throw an exception if the current was used after it was released.
     */
    public abstract void throwIfReleased();

    /**
     * Marks that an object has been returned to a pool or resources have been freed.
     */
    public abstract void setReleased(boolean isReleased);
}
