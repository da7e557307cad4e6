/*
 * Holds one feed entry. sizeLabel shows the size in binary megabytes with an Italian decimal
 * comma, so 300000 bytes becomes "0,3 MB".
 */
package info.bais.persona.update

import java.util.Locale

/** Una versione pubblicata nel feed degli aggiornamenti. */
data class Update(val version: String, val notes: String, val url: String, val size: Long) {

    val sizeLabel: String
        get() = String.format(Locale.ITALIAN, "%.1f MB", size / (1024.0 * 1024.0))
}
