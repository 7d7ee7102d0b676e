package app.sylavex

/**
 * Outcome sent to the Dart side as its ordinal ("status").
 */
enum class ResponseStatus {
    SUCCESS,
    ERROR,
}
