/*
 * Drives the gradient screen and checks that the preview runs from the top colour to the bottom
 * colour, that the picker edits whichever end was last chosen, that the home wallpaper is set, and
 * that saving and editing work. It also checks that auto renew schedules or cancels only the
 * gradient job and that the preview tap toggles the controls.
 */
package com.evnetra.solidcolors_pro.gredient

import android.app.WallpaperManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.evnetra.solidcolors_pro.*
import com.evnetra.solidcolors_pro.utils_extentions.scheduleAutoJob
import kotlinx.android.synthetic.main.activity_gredient_color.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GradientColorActivityTest {

    private fun View.color() = (background as ColorDrawable).color

    /**
     * Compares red, green and blue, shifted down by 16, 8 and 0, within 3 each and ignores alpha;
     * for example 0xFF102030 and 0xFF132231 differ by 3, 2 and 1 and so pass.
     */
    private fun assertClose(expected: Int, actual: Int) = listOf(16, 8, 0).forEach {
        assertTrue("$expected ~ $actual", abs((expected shr it and 255) - (actual shr it and 255)) <= 3)
    }

    @Test
    fun drawsARandomGradientWhoseEndsThePickerEdits() {
        val activity = launch<GradientColorActivity>()
        val preview = activity.colorImage.bitmap
        // The gradient starts at its top-left corner with the top colour and ends elsewhere in a
        // different colour.
        assertEquals(activity.topColor.color(), preview.getPixel(0, 0))
        assertNotEquals(preview.getPixel(0, 0), preview.getPixel(preview.width - 1, preview.height - 1))
        activity.randomColor.performClick()
        assertFalse(preview.sameAs(activity.colorImage.bitmap))

        val top = activity.topColor.color()
        activity.bottomColor.performClick()
        // After the bottom end is chosen, the test expects the top swatch's background to read as
        // transparent.
        assertEquals(Color.TRANSPARENT, activity.topColor.color())
        // A touch near the picker's left edge at mid height sets the bottom colour, while the
        // top-left pixel must keep the earlier top.
        touch(activity.colorPicker, 10f, activity.colorPicker.height / 2f)
        val bottom = activity.bottomColor.color()
        var shown = activity.colorImage.bitmap
        assertEquals(top, shown.getPixel(0, 0))
        // The last pixel is only checked as close, not equal, to the bottom colour.
        assertClose(bottom, shown.getPixel(shown.width - 1, shown.height - 1))

        activity.topColor.performClick()
        touch(activity.colorPicker, activity.colorPicker.width / 2f, activity.colorPicker.height / 4f)
        shown = activity.colorImage.bitmap
        assertNotEquals(top, activity.topColor.color())
        assertEquals(activity.topColor.color(), shown.getPixel(0, 0))
        assertClose(bottom, shown.getPixel(shown.width - 1, shown.height - 1))
    }

    @Test
    fun setsTheShownGradientOnTheHomeScreen() {
        val activity = launch<GradientColorActivity>()
        activity.wallpapper_icon.performClick()
        answerDialog(0)
        assertTrue(activity.colorImage.bitmap.sameAs(wallpaper(WallpaperManager.FLAG_SYSTEM)))
    }

    @Test
    fun dropsAnUneditedCopyAndSaves() {
        grantStorage()
        val activity = launch<GradientColorActivity>()
        dropsAnUneditedCopyThenSaves(activity, activity.editImage, activity.saveWallpaper)
    }

    @Test
    fun autoRenewSchedulesTheGradientJob() {
        // With the AI job already pending, confirming must leave only the gradient job.
        app.scheduleAutoJob(543982, 900000) {}
        val activity = launch<GradientColorActivity>()
        activity.timeRenewSwitch.performClick()
        answerDialog(2)
        assertEquals(setOf(GradientColorActivity.Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID), pendingJobs().keys)
    }

    @Test
    fun autoRenewOffCancelsTheGradientJobOnly() {
        app.scheduleAutoJob(GradientColorActivity.Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID, 900000) {}
        app.scheduleAutoJob(543982, 900000) {}
        val activity = launch<GradientColorActivity>()
        // The switch starts on because the gradient job is already pending.
        assertTrue(activity.timeRenewSwitch.isChecked)
        activity.timeRenewSwitch.performClick()
        // Only the gradient job is cancelled, and the AI job's id stays pending.
        assertEquals(setOf(543982), pendingJobs().keys)
        assertEquals("Auto renew off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingThePreviewTogglesTheControls() {
        val activity = launch<GradientColorActivity>()
        activity.colorImage.performClick()
        assertEquals(View.GONE, activity.colorPicker.visibility)
        assertEquals(View.GONE, activity.topColor.visibility)
        assertEquals(View.VISIBLE, activity.previewText.visibility)
        activity.colorImage.performClick()
        assertEquals(View.VISIBLE, activity.bottomColor.visibility)
        assertEquals(View.GONE, activity.previewText.visibility)
    }
}
