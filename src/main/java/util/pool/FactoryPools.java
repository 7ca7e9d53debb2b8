package util.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory methods that wrap a Pools.Pool so acquire never returns null and released objects are
 * reset before they are stored again.
 */
public final class FactoryPools {

    /**
     * One shared instance serves every element type, because reset never touches its argument.
     */
    public static final Resetter<Object> noOpResetter =
            new Resetter<Object>() {
                @Override
                public void reset(Object object) {
                    // Do nothing.
                }
            };

    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createPool(@NonNull Pools.Pool<T> pool,
                                                                @NonNull Factory<T> factory) {
        // T is bound to Poolable here only. createPoolWithResetter accepts any T, and FactoryPool
        // checks Poolable at run time.
        return createPoolWithResetter(pool, factory, FactoryPools.<T>getNoOpResetter());
    }

    @NonNull
    public static <T> Pools.Pool<T> createPoolWithResetter(
            @NonNull Pools.Pool<T> pool,
            @NonNull Factory<T> factory,
            @NonNull Resetter<T> resetter) {
        return new FactoryPool<T>(pool, factory, resetter);
    }

    /**
     * The cast holds for any T, since the shared resetter ignores the object it is given.
     */
    @SuppressWarnings("unchecked")
    public static <T> Resetter<T> getNoOpResetter() {
        return (Resetter<T>) noOpResetter;
    }

    /**
     * Returns a new {@link Pools.Pool} that stores a limit {@code max} individual objects produced by the
     * given {@link Factory}.
     *
     * <p> Returned instances are not thread safe.
     *
     * @param max     The limit if objects to cache.
     * @param factory The factory to use to create new objects.
     * @param <T>     The type of object that can be cached in the pool.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSimplePool(
            int max,
            @NonNull Factory<T> factory) {
        Pools.Pool<T> pool = new Pools.SimplePool<>(max);
        return createPool(pool, factory);
    }

    /**
     * Returns a new {@link Pools.Pool} that stores a limit {@code max} individual objects produced by the
     * given {@link Factory}.
     *
     * <p> Returned instances are thread safe.
     *
     * @param max     The limit if objects to cache.
     * @param factory The factory to use to create new objects.
     * @param <T>     The type of object that can be cached in the pool.
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSynchronizedPool(
            int max,
            @NonNull Factory<T> factory) {
        Pools.Pool<T> pool = new Pools.SynchronizedPool<>(max);
        return createPool(pool, factory);
    }

    /**
     * Returns a new thread safe {@link Pools.Pool} for lists with a default maximum size that will
     * clear lists when released back into the pool.
     *
     * @param <T> The type of object contained in the list.
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool() {
        // Twenty lists at most are kept; further releases past that limit are dropped by the pool.
        return createSizedListPool(20);
    }

    /**
     * Returns a new thread safe {@link Pools.Pool} for lists with the given maximum size that will
     * clear lists when released back into the pool.
     *
     * @param maxSize The maximum number of lists to keep in the pool.
     * @param <T>     The type of object contained in the list.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> Pools.Pool<List<T>> createSizedListPool(int maxSize) {
        // Lists are cleared on release, not on acquire, so an idle list in the pool holds no
        // element references.
        return createPoolWithResetter(
                new Pools.SynchronizedPool<List<T>>(maxSize),
                new Factory<List<T>>() {
                    @NonNull
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @NonNull
                    @Override
                    public void reset(@NonNull List<T> object) {
                        // clear keeps the list's capacity, so reused lists do not regrow.
                        object.clear();
                    }
                });
    }

    /**
     * Decorator over a plain pool: it falls back to the factory when the pool is empty, tracks
     * release state for Poolable objects, and resets objects on release.
     */
    public static final class FactoryPool<T> implements Pools.Pool<T> {
        @NonNull
        public final Factory<T> factory;
        @NonNull
        public final Resetter<T> resetter;
        @NonNull
        public final Pools.Pool<T> pool;

        public FactoryPool(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            T result = pool.acquire();
            // An empty pool returns null, so every miss builds a fresh object. Callers therefore
            // never see null.
            if (result == null) {
                result = factory.create();
                // The check avoids building the log string unless verbose logging is enabled for
                // this tag.
                if (Log.isLoggable(POOL_TAG, Log.VERBOSE)) {
                    Log.v(POOL_TAG, "Created new " + result.getClass());
                }
            }
            // The object is marked live again before it is handed out, so throwIfReleased passes
            // for the new owner.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setReleased(false);
            }
            return result;
        }

        @Override
        public boolean release(@NonNull T instance) {
            // The object is marked released before reset runs, so use after this point can be
            // detected.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setReleased(true);
            }
            resetter.reset(instance);
            // The object is reset even when the pool is full and returns false; in that case it is
            // simply not kept.
            return pool.release(instance);
        }
    }

    /**
     * Log tags passed to isLoggable must stay within 23 characters.
     */
    private static final String POOL_TAG = "FactoryPools";

    /**
     * An interface to reset objects before they are returned to the pool.
     */
    public interface Resetter<T> {
        /**
         * Reset the given object to be returned to the pool.
         */
        void reset(@NonNull T object);
    }

    /**
     * An interface that allows classes to track whether or not this object has been returned to the
     * pool.
     */
    public interface Poolable {

        /**
         * Returns the {@link StateVerifier} that tracks whether this object has been released.
         */
        @NonNull
        StateVerifier getStateVerifier();
    }

    /**
     * An interface for constructing instances of a given type.
     *
     * @param <T> The type of object to be constructed.
     */
    public interface Factory<T> {

        /**
         * Creates a new object.
         */
        @NonNull
        T create();
    }
}
