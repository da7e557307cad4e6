/*
 * Fetches the JSON feed on the IO dispatcher and builds an Update from it. It returns the Update
 * only when its version compares higher than the installed versionName. Any exception is caught by
 * runCatching and turns into null, including a network error, a missing version, url or size, or
 * bad JSON. feed is a mutable global, so whatever last set it decides every later check.
 */
package info.bais.persona.update

import android.content.Context

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Legge il feed degli aggiornamenti. */
object UpdateChecker {

    var feed = "https://app.example/update.json"

    /** L'aggiornamento se più nuovo della versione installata; null altrimenti o su errore. */
    suspend fun check(context: Context): Update? = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(URL(feed).readText())
            val update = Update(
                json.getString("version"), json.optString("notes"),
                json.getString("url"), json.getLong("size")
            )
            val installata = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            // A missing installed versionName counts as "0", so any positive version counts as
            // newer.
            update.takeIf { confronta(it.version, installata ?: "0") > 0 }
        }.getOrNull()
    }

    /** Numero per numero: 1.10 viene dopo 1.9. */
    private fun confronta(a: String, b: String): Int {
        // Parts that are not numbers count as 0, so "1.x" compares like "1.0".
        val (x, y) = listOf(a, b).map { v -> v.split('.').map { it.toIntOrNull() ?: 0 } }
        // The shorter version is padded with zeros, so "1" equals "1.0". The result is the first
        // nonzero difference: "1.10" against "1.9" gives 10 - 9 = 1.
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 } - y.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0
    }
}
