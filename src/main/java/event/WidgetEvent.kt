package event

/**
 * Widget events sent to the Dart side; their names are the text it receives. UNKNOWN is the
 * fallback for a missing event.
 */
enum class WidgetEvent {
    ADDED,
    REMOVED,
    UNKNOWN
}
