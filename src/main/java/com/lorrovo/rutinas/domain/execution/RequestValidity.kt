package com.lorrovo.rutinas.domain.execution

/**
 * Tracks the single active request together with the context it was started
 * with.
 */
internal class RequestValidity {

    class Request internal constructor(
        internal val context: RequestContext,
    )

    private var current: Request? = null

    @Synchronized
    fun begin(context: RequestContext): Request {
        val request = Request(context)
        current = request
        return request
    }

    /**
     * Atomically validates and consumes the active request. Returns true only
     * if [request] is still the active request and its context equals
     * [currentContext].
     */
    @Synchronized
    fun consumeIfCurrent(
        request: Request,
        currentContext: RequestContext,
    ): Boolean {
        // Identity, not equality: begin replaces any earlier request, so an older one fails here
        // even with an equal context.
        if (current !== request) return false

        // Cleared before comparing contexts, so a mismatched request is still consumed and a
        // repeat call returns false.
        current = null
        return request.context == currentContext
    }

    @Synchronized
    fun invalidate() {
        current = null
    }
}
