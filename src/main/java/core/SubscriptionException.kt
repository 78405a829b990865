/*
 * A failed subscription fetch that carries the server's error code and detail next to the message,
 * so the service can store them for display before it rethrows.
 */
package core

class SubscriptionException(message: String, val code: String, val detail: String) : Exception(message)
