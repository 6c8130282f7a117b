/*
 * Drives the AI screen under Robolectric and checks that its preview is patterned and renews, that
 * it sets both wallpapers, that it saves and edits, that it toggles its controls, and that auto
 * renew swaps its job in and out of the scheduler.
 */
package com.evnetra.solidcolors_pro.ai

import android.app.WallpaperManager
import android.view.View
import com.evnetra.solidcolors_pro.*
import com.evnetra.solidcolors_pro.utils_extentions.scheduleAutoJob
import kotlinx.android.synthetic.main.activity_ai_generator.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiGeneratorActivityTest {

    @Test
    fun showsRandomShapesAndRenewsThem() {
        val activity = launch<AiGeneratorActivity>()
        val first = activity.colorImage.bitmap
        // A patterned preview differs somewhere among the sampled pixels, while a second click
        // must produce a different bitmap.
        assertFalse(isSolid(first))
        activity.randomColor.performClick()
        assertFalse(first.sameAs(activity.colorImage.bitmap))
    }

    @Test
    fun setsTheShownImageOnBothScreens() {
        val activity = launch<AiGeneratorActivity>()
        activity.wallpapper_icon.performClick()
        // Item 2 is "both", so the same bitmap must reach the home and lock wallpapers.
        answerDialog(2)
        assertTrue(activity.colorImage.bitmap.sameAs(wallpaper(WallpaperManager.FLAG_SYSTEM)))
        assertTrue(activity.colorImage.bitmap.sameAs(wallpaper(WallpaperManager.FLAG_LOCK)))
    }

    @Test
    fun dropsAnUneditedCopyAndSaves() {
        grantStorage()
        val activity = launch<AiGeneratorActivity>()
        dropsAnUneditedCopyThenSaves(activity, activity.editImage, activity.saveWallpaper)
    }

    @Test
    fun autoRenewSchedulesAndCancelsTheAiJob() {
        // The job with this id is expected to be gone after confirming, since the key set must
        // then hold only the AI job.
        app.scheduleAutoJob(121314, 900000) {}
        val activity = launch<AiGeneratorActivity>()
        activity.timeRenewSwitch.performClick()
        answerDialog(1)
        assertEquals(setOf(AiGeneratorActivity.AI_IMAGE_JOB_SCHEDULER_SERVICE_ID), pendingJobs().keys)
        // 4500000 ms is 75 minutes, the interval confirmed without touching the hour or minute
        // buttons; reading 543982 here also shows that the AI job's id is 543982.
        assertEquals(4500000, pendingJobs().getValue(543982).intervalMillis)

        activity.timeRenewSwitch.performClick()
        // Turning the switch off cancels the job and leaves nothing pending.
        assertTrue(pendingJobs().isEmpty())
        assertEquals("Auto renew off", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingThePreviewTogglesTheControls() {
        val activity = launch<AiGeneratorActivity>()
        activity.colorImage.performClick()
        assertEquals(View.GONE, activity.randomColor.visibility)
        assertEquals(View.GONE, activity.timeRenewSwitch.visibility)
        assertEquals(View.VISIBLE, activity.previewText.visibility)
        activity.colorImage.performClick()
        assertEquals(View.VISIBLE, activity.wallpapper_icon.visibility)
        assertEquals(View.GONE, activity.previewText.visibility)
    }
}
