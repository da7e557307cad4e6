/*
 * Downloads an update APK into the app cache off the main thread, reporting whole percentages, and
 * then hands it to the system package installer through a FileProvider content URI. The same view
 * intent built by installa serves two purposes. With a dummy URI under the authority, it tests
 * whether any activity can open an APK. With the downloaded file's URI, it starts the actual
 * install. The permission helpers and the versions page give callers ways out when no installer
 * exists or the app may not install packages.
 */
package info.bais.persona.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scarica l'APK di un aggiornamento e lo passa all'installer. */
object ApkInstaller {

    private const val AUTORITA = "info.bais.persona.fileprovider"

    /**
     * Shared intent builder. The read-grant flag lets the installer open the content URI without
     * any wider file access.
     */
    private fun installa(uri: Uri) = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * Matching goes by action and the APK MIME type, so the empty path of the dummy URI does not
     * matter. A null resolution means no installer activity exists.
     */
    fun puoInstallare(context: Context) =
        installa(Uri.parse("content://$AUTORITA/")).resolveActivity(context.packageManager) != null

    /**
     * True while the user has not allowed this app to install packages.
     */
    fun servePermesso(context: Context) = !context.packageManager.canRequestPackageInstalls()

    fun impostazioniPermesso(context: Context) =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    fun paginaVersioni() = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/versioni"))

    /** Scarica nella cartella di xml/file_paths; l'avanzamento va da 0 a 100. */
    suspend fun download(context: Context, update: Update, progress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            // The version is part of the name, so each version gets its own file and a repeated
            // download of the same version overwrites it.
            val file = File(context.cacheDir, "aggiornamenti/persona-${update.version}.apk")
            // The path always has a folder component, so parentFile is never null here.
            file.parentFile!!.mkdirs()
            URL(update.url).openStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var letti = 0L
                    // generateSequence ends at the first null, which is when read returns -1 at
                    // end of stream.
                    generateSequence { input.read(buffer).takeIf { it >= 0 } }.forEach { n ->
                        output.write(buffer, 0, n)
                        letti += n
                        // maxOf keeps the value at 100 or below if the feed size is too small, and
                        // avoids dividing by zero when the size is 0. For example, with size
                        // 300000 and 8192 bytes read, 819200 / 300000 gives 2. The callback runs
                        // on the IO thread.
                        progress((letti * 100 / maxOf(update.size, letti)).toInt())
                    }
                }
            }
            file
        }

    /**
     * getUriForFile throws IllegalArgumentException unless the file lies under a path declared for
     * AUTORITA.
     */
    fun install(context: Context, file: File) =
        context.startActivity(installa(FileProvider.getUriForFile(context, AUTORITA, file)))
}
