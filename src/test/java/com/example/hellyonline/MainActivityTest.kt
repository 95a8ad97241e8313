/*
 * Drives MainActivity under Robolectric to check what it does on start and how it reacts to dialog
 * buttons, settings results, file chooser requests and speech calls. Each test builds a fresh
 * activity with start() and reads what it loaded, started or showed through Robolectric's shadows.
 * Settings and file chooser requests are captured as started-for-result intents and answered with
 * answer(), which hands the result back to the activity.
 */
package com.example.hellyonline

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start, resume and visible, so the dialogs and the
     * service it launches on start already exist.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Assumes the activity's content view is the WebView itself; the cast fails otherwise.
     */
    private fun MainActivity.web() = shadowOf(this).contentView as WebView
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun click(button: Int) {
        latestDialog().getButton(button).performClick()
        // Idling lets the click's effects, such as a started activity or a toast, complete before
        // the caller asserts.
        ShadowLooper.idleMainLooper()
    }
    /**
     * Takes the next activity started for result and checks that it is a settings screen for this
     * app's package.
     */
    private fun MainActivity.settingsRequest(action: String) =
        shadowOf(this).nextStartedActivityForResult.intent.also {
            assertEquals(action, it.action)
            assertEquals("package:com.example.hellyonline", it.dataString)
        }
    private fun MainActivity.answer(request: Intent, resultCode: Int, data: Intent?) =
        shadowOf(this).receiveResult(request, resultCode, data)

    @Test
    fun startShowsWebAppWithSpeechBridgeAndStartsPickupService() {
        val activity = start()
        val web = activity.web()
        assertEquals("com.example.hellyonline", activity.packageName)
        assertEquals("https://www.webapp.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidTTS") is MainActivity.TtsBridge)
        assertEquals(ComponentName(app, PickupService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun overlayDialogOpensSettingsAndToastsWhetherGranted() {
        val activity = start()
        assertEquals("Ekraani äratamise õigus", shadowOf(latestDialog()).title)
        click(AlertDialog.BUTTON_POSITIVE)
        val request = activity.settingsRequest(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

        // The result code does not decide the toast: both answers are RESULT_CANCELED, and only
        // the overlay permission read after return changes the message.
        activity.answer(request, Activity.RESULT_CANCELED, null)
        assertEquals("Ekraani äratamine ei pruugi töötada", ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        activity.answer(request, Activity.RESULT_CANCELED, null)
        assertEquals("Tänan! Ekraani äratamine on nüüd lubatud", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun batteryDialogComesAfterTwoSecondsWhileOptimised() {
        start()
        // At 1.9 s the battery dialog is not shown yet, so the latest dialog is still the overlay
        // one; 100 ms more reaches the 2 s delay.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertEquals("Ekraani äratamise õigus", shadowOf(latestDialog()).title)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("Aku optimeerimise seaded", shadowOf(latestDialog()).title)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Teenus võib taustal peatuda", ShadowToast.getTextOfLatestToast())

        // A second activity checks the positive path; after its own 2 s, the latest dialog is its
        // battery dialog.
        val other = start()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        click(AlertDialog.BUTTON_POSITIVE)
        val request = other.settingsRequest(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        // Even with RESULT_OK, the app is still not exempt here, and the expected toast differs
        // from the one shown on decline.
        other.answer(request, Activity.RESULT_OK, null)
        assertEquals("Teenus võib mõnikord peatuda", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noDialogsWhenPermittedAndExempt() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        start()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull(latestDialog())
    }

    @Test
    fun fileChooserAnswersThePageOnceForEachRequest() {
        val activity = start()
        val chrome = shadowOf(activity.web()).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        // Each call must report that the request was taken and returns the intent the activity
        // launched; answers collects every value the page receives.
        fun choose(params: FileChooserParams? = null): Intent {
            assertTrue(chrome.onShowFileChooser(activity.web(), ValueCallback { answers += it }, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")

        val single = choose()
        assertEquals(Intent.ACTION_GET_CONTENT, single.action)
        activity.answer(single, Activity.RESULT_OK, Intent().setData(a))
        assertArrayEquals(arrayOf(a), answers.single())

        // In multiple mode the intent must allow several picks, and a ClipData with two items must
        // reach the page as both URIs in order.
        val several = choose(multiple)
        assertTrue(several.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        activity.answer(several, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        })
        assertArrayEquals(arrayOf(a, b), answers.last())

        activity.answer(choose(), Activity.RESULT_CANCELED, null)
        assertNull(answers.last())

        val pending = choose()
        // Going back while a chooser is open answers the page with null at once; the late result
        // for that request must not add a fifth answer.
        activity.onBackPressed()
        assertEquals(4, answers.size)
        assertNull(answers.last())
        activity.answer(pending, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(4, answers.size)
    }

    /**
     * Minimal FileChooserParams asking for multiple selection of any type.
     */
    private val multiple = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun speechIsQueuedUntilTtsIsReadyThenSpokenAtOnce() {
        val activity = start()
        val bridge = shadowOf(activity.web()).getJavascriptInterface("AndroidTTS") as MainActivity.TtsBridge
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech asked for before TTS reports ready is held, not spoken.
        bridge.speak("Tere")
        assertTrue(tts.spokenTextList.isEmpty())

        ShadowTextToSpeech.addLanguageAvailability(Locale("et", "EE"))
        // Initialising successfully with Estonian available speaks the held text and sets that
        // locale.
        activity.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("Tere"), tts.spokenTextList)
        assertEquals(Locale("et", "EE"), tts.currentLanguage)

        bridge.speak("Head aega")
        assertEquals("Head aega", tts.lastSpokenText)
        // Later speech replaces anything still playing rather than queueing after it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        bridge.stop()
        assertTrue(tts.isStopped)
    }

    @Test
    fun failedTtsInitToasts() {
        start().onInit(TextToSpeech.ERROR)
        assertEquals("TTS ei tööta. Palun kontrollige TTS seadeid.", ShadowToast.getTextOfLatestToast())
    }
}
