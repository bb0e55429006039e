package app.data

/**
 * The stream kind a channel is played as. Stored by constant name in "stable_sources".
 * UNKNOWN lets the media source factory decide from the URL.
 */
enum class ErrorKind {
    UNKNOWN, PROGRESSIVE
}
