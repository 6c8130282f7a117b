/*
 * Runs the job service under Robolectric with each autoType value and checks the wallpapers read
 * back by flag: 0 expects a solid system image, 1 a lock image that is neither solid nor gradient,
 * and 2 gradients on both. The runs share stored state, so their order matters.
 */
package com.evnetra.solidcolors_pro.jobservice

import android.app.WallpaperManager
import android.app.job.JobParameters
import android.content.Context
import android.graphics.Bitmap
import com.evnetra.solidcolors_pro.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobSchedulerServiceTest {

    private fun runJob(jobId: Int, autoType: Int) {
        // commit writes synchronously, so the value is stored before onStartJob runs.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("autoType", autoType).commit()
        // false: the work is done by the time onStartJob returns, so the job is not left running.
        assertFalse(Robolectric.setupService(JobSchedulerService::class.java)
            .onStartJob(JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null)))
    }

    /** Along the diagonal of a gradient each channel only rises or only falls. */
    private fun isGradient(bitmap: Bitmap): Boolean {
        // Samples 100 points along the diagonal; with width 1080, point 50 lands at x = 50 * 1079
        // / 99 = 544.
        val diagonal = (0 until 100).map { bitmap.getPixel(it * (bitmap.width - 1) / 99, it * (bitmap.height - 1) / 99) }
        // Shifts 16, 8 and 0 pick red, green and blue; an unchanged diagonal is rejected first,
        // because flat channels would pass the monotonic test.
        return diagonal.first() != diagonal.last() && listOf(16, 8, 0).all { shift ->
            val steps = diagonal.zipWithNext { a, b -> (b shr shift and 255) - (a shr shift and 255) }
            steps.all { it >= 0 } || steps.all { it <= 0 }
        }
    }

    @Test
    fun setsANewImageOfTheJobsKindWhereAutoTypeSays() {
        runJob(121314, 0)
        assertTrue(isSolid(wallpaper(WallpaperManager.FLAG_SYSTEM)!!))

        runJob(543982, 1)
        val ai = wallpaper(WallpaperManager.FLAG_LOCK)!!
        assertFalse(isSolid(ai) || isGradient(ai))
        assertTrue(isSolid(wallpaper(WallpaperManager.FLAG_SYSTEM)!!))

        runJob(938465, 2)
        assertTrue(isGradient(wallpaper(WallpaperManager.FLAG_SYSTEM)!!))
        assertTrue(isGradient(wallpaper(WallpaperManager.FLAG_LOCK)!!))
    }
}
