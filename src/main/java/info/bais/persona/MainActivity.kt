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
     * Costruito alla prima richiesta intercettata, non alla creazione.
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
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // Alla ricreazione la cronologia torna da restoreState, senza ricaricare l'indice.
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
        // Prima di super, così la vista è rilasciata con l'Activity ancora valida.
        web.destroy()
        super.onDestroy()
    }

    // --- Aggiornamenti, dopo il primo caricamento -----------------------

    private fun controllaAggiornamenti() {
        val ora = System.currentTimeMillis()
        // Senza valore salvato il primo avvio controlla sempre.
        if (ora - prefs.getLong("ultimoControllo", 0) < INTERVALLO) return

        lifecycleScope.launch {
            val update = UpdateChecker.check(this@MainActivity)
            // Salvato prima di guardare il risultato: anche un esito vuoto attende l'intervallo.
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
        // L'ordine conta: prima la capacità, poi il permesso di installare, solo dopo il download.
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
            // Chiuso prima di gestire l'esito, perché l'utente non può annullarlo.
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
            // True anche se nessuna app ha preso l'intent: il WebView non carica mai
            // un indirizzo esterno.
            return true
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Fuori dal thread principale. Agli altri host una risposta vuota invece di null,
            // così il WebView non passa mai alla rete.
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
