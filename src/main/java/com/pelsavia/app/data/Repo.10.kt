/*
 * Repo forwards each ApiClient call through guarded so callers get a Result rather than the bare
 * response, and it can reformat JSON text with prettyJson.
 */
package com.pelsavia.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

// This file shows part of the Repo class: its suspend calls that wrap API requests
// in Result values, and a helper that pretty-prints JSON text.
// Members used here, declared in other parts:
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class Repo(
  private val api: ApiClient,
  // JSON format used to re-render text in prettyJson.
  private val pretty: Json = Json { prettyPrint = true },
) {

  suspend fun passes() = guarded { api.passes() }
  suspend fun tip(userId: String, amount: Int) = guarded { api.tip(userId, amount) }
  suspend fun earnings() = guarded { api.earnings() }
  // Credits, method and destination are passed to the API unchanged, and nothing here checks them.
  suspend fun requestPayout(credits: Int, method: String, destination: String) =
    guarded { api.requestPayout(credits, method, destination) }
  suspend fun appUpdate(url: String) = guarded { api.appUpdate(url) }
  // The type is Result<String> because diagnosticsRaw yields plain text, which can then be handed
  // to prettyJson.
  suspend fun diagnostics(): Result<String> = guarded { api.diagnosticsRaw() }

  // Re-render JSON text with the pretty format. If it isn't valid JSON, pass it
  // through untouched.
  fun prettyJson(text: String): String = try {
    pretty.encodeToString(JsonElement.serializer(), pretty.parseToJsonElement(text))
  } catch (_: Throwable) { text }

}
