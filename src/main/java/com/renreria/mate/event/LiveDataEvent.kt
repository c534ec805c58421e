package com.renreria.mate.event

class LiveDataEvent<out T>(private val content:T) {
    var hasBeenHandled = false
    private set

    /**
     * Returns the content if it hasn't been handled, otherwise null
     */
    val contentIfNotHandled: T? get() {
        return if(hasBeenHandled) null
        else {
            // The flag is set before returning, so a second call for this event yields null.
            hasBeenHandled = true
            content
        }
    }

    /**
     * Return the content, even if it has already been handled
     */
    fun peekContent() = content
}
