package info.bais.persona

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.setPadding
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader

import info.bais.persona.update.ApkInstaller
import info.bais.persona.update.Update
import info.bais.persona.update.UpdateChecker

import java.io.ByteArrayInputStream

import kotlinx.coroutines.launch

/**
 * Contenitore WebView dell'app.
 *
 * L'interfaccia è quella impacchettata negli asset dell'APK, servita da
 * WebViewAssetLoader sotto un'origine fissa. Le destinazioni esterne si
 * aprono nel browser.
 */
class MainActivity : AppCompatActivity() {

    private companion object {
        const val DOMINIO_LOCALE = "appassets.androidplatform.net"
        const val ORIGINE = "https://$DOMINIO_LOCALE"

        /** Intervallo minimo tra due controlli degli aggiornamenti, in millisecondi. */
        const val INTERVALLO = 6 * 60 * 60 * 1000L
    }

    private lateinit var web: WebView

    /**
     * Built on the first intercepted request, not at construction.
     */
    private val asset by lazy {
        WebViewAssetLoader.Builder()
            .setDomain(DOMINIO_LOCALE)
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
    }

    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("aggiornamenti", MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.apply {
                // Servono il motore JS e lo storage.
                javaScriptEnabled = true
                domStorageEnabled = true
                // Tutto arriva dal locale: niente accessi a file o contenuti.
                allowFileAccess = false
                allowContentAccess = false
                // I suoni partono senza gesto utente.
                mediaPlaybackRequiresUserGesture = false
            }
            setBackgroundColor(getColor(R.color.sfondo))
        }
        web.webViewClient = ClientLocale()
        setContentView(web)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Walks the WebView history first and closes the Activity only when none is left.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // On recreation the history comes back through restoreState instead of reloading the
        // index.
        if (savedInstanceState == null) {
            web.loadUrl("$ORIGINE/index.html")
        }

        // Dopo l'avvio del primo caricamento.
        controllaAggiornamenti()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        web.restoreState(savedInstanceState)
    }

    override fun onDestroy() {
        // Destroyed before super so the view is released while the Activity is still valid.
        web.destroy()
        super.onDestroy()
    }

    // --- Aggiornamenti, dopo il primo caricamento -----------------------

    private fun controllaAggiornamenti() {
        val ora = System.currentTimeMillis()
        // With no stored value the difference is the full clock, so the first launch always
        // checks. INTERVALLO is 21,600,000 ms; a check at 10:00 blocks the next until 16:00.
        if (ora - prefs.getLong("ultimoControllo", 0) < INTERVALLO) return

        lifecycleScope.launch {
            val update = UpdateChecker.check(this@MainActivity)
            // Stored before the result is looked at, so an empty result also waits the whole
            // interval.
            prefs.edit().putLong("ultimoControllo", System.currentTimeMillis()).apply()

            if (update == null) return@launch
            // Un "non ora" vale per quella versione, non per sempre.
            if (prefs.getString("versioneRifiutata", null) == update.version) return@launch

            // Mai proposto sopra un'Activity già in chiusura.
            if (!isFinishing) proponi(update)
        }
    }

    private fun proponi(update: Update) {
        val corpo = buildString {
            append(getString(R.string.aggiornamento_corpo, update.version, update.sizeLabel))
            if (update.notes.isNotBlank()) append("\n\n").append(update.notes.trim())
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.aggiornamento_titolo)
            .setMessage(corpo)
            .setPositiveButton(R.string.scarica) { _, _ -> avvia(update) }
            .setNegativeButton(R.string.non_ora) { _, _ ->
                prefs.edit().putString("versioneRifiutata", update.version).apply()
            }
            .show()
    }

    private fun avvia(update: Update) {
        // The order matters: capability first, then the install permission, and only then the
        // download.
        if (!ApkInstaller.puoInstallare(this)) {
            // Se qui non si può installare, si apre la pagina delle versioni.
            runCatching { startActivity(ApkInstaller.paginaVersioni()) }
            return
        }
        if (ApkInstaller.servePermesso(this)) {
            // Manca il permesso di installare: si propone di aprire le impostazioni.
            AlertDialog.Builder(this)
                .setTitle(R.string.permesso_titolo)
                .setMessage(R.string.permesso_corpo)
                .setPositiveButton(R.string.apri_impostazioni) { _, _ ->
                    runCatching { startActivity(ApkInstaller.impostazioniPermesso(this)) }
                }
                .setNegativeButton(R.string.annulla, null)
                .show()
            return
        }
        scarica(update)
    }

    /**
     * Scarica e installa, mostrando un foglio non annullabile con la barra
     * di avanzamento.
     */
    private fun scarica(update: Update) {
        val barra = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = false
        }
        val contenuto = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 24 dp in pixels, for example 48 px at density 2.0.
            setPadding((24 * resources.displayMetrics.density).toInt())
            addView(TextView(context).apply { setText(R.string.download_in_corso) })
            addView(barra)
        }
        val foglio = AlertDialog.Builder(this)
            .setTitle(R.string.aggiornamento_titolo)
            .setView(contenuto)
            .setCancelable(false)
            .create()
        foglio.show()

        lifecycleScope.launch {
            val scaricato = runCatching {
                ApkInstaller.download(this@MainActivity, update) { p ->
                    runOnUiThread { barra.progress = p }
                }
            }
            // Closed before either outcome is handled, because the dialog can't be cancelled by
            // the user.
            foglio.dismiss()

            scaricato
                .onSuccess { file ->
                    runCatching { ApkInstaller.install(this@MainActivity, file) }
                        .onFailure { apriPagina() }
                }
                // Download fallito: resta la pagina dell'app.
                .onFailure { apriPagina() }
        }
    }

    /** Apre la pagina dell'app nel browser. */
    private fun apriPagina() {
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    private inner class ClientLocale : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val uri = request.url
            // Tutto ciò che è locale resta nel WebView.
            if (uri.host == DOMINIO_LOCALE) return false
            // Ogni altra destinazione si apre fuori, nel browser.
            runCatching {
                startActivity(
                    Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            // True even when no app took the intent, so the WebView never loads an outside address
            // itself.
            return true
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // This runs off the main thread. Local requests go to the asset loader, and every
            // other host gets an empty 200 text response rather than null, so the WebView never
            // falls through to the network.
            return if (request.url.host == DOMINIO_LOCALE) {
                asset.shouldInterceptRequest(request.url)
            } else {
                // Nessuna richiesta di rete dal WebView: risposta vuota.
                WebResourceResponse(
                    "text/plain", "utf-8",
                    ByteArrayInputStream(ByteArray(0))
                )
            }
        }
    }
}
