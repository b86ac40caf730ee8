/*
 * Stores listeners in the order they are added and never removes them. dispatch calls each
 * listener with the value.
 */
package rs.lib.mp.event

open class Event

class DataEvent(val data: Any?) : Event()

interface EventListener<T> {
    fun onEvent(event: T)
}

class Signal<T> {
    private val listeners = ArrayList<(T) -> Unit>()

    fun add(listener: (T) -> Unit) { listeners.add(listener) }
    fun addListener(listener: EventListener<T>) = add(listener::onEvent)
    /**
     * Iterates over a copy, so a listener added during a dispatch is first called on the next
     * dispatch.
     */
    fun dispatch(value: T) = ArrayList(listeners).forEach { it(value) }
}
