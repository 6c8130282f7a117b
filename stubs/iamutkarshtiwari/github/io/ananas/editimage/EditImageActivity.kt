// Stand-in for the image editor library, which no registry here serves and which would outgrow
// its callers: it shows the image; Save writes it to the output path, back leaves it unedited.
package iamutkarshtiwari.github.io.ananas.editimage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.FileOutputStream

class EditImageActivity : Activity() {

    private val outputPath get() = intent.getStringExtra(EXTRA_OUTPUT)!!
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bitmap = BitmapFactory.decodeFile(intent.getStringExtra(FILE_PATH))
        val save = Button(this).apply {
            text = "Save"
            setOnClickListener { save() }
        }
        val image = ImageView(this).apply { setImageBitmap(bitmap) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(save)
            addView(image)
        })
    }

    private fun save() {
        // No editing tool exists in this stub, so Save writes back the image as it was decoded,
        // recompressed as JPEG; the library's editor offers tools such as crop, rotate and text
        // that change it first.
        FileOutputStream(outputPath).use { bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        finishWith(RESULT_OK, true)
    }

    override fun onBackPressed() = finishWith(RESULT_CANCELED, false)

    private fun finishWith(resultCode: Int, edited: Boolean) {
        setResult(resultCode, Intent().putExtra(EXTRA_OUTPUT, outputPath).putExtra(IMAGE_IS_EDIT, edited))
        finish()
    }

    companion object {
        private const val FILE_PATH = "file_path"
        private const val EXTRA_OUTPUT = "extra_output"
        private const val IMAGE_IS_EDIT = "image_is_edit"

        @JvmStatic
        fun start(context: Activity, inputPath: String, outputPath: String, requestCode: Int) {
            context.startActivityForResult(
                Intent(context, EditImageActivity::class.java)
                    .putExtra(FILE_PATH, inputPath)
                    .putExtra(EXTRA_OUTPUT, outputPath),
                requestCode
            )
        }
    }
}
