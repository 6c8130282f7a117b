/*
 * Shows a full-screen solid-color preview whose color comes from a color picker or a random pick,
 * and lets the user save or edit it as an image, apply it as wallpaper, or switch on a scheduled
 * renewal job. currentColor is the shared state: the random button and the picker listener both
 * write it and redraw colorImage, and the wallpaper actions read it. Saving goes through
 * saveImage, which may ask for storage permission first; onRequestPermissionsResult resumes the
 * same path, and both end in editImage. The editor's result returns to onActivityResult, and the
 * renewal switch is kept in step with the job by updateSwitch.
 */
package com.evnetra.solidcolors_pro.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import com.madrapps.pikolo.listeners.SimpleColorSelectionListener
import com.evnetra.solidcolors_pro.R
import com.evnetra.solidcolors_pro.ai.AiGeneratorActivity
import com.evnetra.solidcolors_pro.ai.AiGeneratorActivity.Companion.AI_IMAGE_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.gredient.GradientColorActivity
import com.evnetra.solidcolors_pro.gredient.GradientColorActivity.Companion.Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.utils_extentions.cancelAutoJob
import com.evnetra.solidcolors_pro.utils_extentions.createImageBitmap
import com.evnetra.solidcolors_pro.utils_extentions.galleryRemovePic
import com.evnetra.solidcolors_pro.utils_extentions.getRandomColor
import com.evnetra.solidcolors_pro.utils_extentions.isJobServiceOn
import com.evnetra.solidcolors_pro.utils_extentions.openEditor
import com.evnetra.solidcolors_pro.utils_extentions.saveImage
import com.evnetra.solidcolors_pro.utils_extentions.screenMetrics
import com.evnetra.solidcolors_pro.utils_extentions.setHomeWallpaper
import com.evnetra.solidcolors_pro.utils_extentions.setLockWallpaper
import com.evnetra.solidcolors_pro.utils_extentions.showSchedulingDialog
import com.evnetra.solidcolors_pro.utils_extentions.showSetOptionsDialog

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Computed once on first use; its first and second values are passed as the two size arguments
     * to every bitmap and wallpaper call.
     */
    internal val screen by lazy { screenMetrics() }
    /**
     * Starts at 0, but onStart replaces it with a random color before the picker is set up.
     */
    var currentColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must be called before setContentView or Android throws, so this
        // order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_main)
        setUpViews()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible again, so coming back from the
        // editor or another screen picks a new random color.
        setRandomColor()
        setUpColorPicker()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only editor results are handled, and a null data intent is ignored.
        if (requestCode == EDITOR_REQUEST_CODE) {
            data?.let {
                val isEdit = it.getBooleanExtra("image_is_edit", false)
                // When the editor reports no edit, the image saved just before opening it is
                // removed from disk and from the gallery, so only edited images are kept.
                if (!isEdit) {
                    val file = File(it.getStringExtra("extra_output"))
                    if (file.exists()) {
                        file.delete()
                        galleryRemovePic(file.absolutePath)
                    }
                } else {
                    Toast.makeText(this, "Image Saved", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE,
            EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty result array comes from an interrupted request; a denial does nothing.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // The request code chooses the mode: 344 passes true to saveImage and then
                    // opens the editor, while 253 passes false and only saves.
                    editImage(
                        colorImage.saveImage(
                            requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE
                        ), requestCode
                    )
                }
            }
        }
    }

    /**
     * The request code is reused as the permission request code so the callback can continue the
     * same action.
     */
    private fun saveImage(requestCode: Int) {
        // if user don't provide permission yet.
        val permission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // request for permission from user
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                requestCode
            )
        } else // if user provide permission
            editImage(
                colorImage.saveImage(
                    requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE
                ), requestCode
            )
    }

    private fun editImage(path: String, requestCode: Int) {
        // An empty path means the save failed, so the editor is not opened.
        if (path.isNotEmpty() && requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE) {
            openEditor(path, EDITOR_REQUEST_CODE)
        }
    }

    private fun setUpViews() {
        saveWallpaper.setOnClickListener { saveImage(SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE) }
        editImage.setOnClickListener { saveImage(EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE) }
        colorImage.setOnClickListener { toggleShowMode() }
        randomColor.setOnClickListener { setRandomColor() }
        aiGenerator.setOnClickListener { AiGeneratorActivity.start(this) }
        gradientGenerator.setOnClickListener {
            GradientColorActivity.start(this)
        }
        wallpapper_icon.setOnClickListener {
            // The three lambdas are the home, lock and both-screen choices, and each one builds a
            // fresh bitmap from currentColor at screen size.
            showSetOptionsDialog(
                {
                    setHomeWallpaper(
                        screen.first,
                        screen.second,
                        createImageBitmap(screen.first, screen.second, currentColor)
                    )
                },
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        setLockWallpaper(
                            screen.first,
                            screen.second,
                            createImageBitmap(screen.first, screen.second, currentColor)
                        )
                },
                {
                    setHomeWallpaper(
                        screen.first,
                        screen.second,
                        createImageBitmap(screen.first, screen.second, currentColor)
                    )
                    setLockWallpaper(
                        screen.first,
                        screen.second,
                        createImageBitmap(screen.first, screen.second, currentColor)
                    )
                })
        }
        // The switch is synced before its listener is attached, so this first setChecked cannot
        // open the dialog or cancel the job.
        displayDailyViews(View.VISIBLE)
        updateSwitch.invoke()
        timeRenewSwitch.setOnCheckedChangeListener { _, on ->
            if (on) showSchedulingDialog(
                SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID,
                arrayOf(AI_IMAGE_JOB_SCHEDULER_SERVICE_ID, Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID),
                updateSwitch,
                getString(R.string.auto_on),
                mainLayout
            )
            else {
                // Only the solid-color job is cancelled; the AI and gradient jobs are left as they
                // are.
                cancelAutoJob(SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID)
                Toast.makeText(this, getString(R.string.auto_off), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Re-syncs the switch on return, since the job may have been changed elsewhere while this
        // activity was stopped.
        updateSwitch.invoke()
    }

    companion object {
        /**
         * The request codes must stay distinct from each other so the permission and result
         * callbacks can tell the actions apart.
         */
        const val SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE = 253
        const val EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE = 344
        const val EDITOR_REQUEST_CODE = 984
        const val SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID = 121314
    }

    /**
     * As a property initializer this runs during construction, before onCreate, but it reads
     * timeRenewSwitch only when invoked, after the layout is set.
     */
    private val updateSwitch: () -> Unit = { timeRenewSwitch.isChecked = isJobServiceOn(
        SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID)
    }

    private fun displayDailyViews(visibility: Int) {
        // Below Lollipop these calls are skipped, so the views keep whatever visibility the layout
        // gives them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timlyRenewImgbtn.visibility = visibility
            timeRenewSwitch.visibility = visibility
        }
    }

    private fun setUpColorPicker() {
        colorPicker.setColor(currentColor)
        colorPicker.setColorSelectionListener(object : SimpleColorSelectionListener() {
            // Every picker change updates currentColor and redraws the full-screen bitmap, so the
            // saved image and the wallpaper match the last selection.
            override fun onColorSelected(color: Int) {
                currentColor = color
                colorImage.setImageBitmap(createImageBitmap(screen.first, screen.second, color))
            }
        })
    }

    private fun setRandomColor() {
        currentColor = getRandomColor()
        colorImage.setImageBitmap(createImageBitmap(screen.first, screen.second, currentColor))
        // The picker is moved to the new color so it matches the preview.
        colorPicker.setColor(currentColor)
    }

    /**
     * When true, all controls are hidden and only previewText shows over the color; tapping the
     * image switches between the two states.
     */
    private var showModeFlag = false
    private fun toggleShowMode() {
        if (showModeFlag) {
            aiGenerator.visibility = View.VISIBLE
            colorPicker.visibility = View.VISIBLE
            wallpapper_icon.visibility = View.VISIBLE
            randomColor.visibility = View.VISIBLE
            gradientGenerator.visibility = View.VISIBLE
            displayDailyViews(View.VISIBLE)
            previewText.visibility = View.GONE
            showModeFlag = false
        } else {
            aiGenerator.visibility = View.GONE
            colorPicker.visibility = View.GONE
            wallpapper_icon.visibility = View.GONE
            randomColor.visibility = View.GONE
            gradientGenerator.visibility = View.GONE
            displayDailyViews(View.GONE)
            previewText.visibility = View.VISIBLE
            showModeFlag = true
        }
    }


}
