package net.model

/**
 * An application on the computer, known to the phone by its path.
 */
data class RemoteApplication(val path: String)
