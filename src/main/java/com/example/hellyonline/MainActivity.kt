/*
 * Hosts a full-screen WebView that loads a web app and links it to native features: a file chooser
 * for page uploads and text-to-speech exposed to JavaScript as AndroidTTS. During onCreate it also
 * checks the overlay permission and battery-optimization exemption, shows dialogs that open the
 * matching settings screens, and reads the outcome back in onActivityResult by request code. It
 * then starts PickupService as a foreground service and checks one second later whether it is
 * running. fileUploadCallback holds the single open upload request from the WebView. TTS starts
 * asynchronously, so text from JavaScript is queued until onInit sets ttsReady and drains the
 * queue.
 */
package com.example.hellyonline

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import java.util.Locale

/**
 * The activity passes itself as the listener when it creates the engine, so onInit runs here once
 * the engine is bound.
 */
class MainActivity : ComponentActivity(),
        /* ↴ needed for Text‑to‑Speech callbacks */
        TextToSpeech.OnInitListener {

    /** Permission request codes */
    companion object {
        /**
         * The two settings screens are launched with these codes, and onActivityResult branches on
         * them; any other request code matches neither branch.
         */
        private const val REQUEST_OVERLAY_PERMISSION = 1
        private const val REQUEST_BATTERY_OPTIMIZATION = 2
    }

    /* file‑chooser bookkeeping for WebView */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    /**
     * Set in onShowFileChooser and answered by handleFileChooserResult, by a newer chooser
     * request, or by the back button. A failed launch clears it without giving it a value. Null
     * means no upload is pending.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>?>? = null

    /* ----------  Text‑to‑Speech (TTS)  ---------- */
    private lateinit var tts: TextToSpeech
    /**
     * Becomes true only after onInit succeeds and setLanguage returns 0 or more. TtsBridge.speak
     * reads it under the pendingUtterances lock to decide whether to queue text or speak it at
     * once.
     */
    private var ttsReady = false
    /**
     * Text from JS that arrived before TTS was ready, emptied in onInit. JS calls come on the
     * WebView's bridge thread, so the list is only touched while holding its lock.
     */
    private val pendingUtterances = mutableListOf<String>()

    /* ----------  Lifecycle  ---------- */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full‑screen immersive (hide status + nav bar)
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )

        /* File chooser launcher */
        fileChooserLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
        ) {
            // Every result, including a cancel, comes back here so the WebView's pending callback
            // is always completed.
            handleFileChooserResult(it.resultCode, it.data)
        }

        /* Check SYSTEM_ALERT_WINDOW permission for overlays */
        checkSystemAlertWindowPermission()
        
        /* Check battery optimization settings */
        checkBatteryOptimization()

        /* Init TTS with default engine */
        Log.d("TTS", "Initializing TTS with default engine")
        // Created before the WebView so that the bridge's speak and stop never reach an
        // uninitialized lateinit; the engine finishes starting later, in onInit.
        tts = TextToSpeech(this, this)

        /* Build WebView */
        val web = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false      // allow autoplay
                allowFileAccess = true
                allowContentAccess = true
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                        wv: WebView?,
                        cb: ValueCallback<Array<Uri>?>?,
                        params: FileChooserParams?
                ): Boolean {
                    Log.d("FileUpload", "onShowFileChooser called")

                    /* cancel previous pending callback */
                    fileUploadCallback?.onReceiveValue(null)
                    // Kept so handleFileChooserResult can deliver the chosen URIs. Any earlier
                    // request was answered with null just above, so it is not left open.
                    fileUploadCallback = cb

                    return try {
                        val intent: Intent = params?.createIntent() ?: Intent(
                                Intent.ACTION_GET_CONTENT
                        ).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                        // The page's multiple-file mode becomes EXTRA_ALLOW_MULTIPLE, so the
                        // picker may return several items through clipData.
                        if (params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                        Log.d("FileUpload", "Launching file chooser")
                        fileChooserLauncher.launch(intent)
                        // Returning true tells the WebView that the activity now owns cb and will
                        // answer it later.
                        true
                    } catch (e: Exception) {
                        Log.e("FileUpload", "Error opening file chooser: ${e.message}", e)
                        // On failure the callback is dropped without a value and false is
                        // returned, so the WebView treats the request as not handled.
                        fileUploadCallback = null
                        Toast.makeText(
                                this@MainActivity,
                                "Faili valimine ebaõnnestus",
                                Toast.LENGTH_SHORT
                        ).show()
                        false
                    }
                }
            }
            // A plain WebViewClient keeps link navigation inside this WebView rather than handing
            // it to another app.
            webViewClient = WebViewClient()

            /* ---- JavaScript interface for native TTS ---- */
            addJavascriptInterface(TtsBridge(), "AndroidTTS")
        }

        /* Load HellyApp */
        web.loadUrl("https://www.webapp.example/")
        // The WebView is shown only after its settings, clients and bridge are in place.
        setContentView(web)

        // Start PickupService
        Log.d("MainActivity", "🚀 Starting PickupService...")
        Log.d("MainActivity", "📋 Package name: ${packageName}")
        Log.d("MainActivity", "📋 Service class: ${PickupService::class.java.name}")
        
        try {
            val serviceIntent = Intent(this, PickupService::class.java)
            Log.d("MainActivity", "📋 Service intent created: $serviceIntent")
            
            // Returns the service's ComponentName, or null if it could not be found. The result is
            // only logged here.
            val result = ContextCompat.startForegroundService(this, serviceIntent)
            Log.d("MainActivity", "✅ PickupService start result: $result")
            
            // Check if service is actually running
            Handler(Looper.getMainLooper()).postDelayed({
                // The one-second delay gives the service time to start before the running-services
                // list is scanned.
                checkServiceStatus()
            }, 1000)
            
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Failed to start PickupService: ${e.message}", e)
        }
    }
    
    /**
     * Check if PickupService is running
     */
    private fun checkServiceStatus() {
        Log.d("MainActivity", "🔍 Checking if PickupService is running...")
        try {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val services = activityManager.getRunningServices(Integer.MAX_VALUE)
            
            var isRunning = false
            for (service in services) {
                // The match uses a fully qualified class-name string, so moving or renaming
                // PickupService would make this check report it as not running.
                if (service.service.className == "com.example.hellyonline.PickupService") {
                    isRunning = true
                    Log.d("MainActivity", "✅ PickupService is running!")
                    break
                }
            }
            
            // When the service is missing, only this package's running services are logged, to
            // help diagnosis.
            if (!isRunning) {
                Log.w("MainActivity", "❌ PickupService is NOT running!")
                Log.d("MainActivity", "📋 Running services:")
                services.forEach { service ->
                    if (service.service.packageName == packageName) {
                        Log.d("MainActivity", "  - ${service.service.className}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Failed to check service status: ${e.message}", e)
        }
    }
    
    /**
     * Check if SYSTEM_ALERT_WINDOW permission is granted
     */
    private fun checkSystemAlertWindowPermission() {
        Log.d("MainActivity", "🔍 Checking SYSTEM_ALERT_WINDOW permission...")
        
        if (!Settings.canDrawOverlays(this)) {
            Log.w("MainActivity", "❌ SYSTEM_ALERT_WINDOW permission not granted")
            // This dialog appears at once, while the battery dialog is posted 2000 ms later, so on
            // a first launch both can appear one after the other.
            showPermissionDialog()
        } else {
            Log.d("MainActivity", "✅ SYSTEM_ALERT_WINDOW permission granted")
        }
    }
    
    /**
     * Show dialog to request SYSTEM_ALERT_WINDOW permission
     */
    private fun showPermissionDialog() {
        // Because of setCancelable(false), back or an outside tap cannot dismiss this dialog; the
        // user must press one of its two buttons.
        AlertDialog.Builder(this)
            .setTitle("Ekraani äratamise õigus")
            .setMessage("HelliApp vajab õigust ekraani sütamiseks, kui seadet raputatakse.\n\nSee võimaldab äppil:\n• Süüdata ekraani, kui võtate seadme kätte\n• Töötada ka lukustatud ekraaniga\n\nPalun lubage 'Kuva teiste äppide kohal' õigus.")
            .setPositiveButton("Ava seaded") { _, _ ->
                try {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    // The user's choice is not read from resultCode. onActivityResult checks
                    // canDrawOverlays again when this screen returns.
                    startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to open overlay permission settings: ${e.message}")
                    Toast.makeText(this, "Ei saanud seadeid avada", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Hiljem") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Ekraani äratamine ei pruugi töötada", Toast.LENGTH_LONG).show()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * Check if battery optimization is enabled for this app
     */
    private fun checkBatteryOptimization() {
        Log.d("MainActivity", "🔍 Checking battery optimization settings...")
        
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Log.w("MainActivity", "⚠️ Battery optimization is enabled for this app")
            // Delayed by 2000 ms on the main looper, so the dialog opens after the activity and
            // the overlay prompt are already showing.
            Handler(Looper.getMainLooper()).postDelayed({
                showBatteryOptimizationDialog()
            }, 2000) // 2 second delay
        } else {
            Log.d("MainActivity", "✅ Battery optimization is disabled for this app")
        }
    }
    
    /**
     * Show dialog to request battery optimization exemption
     */
    private fun showBatteryOptimizationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Aku optimeerimise seaded")
            .setMessage("Ekraani äratamise teenuse töös hoidmiseks on soovitatav keelata aku optimeerimine.\n\nSee tagab, et:\n• Teenus jääb tööle ka taustal\n• Raputuse tuvastamine toimib usaldusväärselt\n• Äpp reageerib kiiresti liikumisele\n\nPalun valige 'Ära optimeeri' või 'Luba'.")
            .setPositiveButton("Ava seaded") { _, _ ->
                try {
                    // First tries the system prompt for this one package. If that cannot be
                    // started, the catch opens the general optimization list, where the user must
                    // find the app by hand.
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to open battery optimization settings: ${e.message}")
                    // Fallback to general battery optimization settings
                    try {
                        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        startActivity(intent)
                        Toast.makeText(this, "Otsige üles HelliApp ja keelake optimeerimine", Toast.LENGTH_LONG).show()
                    } catch (e2: Exception) {
                        Toast.makeText(this, "Ei saanud seadeid avada", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Hiljem") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "Teenus võib taustal peatuda", Toast.LENGTH_LONG).show()
            }
            .setCancelable(true)
            .show()
    }

    /* ----------  helper for file chooser ---------- */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        Log.d("FileUpload", "handleFileChooserResult: resultCode=$resultCode, data=$data")
        
        if (fileUploadCallback == null) {
            Log.w("FileUpload", "fileUploadCallback is null")
            return
        }

        // The branches are checked in order: cancel, no intent, clipData, then data. clipData
        // comes first because multi-select results arrive there. For example, three picked files
        // give itemCount 3 and an array of three URIs, while one file without clipData gives a
        // one-element array.
        val results: Array<Uri>? = when {
            resultCode != RESULT_OK -> {
                Log.d("FileUpload", "User cancelled file selection")
                null
            }
            data == null -> {
                Log.w("FileUpload", "No data returned from file chooser")
                null
            }
            data.clipData != null -> {
                val count = data.clipData?.itemCount ?: 0
                // A clipData with zero items yields an empty array, not null.
                Array(count) { i -> data.clipData!!.getItemAt(i).uri }.also {
                    Log.d("FileUpload", "Multiple files selected: ${it.size}")
                }
            }
            data.data != null -> {
                Log.d("FileUpload", "Single file selected: ${data.data}")
                arrayOf(data.data!!)
            }
            else -> {
                Log.w("FileUpload", "No valid data in intent")
                null
            }
        }

        // The value is delivered before the field is cleared, so any later duplicate result stops
        // at the null guard above.
        fileUploadCallback?.onReceiveValue(results)
        fileUploadCallback = null
    }
    
    /**
     * Handle permission request results
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Both branches query the current system state instead of reading resultCode, so the toast
        // reflects what the user actually changed.
        when (requestCode) {
            REQUEST_OVERLAY_PERMISSION -> {
                if (Settings.canDrawOverlays(this)) {
                    Log.d("MainActivity", "Overlay permission granted!")
                    Toast.makeText(this, "Tänan! Ekraani äratamine on nüüd lubatud", Toast.LENGTH_SHORT).show()
                } else {
                    Log.w("MainActivity", "Overlay permission denied")
                    Toast.makeText(this, "Ekraani äratamine ei pruugi töötada", Toast.LENGTH_LONG).show()
                }
            }
            REQUEST_BATTERY_OPTIMIZATION -> {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    Log.d("MainActivity", "Battery optimization disabled!")
                    Toast.makeText(this, "Suurepärane! Teenus töötab nüüd usaldusväärselt", Toast.LENGTH_SHORT).show()
                } else {
                    Log.w("MainActivity", "Battery optimization still enabled")
                    Toast.makeText(this, "Teenus võib mõnikord peatuda", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /* ---------- Clean‑up ---------- */
    override fun onDestroy() {
        super.onDestroy()
        // The guard avoids touching an unassigned lateinit if the activity is destroyed before
        // onCreate reaches the TTS setup.
        if (::tts.isInitialized) {
            tts.shutdown()
        }
    }

    /* ---------- TTS ---------- */
    override fun onInit(status: Int) {
        // On failure ttsReady stays false, so later text from JavaScript keeps going into
        // pendingUtterances.
        if (status != TextToSpeech.SUCCESS) {
            Log.e("TTS", "❌ TTS initialization failed ($status)")
            Toast.makeText(this, "TTS ei tööta. Palun kontrollige TTS seadeid.", Toast.LENGTH_LONG).show()
            return
        }

        Log.d("TTS", "TTS initialized successfully with engine: ${tts.defaultEngine}")
        
        // setLanguage returns 0, 1 or 2 when Estonian is available (plain, with country, or with
        // variant), -1 when data is missing and -2 when unsupported. For example, a result of 1
        // sets ttsReady and -1 leaves it false.
        val res = tts.setLanguage(Locale("et", "EE"))
        Log.d("TTS", "setLanguage result: $res")
        
        ttsReady = res >= TextToSpeech.LANG_AVAILABLE
        if (!ttsReady) {
            Log.w("TTS", "Estonian language not fully supported ($res)")
        }

        // Flush any utterances queued while initializing
        synchronized(pendingUtterances) {
            // The flush runs whenever initialization succeeded, whatever the language result.
            // QUEUE_ADD keeps the texts in arrival order. Each utterance ID is built from its
            // text, so repeated texts share an ID.
            while (pendingUtterances.isNotEmpty()) {
                val txt = pendingUtterances.removeFirst()
                tts.speak(txt, TextToSpeech.QUEUE_ADD, null, "q_$txt")
            }
        }
    }

    /* ----------  JavaScript Bridge  ---------- */
    inner class TtsBridge {

        /** Called from JavaScript: AndroidTTS.speak("Tekst") */
        @JavascriptInterface
        fun speak(text: String) {
            Log.d("TTS_JS", "JS speak('$text')")
            synchronized(pendingUtterances) {
                // The check and the append use the same lock as the flush in onInit. ttsReady is
                // set before that lock is taken, so any text added here is picked up by the flush.
                if (!ttsReady) {
                    Log.w("TTS_JS", "TTS not ready – adding to queue")
                    pendingUtterances += text
                    return
                }
            }
            // QUEUE_FLUSH drops whatever is playing or queued, so quick successive calls from
            // JavaScript leave only the latest text.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "js_$text")
        }

        /** Stop current speech */
        @JavascriptInterface
        fun stop() = tts.stop()
    }

    /* Back‑button cancels active file‑chooser callback first */
    override fun onBackPressed() {
        // Answering with null before the default back handling ensures the WebView's upload
        // request is not left open.
        if (fileUploadCallback != null) {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        }
        super.onBackPressed()
    }
}
