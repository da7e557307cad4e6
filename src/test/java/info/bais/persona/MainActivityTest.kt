/*
 * Robolectric tests for MainActivity and its update flow, each run against a local HTTP server.
 * Avvio only starts the app and prints what it shows. MainActivityTest checks the theme, local
 * asset serving, link handling, back navigation and state restore. It also checks the update
 * prompt: how the "ultimoControllo" timestamp limits checks, that declining applies to one version
 * only, and the installer, permission, download and failure paths. UpdateChecker.feed is global,
 * so every server() call redirects all later checks until it is set again.
 */
package info.bais.persona

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE
import androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE

import info.bais.persona.stubs.ServerAggiornamenti
import info.bais.persona.update.UpdateChecker

import java.io.File
import java.lang.reflect.Proxy

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * setup drives create, start, resume and visible, so the startup check is already launched on
 * return.
 */
private fun avvia() = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * Relies on the WebView being the first child of the content view.
 */
private fun MainActivity.web() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/**
 * Runs the main-looper tasks posted so far, such as continuations that return from IO threads.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun aspetta(condizione: () -> Boolean) {
    // Polls up to 500 times with 10 ms sleeps, about 5 s plus idle time, because network work runs
    // on real background threads.
    repeat(500) { idle(); if (condizione()) return; Thread.sleep(10) }
    fail("tempo scaduto")
}

/** L'avvio dell'app: Robolectric fa da dispositivo, lo stand-in da server degli aggiornamenti. */
@RunWith(RobolectricTestRunner::class)
class Avvio {

    @Test
    fun main() {
        // Three million zero bytes give the dialog a size of about "2,9 MB".
        val apk = File.createTempFile("persona", ".apk").apply { writeBytes(ByteArray(3_000_000)) }
        ServerAggiornamenti("1.1", "Novità della 1.1.", apk).use {
            UpdateChecker.feed = it.feed
            val activity = avvia().get()
            println("Pagina: " + shadowOf(activity.web()).lastLoadedUrl)
            // The timestamp being written marks the end of the startup check.
            aspetta { activity.getSharedPreferences("aggiornamenti", 0).contains("ultimoControllo") }
            val dialogo = ShadowDialog.getLatestDialog()
            println(dialogo.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            println(dialogo.findViewById<TextView>(android.R.id.message)!!.text)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * appassets.androidplatform.net is the reserved host under which the page is served from
     * assets.
     */
    private val indice = "https://appassets.androidplatform.net/index.html"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preference file the activity uses for its check timestamp.
     */
    private val prefs = app.getSharedPreferences("aggiornamenti", 0)
    /**
     * Bytes cycle through 0..255, so the byte comparison after download would catch reordered or
     * missing chunks. The length gives "0,3 MB".
     */
    private val apk = File.createTempFile("persona", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    /**
     * Every server started in a test is closed in chiudi, even when the test fails.
     */
    private val aperti = mutableListOf<ServerAggiornamenti>()

    @After
    fun chiudi() = aperti.forEach { it.close() }

    private fun server(versione: String) =
        ServerAggiornamenti(versione, "Novità", apk).also { aperti += it; UpdateChecker.feed = it.feed }

    /**
     * commit writes synchronously, so the next launch already sees the value.
     */
    private fun controllo(ms: Long) = prefs.edit().putLong("ultimoControllo", ms).commit()

    /** Avvio subito dopo un controllo: nessun aggiornamento. */
    private fun shell() = controllo(System.currentTimeMillis()).let { avvia() }

    /**
     * A dynamic proxy in which every method answers with the parsed Uri, enough for client code
     * that reads only getUrl.
     */
    private fun richiesta(url: String) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun proposta(versione: String): AlertDialog {
        // ShadowDialog keeps the latest dialog across activities in a test, so the wait looks for
        // one different from before.
        val prima = ShadowDialog.getLatestDialog()
        server(versione).also { avvia() }
        aspetta { ShadowDialog.getLatestDialog() !== prima }
        return dialogo()
    }

    /**
     * Idling after the click lets the handlers posted by the click run.
     */
    private fun AlertDialog.premi(tasto: Int) = getButton(tasto).performClick().also { idle() }

    private fun dispositivoCheInstalla(permesso: Boolean) = shadowOf(app.packageManager).run {
        val installer = ComponentName("installer", "Installer")
        // Registers a fake installer activity. The filter needs CATEGORY_DEFAULT because implicit
        // intents only resolve to filters that declare it.
        addActivityIfNotPresent(installer)
        val filtro = IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive")
        addIntentFilterForActivity(installer, filtro.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Controls what servePermesso reports.
        setCanRequestPackageInstalls(permesso)
    }

    @Test
    fun avvioConTemaECaricaLIndice() {
        val activity = shell().get()
        assertEquals(R.style.Tema, shadowOf(activity).callGetThemeResId())
        assertEquals(indice, shadowOf(activity.web()).lastLoadedUrl)
    }

    @Test
    fun richiesteLocaliDagliAssetLeAltreVuote() {
        val web = shell().get().web()
        val client = shadowOf(web).webViewClient
        val locale = client.shouldInterceptRequest(web, richiesta(indice))!!
        assertEquals("text/html", locale.mimeType)
        assertTrue("Persona" in locale.data.reader().readText())
        // Any other host gets an empty text/plain response (read gives -1), so no remote resource
        // loads.
        val altra = client.shouldInterceptRequest(web, richiesta("https://cdn.example/x.js"))!!
        assertEquals("text/plain", altra.mimeType)
        assertEquals(-1, altra.data.read())
    }

    @Test
    fun iLinkEsterniSiApronoNelBrowser() {
        val web = shell().get().web()
        val client = shadowOf(web).webViewClient
        // A fragment of the local page stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, richiesta("$indice#b")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, richiesta("https://app.example/")))
        assertEquals("https://app.example/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun indietroPercorreLaStoriaPoiChiude() {
        val activity = shell().get()
        shadowOf(activity.web()).pushEntryToHistory(indice)
        shadowOf(activity.web()).pushEntryToHistory("$indice#b")
        // The first back goes back one history entry. The second, with no history left, finishes
        // the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(indice, activity.web().url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun laRicreazioneRipristinaLaPagina() {
        val stato = Bundle()
        shell().apply { shadowOf(get().web()).pushEntryToHistory("$indice#b") }.saveInstanceState(stato)
        val ricreata = Robolectric.buildActivity(MainActivity::class.java).create(stato)
        // Creating from saved state does not load the index, and restoreInstanceState brings back
        // the saved entry.
        assertNull(shadowOf(ricreata.get().web()).lastLoadedUrl)
        ricreata.start().restoreInstanceState(stato)
        assertEquals("$indice#b", shadowOf(ricreata.get().web()).lastLoadedUrl)
    }

    @Test
    fun allAvvioProponeSeNonCeUnControlloRecente() {
        val proposta = proposta("1.1")
        val messaggio = proposta.findViewById<TextView>(android.R.id.message)!!.text
        // The 300,000-byte APK is shown as "0,3 MB", followed by the notes after a blank line.
        assertEquals("È disponibile la versione 1.1 (0,3 MB).\n\nNovità", messaggio.toString())

        val recente = prefs.getLong("ultimoControllo", 0)
        avvia()
        // The sleep gives any wrongly started check time to run before the timestamp and dialog
        // are compared.
        Thread.sleep(300)
        idle()
        assertEquals(recente, prefs.getLong("ultimoControllo", 0))
        assertSame(proposta, dialogo())

        aperti.forEach { it.close() }
        // With the servers closed and the timestamp set to 1 ms after the epoch, the launch must
        // still check and record a new time even though the fetch fails.
        controllo(1)
        avvia()
        aspetta { prefs.getLong("ultimoControllo", 0) > 1 }
    }

    @Test
    fun nonOraValePerQuellaVersione() {
        val rifiutata = proposta("1.1").apply { premi(BUTTON_NEGATIVE) }
        controllo(1)
        avvia()
        // Version 1.1 is checked again but, once declined, produces no new dialog, while 1.2 is
        // proposed.
        aspetta { prefs.getLong("ultimoControllo", 0) > 1 }
        assertSame(rifiutata, ShadowDialog.getLatestDialog())
        controllo(1)
        assertNotSame(rifiutata, proposta("1.2"))
    }

    @Test
    fun senzaInstallerApreLaPaginaDelleVersioni() {
        // No installer is registered, so accepting opens the versions page.
        proposta("1.1").premi(BUTTON_POSITIVE)
        assertEquals("https://app.example/versioni", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun senzaPermessoPortaAlleImpostazioni() {
        dispositivoCheInstalla(false)
        proposta("1.1").premi(BUTTON_POSITIVE)
        // Accepting opens a second dialog, whose positive button leads to the unknown-sources
        // settings for this package.
        dialogo().premi(BUTTON_POSITIVE)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.action)
        assertEquals("package:info.bais.persona", intent.dataString)
    }

    @Test
    fun scaricaEPassaAllInstaller() {
        dispositivoCheInstalla(true)
        proposta("1.1").premi(BUTTON_POSITIVE)
        val foglio = dialogo()
        // The progress bar is the second child of the first child of the custom view.
        val barra = foglio.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        // The progress dialog closes once the download ends.
        aspetta { !foglio.isShowing }
        assertEquals(100, (barra.getChildAt(1) as ProgressBar).progress)
        assertEquals("info.bais.persona.fileprovider", shadowOf(app).nextStartedActivity.data!!.authority)
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "aggiornamenti/persona-1.1.apk").readBytes())
    }

    @Test
    fun downloadFallitoApreLaPaginaDellApp() {
        dispositivoCheInstalla(true)
        val proposta = proposta("1.1")
        // Closing the server before accepting makes the download fail. The expected fallback is
        // the app's site.
        aperti.forEach { it.close() }
        proposta.premi(BUTTON_POSITIVE)
        val foglio = dialogo()
        aspetta { !foglio.isShowing }
        assertEquals("https://app.example", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun regolaDelleVersioni() {
        // Calls check directly, and each server() call points the feed at a new version.
        fun controlla(versione: String) = runBlocking { server(versione); UpdateChecker.check(app)?.version }
        assertEquals("1.1", controlla("1.1"))
        assertNull(controlla("1.0"))
        assertNull(controlla("0.9"))
        // Making the installed version 1.9 shows the numeric comparison: "1.10" is newer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9"
        assertEquals("1.10", controlla("1.10"))
    }
}
