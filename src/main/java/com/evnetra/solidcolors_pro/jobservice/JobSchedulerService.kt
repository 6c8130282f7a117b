/*
 * Sets a freshly generated wallpaper each time a scheduled job runs. The job's id picks the image
 * generator: the AI-image id, the solid-color id, or, for any other id, a two-color gradient. A
 * private "pref" setting then decides whether the home screen, the lock screen or both receive an
 * image. Finally it suggests the same generated size to the wallpaper manager.
 */
package com.evnetra.solidcolors_pro.jobservice

import android.annotation.TargetApi
import android.app.WallpaperManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.os.Build
import com.evnetra.solidcolors_pro.ai.AiGeneratorActivity.Companion.AI_IMAGE_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.utils_extentions.createAiImageBitmap
import com.evnetra.solidcolors_pro.utils_extentions.createGradientImageBitmap
import com.evnetra.solidcolors_pro.utils_extentions.createImageBitmap
import com.evnetra.solidcolors_pro.utils_extentions.getRandomColor
import com.evnetra.solidcolors_pro.utils_extentions.screenMetrics

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class JobSchedulerService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // The job's work runs synchronously on the main thread, so returning false marks it done.
        doInBackground(params)
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning true asks the scheduler to reschedule the job if it is stopped before
        // finishing.
        return true
    }

    private fun doInBackground(params: JobParameters) {
        val wm = WallpaperManager.getInstance(this)
        // 生成壁纸
        val map = screenMetrics()
        // Kept as lambdas so only the targets chosen below build a bitmap; each call draws new
        // random colors, so home and lock images differ when both are set.
        val wallpaperFunction: () -> Unit = {
            wm.setBitmap(
                when (params.jobId) {
                    AI_IMAGE_JOB_SCHEDULER_SERVICE_ID -> {
                        createAiImageBitmap(map.first, map.second, getRandomColor())
                    }
                    // Any job id other than these two falls through to the gradient, which takes
                    // two independent random colors.
                    SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID ->
                    {
                        createImageBitmap(map.first, map.second, getRandomColor())
                    }
                    else -> {
                        createGradientImageBitmap(map.first, map.second, getRandomColor(), getRandomColor())
                    }
                },
            )
        }
        // Below API 24 this lambda does nothing, so a setting of 1 leaves the wallpaper unchanged
        // there.
        val lockscreenWallpaperFunction: () -> Unit = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                wm.setBitmap(
                    when (params.jobId) {
                        AI_IMAGE_JOB_SCHEDULER_SERVICE_ID -> {
                            createAiImageBitmap(map.first, map.second, getRandomColor())
                        }
                        SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID -> {
                            createImageBitmap(map.first, map.second, getRandomColor())
                        }
                        else -> {
                            createGradientImageBitmap(map.first, map.second, getRandomColor(), getRandomColor())
                        }
                    },
                    null,
                    true,
                    WallpaperManager.FLAG_LOCK
                )
        }
        // 设置壁纸
        val autoWallpaperType = this.getSharedPreferences("pref", Context.MODE_PRIVATE)
            .getInt("autoType", 2)
        // A missing "autoType" defaults to 2, so by default both the home and lock screens are
        // updated.
        when (autoWallpaperType) {
            0 -> {
                wallpaperFunction.invoke()
            }
            1 -> {
                lockscreenWallpaperFunction.invoke()
            }
            else -> {
                wallpaperFunction.invoke()
                lockscreenWallpaperFunction.invoke()
            }
        }
        // Uses the same dimensions that sized the generated bitmaps.
        wm.suggestDesiredDimensions(map.first, map.second)
    }
}
