package app.sylavex

import u3.c_2

/**
 * Enums are sent as ordinals, so the Dart side must keep their order.
 */
fun c_2.toMap() = mapOf(
  "actionType" to a().ordinal,
  "message" to e(),
  "timeout" to g(),
  "authenticationNeeded" to h(),
  "labels" to d()?.joinToString(","),
  "minLength" to f(),
  "maxLength" to f(),
  "code" to b().ordinal,
);
