/*
 * Shows a full-screen image generated from a random color at the size given by screenMetrics, and
 * lets the user regenerate it, save it, open it in an editor, set it as wallpaper, or switch on a
 * scheduled job that renews the image. The save and edit buttons both go through saveImage: it
 * checks the storage permission, writes the image via colorImage.saveImage, then editImage opens
 * the editor only for the edit-save code. The editor's result comes back in onActivityResult,
 * which removes the file again when nothing was saved. Tapping the image flips a preview mode that
 * hides the controls.
 */
package com.evnetra.solidcolors_pro.ai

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
import com.evnetra.solidcolors_pro.R
import com.evnetra.solidcolors_pro.gredient.GradientColorActivity.Companion.Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.EDITOR_REQUEST_CODE
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE
import com.evnetra.solidcolors_pro.home.MainActivity.Companion.SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID
import com.evnetra.solidcolors_pro.utils_extentions.*
import kotlinx.android.synthetic.main.activity_ai_generator.*
import java.io.File

class AiGeneratorActivity : AppCompatActivity() {

    /**
     * True while the controls are hidden and previewText is shown; only toggleShowMode changes it.
     */
    private var showModeFlag = false

    /**
     * Computed once on first access; its first and second values are the size arguments for image
     * generation and for every wallpaper call.
     */
    private val screen by lazy {
        screenMetrics()
    }

    /**
     * Sets the switch from the job's current state, so the switch reflects the real schedule. It
     * is also handed to showSchedulingDialog as a callback.
     */
    private val updateSwitch = {
        timeRenewSwitch.isChecked =
                isJobServiceOn(AI_IMAGE_JOB_SCHEDULER_SERVICE_ID)
    }

    companion object {
        /**
         * This screen's job ID; the solid and gradient job IDs are passed alongside it to the
         * scheduling dialog.
         */
        const val AI_IMAGE_JOB_SCHEDULER_SERVICE_ID = 543982
        fun start(context: Context){
            context.startActivity(Intent(context, AiGeneratorActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView adds content, so this runs
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_ai_generator)
        setUpViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EDITOR_REQUEST_CODE is the request code editImage passes to openEditor.
        if (requestCode == EDITOR_REQUEST_CODE && data != null) {
            // A missing extra reads as false, so a result without it is treated like leaving the
            // editor without saving.
            val isEdit = data.getBooleanExtra("image_is_edit", false)
            if (!isEdit) {
                // The editor was left without saving, so the temporary image is removed again
                File(data.getStringExtra("extra_output")).let {
                    if (it.exists()) {
                        it.delete()
                        // The gallery entry is cleared by the file's absolute path, after the file
                        // itself is deleted.
                        galleryRemovePic(it.absolutePath)
                    }
                }
            } else {
                Toast.makeText(this, "Image Saved", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the save and edit-save codes come from saveImage; the same code survives the
        // permission prompt so the chosen action resumes once granted.
        if (requestCode != SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE &&
            requestCode != EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE
        ) return

        // An empty result means the prompt was interrupted; on denial or interruption nothing is
        // saved.
        if (
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            editImage(
                colorImage.saveImage(requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE),
                requestCode
            )
        }
    }

    // The save code only saves the image, the edit-save code saves it and opens the editor
    private fun saveImage(requestCode: Int) {
        // If permission is missing, the request carries the same code, and
        // onRequestPermissionsResult repeats the save path below once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                requestCode
            )
        } else {
            editImage(
                colorImage.saveImage(requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE),
                requestCode
            )
        }
    }

    private fun editImage(imagePath: String, requestCode: Int) {
        // An empty path opens nothing, and a plain save never reaches the editor.
        if (imagePath.isNotEmpty() && requestCode == EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE) {
            openEditor(imagePath, EDITOR_REQUEST_CODE)
        }
    }

    /**
     * Called once from onCreate, after setContentView, since every view reference here needs the
     * inflated layout.
     */
    private fun setUpViews() {
        saveWallpaper.setOnClickListener {
            saveImage(SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE)
        }
        editImage.setOnClickListener {
            saveImage(EDIT_SAVE_IMAGE_REQUEST_WRITE_EXTERNAL_STORAGE)
        }
        setAImageBitmap()
        wallpapper_icon.setOnClickListener {
            // The three lambdas are the home, lock and both choices, in that order. Each casts the
            // drawable to BitmapDrawable, which holds because setAImageBitmap always sets a
            // bitmap.
            showSetOptionsDialog({
                setHomeWallpaper(
                    screen.first,
                    screen.second,
                    (colorImage.drawable as BitmapDrawable).bitmap
                )
            }, {
                // Setting only the lock screen is attempted from API 24 on; on older versions this
                // choice does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    setLockWallpaper(
                        screen.first,
                        screen.second,
                        (colorImage.drawable as BitmapDrawable).bitmap
                    )
            }, {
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
            })
        }
        randomColor.setOnClickListener { setAImageBitmap() }
        displayAutoViews(View.VISIBLE)
        // Syncing before the listener is attached keeps the initial state from opening the
        // scheduling dialog or cancelling the job.
        updateSwitch()
        // Checking opens the scheduling dialog with the competing job IDs and this layout;
        // unchecking cancels this job and reports it.
        timeRenewSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)                     showSchedulingDialog(
                AI_IMAGE_JOB_SCHEDULER_SERVICE_ID,
                arrayOf(
                    SOLID_COLOR_JOB_SCHEDULER_SERVICE_ID,
                    Gradient_IMAGE_JOB_SCHEDULER_SERVICE_ID
                ),
                updateSwitch,
                getString(R.string.auto_ai_on),
                aiLayout
            )
            else {
                cancelAutoJob(AI_IMAGE_JOB_SCHEDULER_SERVICE_ID)
                Toast.makeText(this, getString(R.string.auto_ai_off), Toast.LENGTH_SHORT).show()
            }
        }
        colorImage.setOnClickListener {
            toggleShowMode()
        }
    }

    /**
     * Each call draws a new image with a fresh random color at the screen size, replacing the
     * previous bitmap.
     */
    private fun setAImageBitmap() {
        colorImage.setImageBitmap(
            createAiImageBitmap(
                screen.first,
                screen.second,
                getRandomColor()
            )
        )
    }

    private fun displayAutoViews(visibility: Int) {
        // The auto-renew controls are only toggled from Lollipop on; below that they keep their
        // layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timlyRenewImgbtn.visibility = visibility
            timeRenewSwitch.visibility = visibility
        }
    }


    /**
     * Each tap on the image flips between showing the controls and showing only the image with
     * previewText.
     */
    private fun toggleShowMode() {
        if (showModeFlag) {
            wallpapper_icon.visibility = View.VISIBLE
            wallpapper_icon.visibility = View.VISIBLE
            randomColor.visibility = View.VISIBLE
            displayAutoViews(View.VISIBLE)
            previewText.visibility = View.GONE
            showModeFlag = false
        } else {
            wallpapper_icon.visibility = View.GONE
            wallpapper_icon.visibility = View.GONE
            randomColor.visibility = View.GONE
            displayAutoViews(View.GONE)
            previewText.visibility = View.VISIBLE
            showModeFlag = true
        }
    }
}
