/*
 * Keeps one shared map from request id to the callbacks waiting on it. register adds a callback at
 * most once per id. complete or fail notifies every callback for that id and then removes the
 * entry, so later calls for the same id return false.
 */
package app.scheme2

import androidx.collection.ArrayMap

class CallbackRegistry private constructor() {

    // uniqueId - callbacks registered for it
    private val observers = ArrayMap<String, MutableList<SchemeCallback>>()

    companion object {
        private val instanceHolder = lazy { CallbackRegistry() }

        val instance: CallbackRegistry
            get() = instanceHolder.value
    }

    @Synchronized
    fun register(uniqueId: String, observer: SchemeCallback) {
        // A missing or null list starts a new list that holds just this observer.
        if (!observers.containsKey(uniqueId) || observers[uniqueId] == null) {
            observers[uniqueId] = mutableListOf(observer)
            return
        }
        // Duplicates are found by equality, so registering the same callback twice for one id
        // keeps one copy.
        val existing = observers[uniqueId]?.find { it == observer }
        if (existing != null) {
            return
        }
        observers[uniqueId]?.add(observer)
    }

    fun complete(uniqueId: String, response: SchemeResponse): Boolean {
        // Returns false when nothing is registered for the id, which tells the caller that no one
        // was notified.
        if (observers.isEmpty() || observers[uniqueId].isNullOrEmpty()) {
            return false
        }
        observers[uniqueId]?.forEach {
            it.onSuccess(response)
        }
        observers.remove(uniqueId)
        return true
    }

    fun fail(uniqueId: String, error: String): Boolean {
        if (observers.isEmpty() || observers[uniqueId].isNullOrEmpty()){
            return false
        }
        observers[uniqueId]?.forEach {
            it.onError(error)
        }
        observers.remove(uniqueId)
        return true
    }

}
