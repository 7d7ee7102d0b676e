/*
 * Flattens a DisplayMessage into a plain-value map: enums as ordinals, options comma-joined or
 * null.
 */
package app.sylavex

import ui.DisplayMessage

fun DisplayMessage.toMap() = mapOf(
  "actionType" to type.ordinal,
  "message" to text,
  "timeout" to timeout,
  "authenticationNeeded" to isAuthenticationRequired,
  "labels" to options?.joinToString(","),
  "minLength" to minLength,
  "maxLength" to maxLength,
  "code" to code.ordinal,
);
