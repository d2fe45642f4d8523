package org.belvinex.camera

/*
 * STAND-IN FOR THE CAMERA DEVICE (tests and runs under Robolectric only; src/main knows nothing of it).
 * The app's CaptureEngine runs the real CameraX over Robolectric's fake Camera2 device, which gives
 * no picture. FileCamera registers a back camera there, and two Robolectric shadows (listed in
 * src/test/resources/robolectric.properties `shadows=`) stand for the sensor: every photo taken
 * through ImageCapture.takePicture is the JPEG file [FileCamera.image], and the analysis stream of
 * ImageAnalysis.setAnalyzer gets that file's pixels as YUV_420_888 frames, ten a second.
 */

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Stand-in camera for Robolectric: one fake Camera2 back camera; every picture is the JPEG file [image]. */
object FileCamera {
    @JvmStatic @Volatile var image: File? = System.getProperty("fileCamera.image")?.let(::File)

    /** Registers a back camera "0" (1280x960) with Robolectric's ShadowCameraManager, for CameraX's Camera2 implementation. */
    fun install(context: Context) {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(cc)
        val size = Size(1280, 960)
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR))
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, size.width, size.height))
        // The sensor of a 12-megapixel phone camera, as the phone check reads it; the pictures stay FileCamera.image.
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (sz in listOf(size, Size(640, 480), Size(320, 240)))  // formats: HAL codes (0x21 = BLOB, i.e. JPEG)
            for (f in intArrayOf(0x21, ImageFormat.YUV_420_888, ImageFormat.PRIVATE)) map.addOutputSize(f, sz)
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF,
            CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        Shadow.extract<ShadowCameraManager>(manager).addCamera("0", cc)
    }
}

/** Robolectric shadow: ImageCapture.takePicture(executor, callback) answers with FileCamera.image as a JPEG ImageProxy. */
@Implements(ImageCapture::class)
class ShadowFileImageCapture {
    @Implementation
    protected fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val file = FileCamera.image
        executor.execute {
            if (file == null) callback.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "FileCamera.image is not set", null))
            else callback.onCaptureSuccess(JpegImageProxy(file.readBytes()))
        }
    }
}

/** Robolectric shadow: the analyzer gets FileCamera.image as YUV frames every 100 ms, one at a time, until cleared. */
@Implements(ImageAnalysis::class)
class ShadowFileImageAnalysis {
    private var flux: Thread? = null

    @Implementation
    protected fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        clearAnalyzer()
        flux = thread(isDaemon = true, name = "FileCamera-analysis") {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    FileCamera.image?.let { f ->
                        val rendue = CountDownLatch(1)   // the next frame waits for close(), as KEEP_ONLY_LATEST does
                        executor.execute { analyzer.analyze(YuvImageProxy(f) { rendue.countDown() }) }
                        rendue.await(2, TimeUnit.SECONDS)
                    }
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) {
            } catch (_: java.util.concurrent.RejectedExecutionException) {  // the analysis executor was shut down
            }
        }
    }

    @Implementation
    protected fun clearAnalyzer() { flux?.interrupt(); flux = null }
}

/** An ImageProxy in ImageFormat.JPEG whose single plane holds the file's bytes, as CameraX hands out for captures. */
class JpegImageProxy(private val jpeg: ByteArray, private val rotation: Int = 0) : ImageProxy {
    private val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, it) }
    private var crop = Rect(0, 0, bounds.outWidth, bounds.outHeight)
    override fun close() {}
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
    override fun getFormat() = ImageFormat.JPEG
    override fun getWidth() = bounds.outWidth
    override fun getHeight() = bounds.outHeight
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane(ByteBuffer.wrap(jpeg), 0, 0))
    override fun getImageInfo(): ImageInfo =
        ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), rotation, Matrix(), 0)
    override fun getImage(): android.media.Image? = null
}

/** A YUV_420_888 ImageProxy (full-range BT.601, U and V at half size) made from an image file, at most 640 pixels wide. */
class YuvImageProxy(file: File, private val onClose: () -> Unit) : ImageProxy {
    private val bmp: Bitmap = run {
        val jpeg = file.readBytes()
        val taille = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, it) }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = maxOf(1, taille.outWidth / 640) })
    }
    private val w = bmp.width and 1.inv()
    private val h = bmp.height and 1.inv()
    private val y = ByteArray(w * h)
    private val u = ByteArray(w * h / 4)
    private val v = ByteArray(w * h / 4)
    init {
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        for (i in px.indices) {
            val r = (px[i] shr 16) and 255; val g = (px[i] shr 8) and 255; val b = px[i] and 255
            y[i] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
            val row = i / w; val col = i % w
            if (row % 2 == 0 && col % 2 == 0) {
                val j = row / 2 * (w / 2) + col / 2
                u[j] = ((-169 * r - 331 * g + 500 * b) / 1000 + 128).coerceIn(0, 255).toByte()
                v[j] = ((500 * r - 419 * g - 81 * b) / 1000 + 128).coerceIn(0, 255).toByte()
            }
        }
    }
    private var crop = Rect(0, 0, w, h)
    override fun close() = onClose()
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> =
        arrayOf(plane(ByteBuffer.wrap(y), w, 1), plane(ByteBuffer.wrap(u), w / 2, 1), plane(ByteBuffer.wrap(v), w / 2, 1))
    override fun getImageInfo(): ImageInfo =
        ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)
    override fun getImage(): android.media.Image? = null
}

private fun plane(buffer: ByteBuffer, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
    override fun getRowStride() = rowStride
    override fun getPixelStride() = pixelStride
    override fun getBuffer(): ByteBuffer = buffer
}
