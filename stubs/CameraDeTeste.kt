/*
 * Stand-in for the device camera under Robolectric, which has none: a shadow of CameraX's
 * ImageCapture whose takePicture writes the JPEG that the run supplies (CameraDeTeste.foto) to
 * the file that the app asked for and reports it saved, as the camera would; binding to the
 * missing camera (ProcessCameraProvider, shadowed by Vinculo) succeeds with no preview.
 * Named in the README.
 */
package com.mivania.patinete

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ImageCapture::class)
class CameraDeTeste {
    @Implementation
    fun takePicture(opcoes: ImageCapture.OutputFileOptions, executor: Executor, cb: ImageCapture.OnImageSavedCallback) {
        opcoes.file!!.writeBytes(foto ?: cena(Color.rgb(90, 140, 200)))
        executor.execute { cb.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(opcoes.file))) }
    }

    companion object {
        /** O JPEG que a câmera "vê"; sem ele, uma cena lisa de 600×800. */
        var foto: ByteArray? = null

        fun cena(cor: Int): ByteArray {
            val b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(cor) }
            return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }
    }
}

@Implements(ProcessCameraProvider::class)
class Vinculo {
    @Implementation
    fun bindToLifecycle(dono: LifecycleOwner, lente: CameraSelector, vararg usos: UseCase): Camera? = null
}
