package section.model

/**
 * A section of shortcuts: when it was last edited and the key strings of its shortcuts.
 */
data class Section(val lastEdit: Long, val shortcuts: List<String>)
