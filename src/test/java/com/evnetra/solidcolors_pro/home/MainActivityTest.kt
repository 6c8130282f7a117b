/*
 * Drives the solid colour home screen and checks the full-screen opaque preview, the random and
 * picker colours, and setting each wallpaper choice. It also covers saving after the storage
 * permission, refusal and failed writes, the edit round trip with its MediaStore clean-up, and
 * auto renew with its dialog, stored choice and snackbar. The final tests cover the preview toggle
 * and the links to the other two screens.
 */
package com.evnetra.solidcolors_pro.home

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.evnetra.solidcolors_pro.*
import com.evnetra.solidcolors_pro.ai.AiGeneratorActivity
import com.evnetra.solidcolors_pro.gredient.GradientColorActivity
import com.evnetra.solidcolors_pro.utils_extentions.scheduleAutoJob
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Test
    fun startFillsThePreviewWithOneColour() {
        val activity = launch<MainActivity>()
        val preview = activity.colorImage.bitmap
        // The preview is as large as the display in pixels.
        assertEquals(activity.resources.displayMetrics.widthPixels to activity.resources.displayMetrics.heightPixels, preview.width to preview.height)
        assertTrue(isSolid(preview))
        assertEquals(activity.currentColor, preview.getPixel(0, 0))
        // The top byte is alpha, so the colour must be fully opaque.
        assertEquals(0xFF, activity.currentColor ushr 24)
    }

    @Test
    fun randomColorAndPickerChangeThePreview() {
        val activity = launch<MainActivity>()
        val start = activity.currentColor
        activity.randomColor.performClick()
        val random = activity.currentColor
        assertNotEquals(start, random)
        assertEquals(random, activity.colorImage.bitmap.getPixel(5, 5))

        touch(activity.colorPicker, activity.colorPicker.width / 3f, activity.colorPicker.height / 3f)
        assertNotEquals(random, activity.currentColor)
        assertEquals(activity.currentColor, activity.colorImage.bitmap.getPixel(5, 5))
    }

    @Test
    fun setsTheWallpaperOnTheChosenScreens() {
        val activity = launch<MainActivity>()
        activity.wallpapper_icon.performClick()
        answerDialog(1)
        assertEquals(activity.currentColor, wallpaper(WallpaperManager.FLAG_LOCK)!!.getPixel(0, 0))
        // Choosing the lock screen leaves the home wallpaper unset.
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM))
        assertEquals("Lock screen wallpaper set", ShadowToast.getTextOfLatestToast())

        activity.randomColor.performClick()
        activity.wallpapper_icon.performClick()
        answerDialog(0)
        assertEquals(activity.currentColor, wallpaper(WallpaperManager.FLAG_SYSTEM)!!.getPixel(0, 0))
        assertEquals("Home screen wallpaper set", ShadowToast.getTextOfLatestToast())

        activity.randomColor.performClick()
        activity.wallpapper_icon.performClick()
        answerDialog(2)
        assertEquals(activity.currentColor, wallpaper(WallpaperManager.FLAG_SYSTEM)!!.getPixel(0, 0))
        assertEquals(activity.currentColor, wallpaper(WallpaperManager.FLAG_LOCK)!!.getPixel(0, 0))
    }

    @Test
    fun saveAsksForStorageThenWritesTheJpegOnGrant() {
        val activity = launch<MainActivity>()
        activity.saveWallpaper.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // Without the permission the click only requests it and nothing is written.
        assertTrue(savedImages().isEmpty())

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val file = savedImages().single()
        // The name carries the date and time as yyyyMMdd_HHmmss.
        assertTrue(file.name.matches(Regex("JPEG_\\d{8}_\\d{6}\\.jpg")))
        val saved = BitmapFactory.decodeFile(file.path)
        assertEquals(activity.colorImage.bitmap.width, saved.width)
        // Only the top four bits of each channel are compared, because JPEG compression can shift
        // the lower bits, and alpha is masked out.
        assertEquals(activity.currentColor and 0xF0F0F0, saved.getPixel(9, 9) and 0xF0F0F0)
        // The save ends with a media scan broadcast for the file's own URI.
        val scan = shadowOf(activity.application).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(file), scan.data)
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedPermissionOrAFailedWriteSavesNothing() {
        val activity = launch<MainActivity>()
        for (code in listOf(MainActivity.SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE, MainActivity.EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE)) {
            activity.onRequestPermissionsResult(code, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
            // An empty result, with no permissions and no grants, must save nothing either, for
            // both request codes.
            activity.onRequestPermissionsResult(code, emptyArray(), intArrayOf())
        }
        assertTrue(savedImages().isEmpty())

        // A drawable that is no bitmap can't be written: no "Image Saved", no scan, no editor.
        grantStorage()
        // A ColorDrawable is not a BitmapDrawable, so the write fails inside saveImage's catch and
        // both save and edit stop there.
        activity.colorImage.setImageDrawable(ColorDrawable(Color.RED))
        activity.saveWallpaper.performClick()
        activity.editImage.performClick()
        // No toast at all, so neither "Image Saved" nor any other message appears.
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(shadowOf(activity.application).broadcastIntents.none { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun editOpensTheEditorAndDropsAnUneditedCopy() {
        grantStorage()
        val activity = launch<MainActivity>()
        val file = editAndReturn(activity, activity.editImage, false)
        assertFalse(file.exists())
        // The MediaStore row is looked up 5 seconds after the result, once the scan has added it.
        val media = MediaStoreRows().apply { rows[7] = file.absolutePath; rows[8] = "other.jpg" }
        // Advancing the clock by 5 seconds runs the delayed look-up, which deletes only the
        // matching row.
        idle(Duration.ofSeconds(5))
        assertEquals(mapOf(8L to "other.jpg"), media.rows)
    }

    @Test
    fun anEditedImageIsKept() {
        grantStorage()
        val activity = launch<MainActivity>()
        // An edited copy stays on disk and is announced like a plain save.
        assertTrue(editAndReturn(activity, activity.editImage, true).exists())
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun autoRenewOnSchedulesThisScreensJobAndCancelsTheOthers() {
        app.scheduleAutoJob(543982, 900000) {}
        app.scheduleAutoJob(938465, 900000) {}
        val activity = launch<MainActivity>()
        // Jobs with other ids are pending, but the switch only counts this screen's own job.
        assertFalse(activity.timeRenewSwitch.isChecked)
        activity.timeRenewSwitch.performClick()
        val dialog = latestDialog()
        // Each press adds one minute, so the interval grows by 15 × 60000 = 900000 ms; 5400000 ms
        // is 90 minutes, or 1 hour 30 minutes.
        repeat(15) { dialog.findViewById<View>(R.id.incM).performClick() }
        answerDialog(0)

        val jobs = pendingJobs()
        // Both earlier jobs were cancelled, so only this screen's job remains.
        assertEquals(setOf(MainActivity.SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID), jobs.keys)
        assertEquals(5400000, jobs.getValue(MainActivity.SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID).intervalMillis)
        // Item 0, the home screen, is stored as autoType 0.
        assertEquals(0, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("autoType", -1))
        // The snackbar joins the confirmation text, " for " and the chosen item.
        assertEquals("Auto renew on for Home screen",
            activity.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())
        assertTrue(activity.timeRenewSwitch.isChecked)
    }

    @Test
    fun cancellingTheScheduleDialogLeavesTheSwitchOff() {
        val activity = launch<MainActivity>()
        activity.timeRenewSwitch.performClick()
        answerDialog(0, AlertDialog.BUTTON_NEGATIVE)
        // The negative button returns the switch to off.
        assertFalse(activity.timeRenewSwitch.isChecked)

        activity.timeRenewSwitch.performClick()
        // Cancelling runs the cancel listener, which also turns the switch back off once the
        // looper has been idled.
        latestDialog().cancel()
        idle()
        assertFalse(activity.timeRenewSwitch.isChecked)
        assertTrue(pendingJobs().isEmpty())
        // Neither way of leaving the dialog schedules a job or stores autoType.
        assertFalse(app.getSharedPreferences("pref", Context.MODE_PRIVATE).contains("autoType"))
    }

    @Test
    fun autoRenewOffCancelsThisScreensJob() {
        app.scheduleAutoJob(MainActivity.SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID, 900000) {}
        val activity = launch<MainActivity>()
        // The switch starts on because this screen's job is already pending.
        assertTrue(activity.timeRenewSwitch.isChecked)
        activity.timeRenewSwitch.performClick()
        assertTrue(pendingJobs().isEmpty())
        assertEquals("Auto renew off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingThePreviewTogglesTheControls() {
        val activity = launch<MainActivity>()
        val controls = listOf(activity.aiGenerator, activity.colorPicker, activity.wallpapper_icon, activity.randomColor,
            activity.gradientGenerator, activity.timeRenewSwitch, activity.timlyRenewImgbtn)
        activity.colorImage.performClick()
        // One tap hides every control and shows the preview label, and a second tap restores them.
        assertTrue(controls.all { it.visibility == View.GONE })
        assertEquals(View.VISIBLE, activity.previewText.visibility)
        activity.colorImage.performClick()
        assertTrue(controls.all { it.visibility == View.VISIBLE })
        assertEquals(View.GONE, activity.previewText.visibility)
    }

    @Test
    fun opensTheAiAndGradientScreens() {
        val activity = launch<MainActivity>()
        activity.aiGenerator.performClick()
        // Each button starts its screen as the next activity.
        assertEquals(AiGeneratorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.gradientGenerator.performClick()
        assertEquals(GradientColorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
