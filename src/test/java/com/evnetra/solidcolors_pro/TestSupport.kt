/*
 * Shared helpers for the Robolectric tests: they launch activities, drive dialogs and the paused
 * main looper, and read back what the app left in the pictures folder, the wallpaper shadow, the
 * job scheduler and a MediaStore provider that tests fill themselves. The dialog helpers act on
 * the most recently shown AlertDialog, so a test must open the dialog right before answering it.
 * editAndReturn and dropsAnUneditedCopyThenSaves run the save, edit and return path shared by the
 * three screens.
 */
package com.evnetra.solidcolors_pro

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.time.Duration

val app: Context get() = RuntimeEnvironment.getApplication()

inline fun <reified T : Activity> launch(): T = Robolectric.buildActivity(T::class.java).setup().get()

/**
 * Robolectric keeps the main looper paused, so posted work runs only here; the default zero
 * duration runs only tasks already due, while a longer one also moves the clock, as a 5 second
 * postDelayed needs.
 */
fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

/** Picks an item of the latest dialog's list, then presses one of its buttons. */
fun answerDialog(item: Int, button: Int = AlertDialog.BUTTON_POSITIVE) {
    // The item is checked before the button is pressed, because the positive handlers read
    // checkedItemPosition.
    shadowOf(latestDialog()).clickOnItem(item)
    latestDialog().getButton(button).performClick()
    idle()
}

fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * This is the Pictures/Solid folder that saveImage writes to; a missing folder makes listFiles
 * return null, which counts as no images.
 */
fun savedImages(): List<File> =
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Solid")
        .listFiles()?.toList() ?: emptyList()

val ImageView.bitmap: Bitmap get() = (drawable as BitmapDrawable).bitmap

/**
 * Returns null when nothing was set for that flag, which tests use to show that a screen was left
 * alone.
 */
fun wallpaper(which: Int): Bitmap? = shadowOf(WallpaperManager.getInstance(app)).getBitmap(which)

fun pendingJobs() = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.associateBy { it.id }

fun touch(view: View, x: Float, y: Float) {
    // Only a down event is sent, with no up, so the picker must react to the down alone.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
}

/** MediaStore's image rows by id, as the media scan adds them; serves the app's look-up by path and its delete. */
class MediaStoreRows : ContentProvider() {
    val rows = mutableMapOf<Long, String>()

    init {
        // Creating an instance registers it for the MediaStore authority, so the app's
        // contentResolver calls reach it with no further setup.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply {
            // Only the path look-up is answered: every row whose path equals the single argument
            // is returned by id, and any other selection gives an empty cursor.
            if (selection == MediaStore.Images.ImageColumns.DATA + " = ?")
                rows.filterValues { it == args?.single() }.keys.forEach { addRow(arrayOf(it)) }
        }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Presses edit, which saves a copy and opens the editor for 984, then returns from it as the editor does. */
fun editAndReturn(activity: Activity, edit: View, edited: Boolean): File {
    edit.performClick()
    val copy = savedImages().single()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(984, started.requestCode)
    assertEquals(EditImageActivity::class.java.name, started.intent.component!!.className)
    shadowOf(activity).receiveResult(started.intent, if (edited) Activity.RESULT_OK else Activity.RESULT_CANCELED,
        Intent().putExtra("extra_output", copy.path).putExtra("image_is_edit", edited))
    return copy
}

/** Edit, then leave the editor unedited: the copy is gone; a plain save then keeps one image. */
fun dropsAnUneditedCopyThenSaves(activity: Activity, edit: View, save: View) {
    editAndReturn(activity, edit, false)
    assertTrue(savedImages().isEmpty())
    save.performClick()
    assertEquals(1, savedImages().size)
}

fun isSolid(bitmap: Bitmap): Boolean {
    val first = bitmap.getPixel(0, 0)
    // Samples every seventh pixel on both axes against the top-left one, so a 1080 by 1920 bitmap
    // is checked at 155 by 275 points.
    return (0 until bitmap.width step 7).all { x -> (0 until bitmap.height step 7).all { y -> bitmap.getPixel(x, y) == first } }
}
