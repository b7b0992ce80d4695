package games.my.mrgs.internal.api

/**
 * Attaches a retry policy configured by [block] to the request being built.
 */
fun HttpRequest.Builder.retry(block: RetryPolicy.() -> Unit): HttpRequest.Builder =
    retryPolicy(RetryPolicy().apply(block))
