/*
 * Extension functions on Context, ImageView and AppCompatActivity that apply a bitmap as home or
 * lock wallpaper, manage a periodic JobScheduler job, show dialogs for choosing a wallpaper target
 * or a schedule interval, and save or remove images in the shared Pictures folder. The scheduling
 * dialog turns its hour and minute fields into a millisecond period and calls scheduleAutoJob,
 * which checks isJobServiceOn before scheduling. It then cancels each id in its list through
 * cancelAutoJob. saveImage writes a JPEG and passes its path to galleryAddPic, while
 * galleryRemovePic finds a path in MediaStore after a delay and deletes it.
 */
package com.evnetra.solidcolors_pro.utils_extentions

import android.app.AlertDialog
import android.app.WallpaperManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.evnetra.solidcolors_pro.R
import com.evnetra.solidcolors_pro.jobservice.JobSchedulerService
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sets the bitmap as the system wallpaper, records width and height as the desired dimensions, and
 * shows a toast built from two string resources.
 */
fun Context.setHomeWallpaper(width: Int, height: Int, bitmap: Bitmap) {
    val wm = WallpaperManager.getInstance(this)
    wm.setBitmap(bitmap)
    wm.suggestDesiredDimensions(width, height)
    Toast.makeText(
        this,
        "${getString(R.string.home_screen)} ${getString(R.string.wallpaper_set)}",
        Toast.LENGTH_SHORT
    ).show()
}

fun Context.setLockWallpaper(width: Int, height: Int, bitmap: Bitmap) {
    val wm = WallpaperManager.getInstance(this)
    var msg = getString(R.string.luck_screen_wallpaper_set)
    // The four-argument setBitmap with FLAG_LOCK exists only from API 24 (N). On older devices
    // nothing is set, and the toast reports that lock-screen wallpaper is unsupported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
        wm.suggestDesiredDimensions(width, height)
    } else {
        msg = getString(R.string.device_not_supporting_lock)
    }
    Toast.makeText(
        this,
        msg,
        Toast.LENGTH_SHORT
    ).show()
}

/**
 * Fills DisplayMetrics from the default display and returns (widthPixels, heightPixels), in the
 * order the wallpaper setters take them.
 */
fun Context.screenMetrics(): Pair<Int, Int> {
    val metrics = DisplayMetrics()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windowManager.defaultDisplay.getMetrics(metrics)
    return Pair(metrics.widthPixels, metrics.heightPixels)
}

fun Context.scheduleAutoJob(jobId: Int, duration: Long, onSuccess: () -> Unit) {
    // JobScheduler exists from API 21. Below that the call returns without scheduling and without
    // calling onSuccess.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
    // A pending job with the same id is left untouched, so a new duration does not replace it and
    // onSuccess is not called.
    if (isJobServiceOn(jobId)) {
        // Job already exists
    } else {
        val jobSchedulerComponentName = ComponentName(this, JobSchedulerService::class.java)

        // setPersisted keeps the job across reboots. duration is the period in milliseconds, as
        // computed by showSchedulingDialog.
        val jobInfo = JobInfo.Builder(jobId, jobSchedulerComponentName)
            .setPersisted(true)
            .setPeriodic(duration)
            .build()

        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        // onSuccess runs synchronously, and only when schedule returns RESULT_SUCCESS.
        if (JobScheduler.RESULT_SUCCESS == jobScheduler.schedule(jobInfo)) {
            Log.e("@@@@@", "Job scheduling SUCCESS")
            // Inform the UI by calling onSuccess() and perform UI operations here
            onSuccess()
        } else {
            Log.e("@@@@@", "Job scheduling failed")
        }
    }
}

/**
 * Cancels only when a pending job with this id exists. Otherwise, and below API 21, it does
 * nothing.
 */
fun Context.cancelAutoJob(jobId: Int) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
    if (isJobServiceOn(jobId)) {
        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancel(jobId)
        Log.e("@@@@@", "Job cancelled")
    } else {
        // Job does not exist
    }
}

fun Context.isJobServiceOn(jobId: Int): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false

    val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    // Lazily maps the pending jobs to their ids and stops at the first match. An empty pending
    // list yields false.
    return sequence {
        for (element in scheduler.allPendingJobs)
            yield(element.id)
    }.any { it == jobId }
}

fun Context.showSchedulingDialog(
    jobId: Int,
    cancelJobList: Array<Int>,
    updateSwitch: () -> Unit,
    confirmationMsg: String,
    activityLayout: ConstraintLayout
) {
    // The hour and min views must hold integer text, because every button and the OK handler parse
    // them. Non-numeric text throws NumberFormatException.
    val customLayout = LinearLayout.inflate(this, R.layout.periodic_schedual_dialoge, null)
    val hour = customLayout.findViewById<TextView>(R.id.hour)
    val min = customLayout.findViewById<TextView>(R.id.min)
    customLayout.findViewById<ImageButton>(R.id.incH).setOnClickListener {
        val newVal = Integer.parseInt(hour.text.toString())
        // Increment stops at 24, and decrement below stops at 0, so the hour stays within 0..24.
        if (newVal < 24) {
            hour.text = (newVal + 1).toString()
        }
    }
    customLayout.findViewById<ImageButton>(R.id.decH).setOnClickListener {
        val newVal = Integer.parseInt(hour.text.toString())
        if (newVal > 0) {
            hour.text = (newVal - 1).toString()
        }
    }
    customLayout.findViewById<ImageButton>(R.id.incM).setOnClickListener {
        val newVal = Integer.parseInt(min.text.toString())
        if (newVal < 60) {
            min.text = (newVal + 1).toString()
        }
    }
    customLayout.findViewById<ImageButton>(R.id.decM).setOnClickListener {
        val newVal = Integer.parseInt(min.text.toString())
        // Decrement stops at 15 and increment stops at 60, so the buttons keep minutes within
        // 15..60 when they start in that range.
        if (newVal > 15) {
            min.text = (newVal - 1).toString()
        }
    }

    val setOptionList = ArrayList<String>()
    setOptionList.add(getString(R.string.home_screen))
    setOptionList.add(getString(R.string.lock_screen))
    setOptionList.add(getString(R.string.both))
    // The option order is home (0), lock (1), both (2). That index is stored as autoType and picks
    // the label in the snackbar text.
    val setOptionArrayList = setOptionList.toTypedArray<CharSequence>()


    // The initially checked item is size - 1 = 2 ("both"). Cancel, back and outside touch all call
    // updateSwitch, but OK does not.
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.auto_solid))
        .setSingleChoiceItems(
            setOptionArrayList,
            setOptionList.size - 1, null
        )
        .setView(customLayout)
        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->

            // Read the interval as chosen by the user when confirming
            val durationMinValue = (min.text.toString()).toLong()
            val durationHourValue = (hour.text.toString()).toLong()
            // Example: 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms.
            val duration = (durationHourValue * 3600000) + (durationMinValue * 60000)

            scheduleAutoJob(jobId, duration) {

                // The click's dialog is the shown AlertDialog, so its listView gives the checked
                // option. commit writes the preference synchronously, before the snackbar appears.
                val alertDialog: AlertDialog = dialog as AlertDialog
                val selectedPosition: Int = alertDialog.listView.checkedItemPosition

                val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
                prefs.edit().putInt("autoType", selectedPosition).commit()
                val msg = "$confirmationMsg for ${setOptionList[selectedPosition]}"
                Snackbar.make(activityLayout, msg,
                    Snackbar.LENGTH_LONG).also {
                    it.view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
                }.show()
            }
            // Runs after scheduling whether it succeeded, failed or was skipped. If the list
            // contained jobId, the job just scheduled would be cancelled too.
            cancelJobList.forEach { id ->
                cancelAutoJob(id)
            }
        }
        .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            updateSwitch()
            dialog.dismiss() }
        .setOnCancelListener { updateSwitch() }
        .show()
}

fun Context.showSetOptionsDialog(setHome: () -> Unit, setLock: () -> Unit, setBoth: () -> Unit) {
    val setOptionList = ArrayList<String>()
    setOptionList.add(getString(R.string.home_screen))
    setOptionList.add(getString(R.string.lock_screen))
    setOptionList.add(getString(R.string.both))
    val setOptionArrayList = setOptionList.toTypedArray<CharSequence>()

    AlertDialog.Builder(this)
        .setTitle(R.string.set_for)
        .setSingleChoiceItems(
            setOptionArrayList,
            setOptionList.size -1, null
        )
        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->

            val alertDialog: AlertDialog = dialog as AlertDialog
            // checkedItemPosition is -1 when nothing is checked.
            val selectedPosition: Int = alertDialog.listView.checkedItemPosition

            // Position 0 sets home and 1 sets lock. Anything else, including 2 and -1, sets both.
            when (selectedPosition) {
                0 -> setHome()
                1 -> setLock()
                else -> setBoth()
            }
        }
        .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        .show()

}

/**
 * Writes the drawable as a quality-100 JPEG to Pictures/Solid/JPEG_yyyyMMdd_HHmmss.jpg. It returns
 * the full path only when editMode is true and the write succeeded; otherwise it returns an empty
 * string, after a toast on success. Two saves within the same second get the same name, and the
 * later one overwrites the earlier.
 */
fun ImageView.saveImage(editMode: Boolean = false): String {
    var fileName = ""
    val fileFullPath: String
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    val imageFileName = "JPEG_$timeStamp.jpg"
    val file = File(
        Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        ).toString() + "/Solid"
    )

    var success = true
    // If the folder cannot be created, nothing is written and the empty string is returned.
    if (!file.exists()) {
        success = file.mkdirs()
    }
    if (success) {
        val imageFile = File(file, imageFileName)
        fileFullPath = imageFile.absolutePath
        try {
            FileOutputStream(imageFile).use { out ->
                val bitmap = (drawable as BitmapDrawable).bitmap
                // A failed compress returns early. use still closes the stream, but the created
                // file stays on disk.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return fileName
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Nothing usable was written, so no scan, no toast and an empty path.
            return fileName
        }
        // Scanning makes the new file visible to gallery apps before either return path.
        context.galleryAddPic(fileFullPath)
        if (editMode)
            return fileFullPath
        else
            Toast.makeText(context, "Image Saved", Toast.LENGTH_LONG).show()
    }
    return fileName
}

fun Context.galleryAddPic(imagePath: String) {
    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    val f = File(imagePath)
    val contentUri: Uri = Uri.fromFile(f)
    mediaScanIntent.data = contentUri
    sendBroadcast(mediaScanIntent)
}

fun Context.galleryRemovePic(path: String) {
    // Handler() binds to the calling thread's Looper, so this must be called on a Looper thread.
    // The lookup runs 5000 ms later.
    Handler().postDelayed({
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selectionArgs = arrayOf(path)
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Matches the DATA column exactly against path. The !! throws if the provider returns a
        // null cursor.
        val cursor = contentResolver.query(
            uri, projection, MediaStore.Images.ImageColumns.DATA + " = ?", selectionArgs, null
        )!!
        // Only the first matching row is deleted. No match deletes nothing, and the cursor is
        // closed in both cases.
        if (cursor.moveToFirst()) {
            val id = cursor.getLong(
                cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            )
            val contentUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id
            )
            contentResolver.delete(contentUri, null, null)
        }
        cursor.close()
    }, 5000)
}

/**
 * The same path is passed as both the input and the output image, so the edited result goes to the
 * source path.
 */
fun AppCompatActivity.openEditor(inputImage: String, requestCode: Int) {
    EditImageActivity.start(this, inputImage, inputImage, requestCode)
}
