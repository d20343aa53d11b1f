/*
 * Signals a fatal problem parsing a network JSON response.
 */
package ru.quadetix.client.core

class NetworkJsonException(message: String) : Exception(message)
