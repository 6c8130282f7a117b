/*
 * Lets the user build a two-color gradient image, preview it full screen, save it, open a saved
 * copy in an editor, set it as wallpaper and switch a scheduled job for this screen on or off. The
 * pair colors is the single source of truth: the color picker, the random button and onStart each
 * rewrite it and then redraw colorImage from both colors at screen size. topColorSelected decides
 * which end of the pair the picker edits and which swatch is highlighted. Saving goes through a
 * permission check whose request code is carried on to onRequestPermissionsResult and then to
 * editImage.
 */
package com.evnetra.solidcolors_pro.gredient

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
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
import com.evnetra.solidcolors_pro.ai.AiGeneratorActivity.Companion.AI_IMAGE_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.EDITOR_REQUEST_CODE
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.utils_extentions.cancelAutoJob
import com.evnetra.solidcolors_pro.utils_extentions.galleryRemovePic
import com.evnetra.solidcolors_pro.utils_extentions.isJobServiceOn
import com.evnetra.solidcolors_pro.utils_extentions.openEditor
import com.evnetra.solidcolors_pro.utils_extentions.saveImage
import com.evnetra.solidcolors_pro.utils_extentions.screenMetrics
import com.evnetra.solidcolors_pro.utils_extentions.setHomeWallpaper
import com.evnetra.solidcolors_pro.utils_extentions.setLockWallpaper
import com.evnetra.solidcolors_pro.utils_extentions.showSchedulingDialog
import com.evnetra.solidcolors_pro.utils_extentions.showSetOptionsDialog
import com.evnetra.solidcolors_pro.utils_extentions.createGradientImageBitmap
import com.evnetra.solidcolors_pro.utils_extentions.getRandomColor
import kotlinx.android.synthetic.main.activity_gredient_color.*
import java.io.File

class GradientColorActivity : AppCompatActivity() {

    /**
     * True while the preview mode is on, with the controls hidden and previewText shown; only
     * toggleShowMode flips it.
     */
    private var showModeFlag: Boolean = false

    /**
     * Chooses which swatch the picker edits. It starts on the top swatch, is set by the swatch
     * clicks and is read by the picker listener and setRandomGradientBitmap.
     */
    private var topColorSelected = true
    /**
     * Top and bottom gradient colors as ARGB ints. The initial 0 is fully transparent and stays
     * only until onStart picks random colors.
     */
    private var colors: Pair<Int, Int> = Pair(0, 0)
    /**
     * Lazy, so the metrics are read on first use after the activity is attached; first and second
     * are passed as the two size arguments to every bitmap and wallpaper call here.
     */
    val screen by lazy { screenMetrics() }

    companion object {
        /**
         * The same ID is used to schedule this screen's job, to cancel it and to ask whether it is
         * running.
         */
        const val Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID = 938465
        fun start(context: Context) {
            val intent = Intent(context, GradientColorActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window
            .setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        setContentView(R.layout.activity_gredient_color)
        // Wires listeners while colors is still (0, 0); the real colors arrive in onStart.
        setUpViews()


    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen, for example from the editor,
        // replaces the gradient with new random colors. It must run before setUpColorPicker, which
        // then points the picker at the new top color.
        setRandomGradientBitmap()
        setUpColorPicker()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // result of the image editor
            EDITOR_REQUEST_CODE -> {
                if (data != null) {
                    // If the editor reports no edit, the copy saved for editing is deleted and
                    // removed from the gallery; an edited image is kept.
                    if (!data.getBooleanExtra("image_is_edit", false)) {
                        val file = File(data.getStringExtra("extra_output"))
                        if (file.exists()) {
                            file.delete()
                            galleryRemovePic(file.absolutePath)
                        }
                    } else Toast.makeText(this, "Image Saved", Toast.LENGTH_LONG).show()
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
            // save only, or save and open the editor
            SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE,
            EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty result array means the request was interrupted; a denial does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    editImage(
                        colorImage.saveImage(requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE),
                        requestCode
                    )
                }
            }
        }
    }

    /**
     * The request code is also the permission request code, and the edit-save code makes the save
     * an editing copy. The same code is used again when the grant arrives.
     */
    private fun saveImage(requestCode: Int) {
        val permissionStorage =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                requestCode
            )
        } else {
            editImage(
                colorImage.saveImage(requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE),
                requestCode
            )
        }
    }

    private fun editImage(path: String, requestCode: Int) {
        // An empty path means nothing was saved. The editor opens only for the edit-save code,
        // and its result comes back under EDITOR_REQUEST_CODE.
        if (path.isNotEmpty() && requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE)
            openEditor(path, EDITOR_REQUEST_CODE)
    }

    private fun setUpViews() {
        // Both buttons go through saveImage and differ only in the request code, which decides
        // whether the editor opens afterwards.
        saveWallpaper.setOnClickListener { saveImage(SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE) }
        editImage.setOnClickListener { saveImage(EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE) }

        wallpapper_icon.setOnClickListener {
            // The three lambdas set the home wallpaper, the lock wallpaper and both, in that
            // order. The lock-only choice needs API 24.
            showSetOptionsDialog(
                {
                    setHomeWallpaper(
                        screen.first,
                        screen.second,
                        (colorImage.drawable as BitmapDrawable).bitmap
                    )
                },
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        setLockWallpaper(
                            screen.first,
                            screen.second,
                            (colorImage.drawable as BitmapDrawable).bitmap
                        )
                    }
                },
                {
                    setHomeWallpaper(
                        screen.first,
                        screen.second,
                        (colorImage.drawable as BitmapDrawable).bitmap
                    )

                    setLockWallpaper(
                        screen.first,
                        screen.second,
                        (colorImage.drawable as BitmapDrawable).bitmap
                    )
                }
            )
        }
        randomColor.setOnClickListener { setRandomGradientBitmap() }

        // Only has an effect on Lollipop and above; see displayAutoViews.
        displayAutoViews(View.VISIBLE)

        // Syncs the switch with the real job state before the listener is attached, so this first
        // change does not start scheduling or cancel the job.
        updateSwitch()

        timeRenewSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Besides this screen's ID it passes the solid-color and AI job IDs, and
                // updateSwitch, which resets the switch from isJobServiceOn.
                showSchedulingDialog(
                    Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID,
                    arrayOf(SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID, AI_IMAGE_JOB_SCHEDULER_SERVICE_ID),
                    updateSwitch, getString(R.string.auto_ai_on),
                    gradientLayout
                )
            } else {
                // Turning the switch off cancels only this screen's job.
                cancelAutoJob(Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID)
                Toast.makeText(this, getString(R.string.auto_ai_off), Toast.LENGTH_SHORT).show()
            }
        }
        colorImage.setOnClickListener { toggleShowMode() }
        topColor.setBackgroundColor(colors.first)



        // Clicking a swatch fills it with its color, clears the other to transparent and points
        // the picker at it; after a bottom click, picker changes go to colors.second.
        topColor.setOnClickListener {
            topColor.setBackgroundColor(colors.first)
            bottomColor.setBackgroundColor(
                ContextCompat.getColor(
                    this@GradientColorActivity,
                    android.R.color.transparent
                )
            )
            topColorSelected = true
            colorPicker.setColor(colors.first)
        }
        bottomColor.setOnClickListener {
            bottomColor.setBackgroundColor(colors.second)
            topColor.setBackgroundColor(
                ContextCompat.getColor(
                    this@GradientColorActivity,
                    android.R.color.transparent
                )
            )
            topColorSelected = false
            colorPicker.setColor(colors.second)
        }

    }

    /**
     * A property, so it is set up when the object is built and exists before onCreate calls
     * setUpViews; the views are only touched when it is invoked.
     */
    private val updateSwitch: () -> Unit = {
        timeRenewSwitch.isChecked = isJobServiceOn(Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID)
    }

    private fun setUpColorPicker() {
        colorPicker.setColor(colors.first)
        // onStart calls this each time, so the listener is replaced rather than added again.
        colorPicker.setColorSelectionListener(object : SimpleColorSelectionListener() {
            override fun onColorSelected(color: Int) {
                // Example: with the bottom selected and colors (red, blue), picking green gives
                // (red, green), paints the bottom swatch green and redraws the gradient.
                if (topColorSelected) {
                    colors = Pair(color, colors.second)
                    topColor.setBackgroundColor(colors.first)
                } else {
                    colors = Pair(colors.first, color)
                    bottomColor.setBackgroundColor(colors.second)
                }

                // A new screen-sized bitmap is built for every color the picker reports.
                colorImage.setImageBitmap(
                    createGradientImageBitmap(
                        screen.first,
                        screen.second,
                        colors.first,
                        colors.second
                    )
                )
            }
        })
    }

    private fun setRandomGradientBitmap() {
        // Both ends get new colors, but only the selected swatch is repainted and the picker is
        // moved to its color.
        colors = Pair(getRandomColor(), getRandomColor())
        if (topColorSelected) {
            topColor.setBackgroundColor(colors.first)
            colorPicker.setColor(colors.first)
        } else {
            bottomColor.setBackgroundColor(colors.second)
            colorPicker.setColor(colors.second)
        }
        colorImage.setImageBitmap(
            createGradientImageBitmap(
                screen.first,
                screen.second,
                colors.first,
                colors.second
            )
        )
    }

    private fun displayAutoViews(view: Int) {
        // Below Lollipop the two views keep the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timlyRenewImgbtn.visibility = view
            timeRenewSwitch.visibility = view
        }
    }

    private fun toggleShowMode() {
        // The if returns the new flag value. When the flag is true, the controls come back and
        // previewText is hidden; when it is false, they are hidden for an unobstructed view of the
        // gradient.
        showModeFlag = if (showModeFlag) {
            wallpapper_icon.visibility = View.VISIBLE;wallpapper_icon.visibility =
                View.VISIBLE;randomColor.visibility = View.VISIBLE
            colorPicker.visibility = View.VISIBLE;topColor.visibility = View.VISIBLE;bottomColor.visibility =
                View.VISIBLE
            displayAutoViews(View.VISIBLE);
            previewText.visibility = View.GONE

            false
        } else {
            wallpapper_icon.visibility = View.GONE;wallpapper_icon.visibility =
                View.GONE;colorPicker.visibility = View.GONE
            randomColor.visibility = View.GONE;topColor.visibility =
                View.GONE;bottomColor.visibility = View.GONE
            displayAutoViews(View.GONE);
            previewText.visibility = View.VISIBLE

            true
        }
    }
}
