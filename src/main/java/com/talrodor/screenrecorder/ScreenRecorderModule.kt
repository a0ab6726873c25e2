/*
 * Records the device screen, plus the microphone when permitted, into an MP4 file for an Expo
 * module. startRecording keeps its promise and opens the system screen-capture consent screen. The
 * activity-result handler then does the setup on a worker thread: it obtains a MediaProjection,
 * sizes and prepares a MediaRecorder, mirrors the screen into the recorder's surface through a
 * virtual display, and resolves the kept promise. stopRecording releases the recorder, the
 * display, the projection and the service in that order, then reports the file. The fields are
 * shared by these three entry points, and the outcomes are given to JavaScript as a map with a
 * "status" entry.
 */
package com.talrodor.screenrecorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScreenRecorderModule : Module() {
    companion object {
        const val TAG = "ScreenRecorder"
        /**
         * The same code is passed to startActivityForResult and checked in OnActivityResult, so
         * results for other requests are ignored.
         */
        const val REQUEST_CODE = 9876
    }

    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Holds the promise from startRecording until the consent result or the worker thread resolves
     * it. While it is non-null, a new start is refused.
     */
    private var startPromise: Promise? = null
    /**
     * The worker thread sets this before prepare(), and stopRecording reads it to find the file.
     * It stays empty until a setup reaches that point.
     */
    private var outputPath: String = ""
    /**
     * Set true only after mediaRecorder.start() succeeds, and cleared first thing in
     * stopRecording.
     */
    private var isRecording = false

    // Screen capture permission result, used by the background thread
    private var pendingResultCode: Int = 0
    /**
     * Kept from the consent result for getMediaProjection. The !! there relies on the non-null
     * check made before the thread starts.
     */
    private var pendingData: Intent? = null

    override fun definition() = ModuleDefinition {
        Name("ScreenRecorder")

        // The Boolean argument is not read. When an activity exists, the promise is not resolved
        // here but by the activity-result handler.
        AsyncFunction("startRecording") { _: Boolean, promise: Promise ->
            val activity = appContext.currentActivity ?: run {
                promise.resolve(mapOf("status" to "error", "error" to "No activity"))
                return@AsyncFunction
            }

            // A start while another is pending or recording is refused, so that one is kept.
            if (isRecording || startPromise != null) {
                promise.resolve(mapOf("status" to "error", "error" to "Already recording"))
                return@AsyncFunction
            }

            startPromise = promise
            val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val intent = mpm.createScreenCaptureIntent()
            activity.startActivityForResult(intent, REQUEST_CODE)
        }

        AsyncFunction("stopRecording") { promise: Promise ->
            if (!isRecording) {
                promise.resolve(mapOf("status" to "error", "error" to "Not recording"))
                return@AsyncFunction
            }
            try {
                // Cleared before teardown, so a second stop call gets "Not recording" even if the
                // teardown below fails partway.
                isRecording = false

                // Stop recorder
                try { mediaRecorder?.stop() } catch (_: Exception) {}
                try { mediaRecorder?.reset() } catch (_: Exception) {}
                try { mediaRecorder?.release() } catch (_: Exception) {}
                mediaRecorder = null

                // The display feeding the recorder's surface is released after the recorder, and
                // the projection is stopped last.
                try { virtualDisplay?.release() } catch (_: Exception) {}
                virtualDisplay = null

                try { mediaProjection?.stop() } catch (_: Exception) {}
                mediaProjection = null

                // Stop service + cancel ALL notifications
                try {
                    val activity = appContext.currentActivity
                    if (activity != null) {
                        val serviceIntent = Intent(activity, ScreenRecorderService::class.java)
                        activity.stopService(serviceIntent)
                        
                        val nm = activity.getSystemService(android.app.NotificationManager::class.java)
                        nm.cancel(9999)
                        nm.cancelAll()
                    }
                } catch (_: Exception) {}

                val file = File(outputPath)
                if (file.exists() && file.length() > 0) {
                    val fileUri = "file://$outputPath"
                    Log.i(TAG, "Recording saved: $fileUri (${file.length()} bytes)")
                    promise.resolve(mapOf("status" to "success", "outputURL" to fileUri))
                } else {
                    promise.resolve(mapOf("status" to "error", "error" to "Recording file is empty"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Stop error: ${e.message}", e)
                promise.resolve(mapOf("status" to "error", "error" to (e.message ?: "Stop failed")))
            }
        }

        // Only REQUEST_CODE is handled. A RESULT_OK with data starts the background setup, and any
        // other outcome, such as a cancelled dialog, resolves "permission_denied".
        OnActivityResult { sender, payload: OnActivityResultPayload ->
            if (payload.requestCode != REQUEST_CODE) return@OnActivityResult

            if (payload.resultCode == Activity.RESULT_OK && payload.data != null) {
                pendingResultCode = payload.resultCode
                pendingData = payload.data
                // The current activity is preferred, and the activity that sent the result is the
                // fallback.
                val activity = appContext.currentActivity ?: sender

                // Do the MediaProjection work on a background thread
                Thread {
                    try {
                        // On Android 10+, start the foreground service before
                        // obtaining the MediaProjection.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val serviceIntent = Intent(activity, ScreenRecorderService::class.java)
                            // The 500 ms sleep is a fixed wait and not a signal from the service,
                            // so the projection is requested without confirming that the service
                            // is running.
                            activity.startForegroundService(serviceIntent)
                            // Small delay to let the service start
                            Thread.sleep(500)
                        }

                        val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        mediaProjection = mpm.getMediaProjection(pendingResultCode, pendingData!!)
                        if (mediaProjection == null) {
                            activity.runOnUiThread {
                                startPromise?.resolve(mapOf("status" to "error", "error" to "Failed to get screen access"))
                                startPromise = null
                            }
                            return@Thread
                        }

                        // Get real screen metrics from the activity
                        val metrics = android.util.DisplayMetrics()
                        // The metrics are read on the UI thread, and the worker blocks on this
                        // latch until that read has counted down.
                        val metricsRead = java.util.concurrent.CountDownLatch(1)
                        activity.runOnUiThread {
                            @Suppress("DEPRECATION")
                            activity.windowManager.defaultDisplay.getMetrics(metrics)
                            metricsRead.countDown()
                        }
                        // Wait until the UI thread has filled the metrics
                        metricsRead.await()

                        // Each zero value falls back on its own, so fully unreadable metrics give
                        // 1080x1920 at 320 dpi.
                        val realWidth = if (metrics.widthPixels > 0) metrics.widthPixels else 1080
                        val realHeight = if (metrics.heightPixels > 0) metrics.heightPixels else 1920
                        val realDensity = if (metrics.densityDpi > 0) metrics.densityDpi else 320

                        // The width is capped at 720 while keeping the aspect ratio. For example,
                        // 1440x3200 gives a factor of 0.5 and a size of 720x1600. Widths of 720 or
                        // less are kept unchanged.
                        val scaleFactor = if (realWidth > 720) 720.0 / realWidth else 1.0
                        val width = (realWidth * scaleFactor).toInt()
                        val height = (realHeight * scaleFactor).toInt()

                        // Setup output file
                        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                            ?: activity.cacheDir
                            ?: activity.filesDir
                        dir.mkdirs()
                        // Locale.US keeps the timestamp digits ASCII whatever the device locale,
                        // and it has one-second resolution.
                        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                        outputPath = File(dir, "knozii_$timeStamp.mp4").absolutePath

                        Log.i(TAG, "Recording to: $outputPath (${width}x${height})")

                        // Setup MediaRecorder
                        @Suppress("DEPRECATION")
                        mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            MediaRecorder(activity)
                        } else {
                            MediaRecorder()
                        }
                        // Without RECORD_AUDIO the file is video-only. Both the audio source and
                        // the audio encoder depend on this one flag, so they are set together or
                        // not at all.
                        val hasMicPermission = (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                        Log.i(TAG, "Mic permission: $hasMicPermission")
                        // MediaRecorder needs this order: the sources, then the output format,
                        // then the encoders, sizes, rates and output file, then prepare().
                        mediaRecorder?.apply {
                            if (hasMicPermission) {
                                setAudioSource(MediaRecorder.AudioSource.MIC)
                            }
                            setVideoSource(MediaRecorder.VideoSource.SURFACE)
                            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                            @Suppress("DEPRECATION")
                            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                            if (hasMicPermission) {
                                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                setAudioEncodingBitRate(128000)
                                setAudioSamplingRate(44100)
                            }
                            setVideoSize(width, height)
                            setVideoFrameRate(30)
                            // Video is 30 fps at 2 Mbit/s. Audio, when present, is AAC at 128
                            // kbit/s and 44.1 kHz.
                            setVideoEncodingBitRate(2000000)
                            setOutputFile(outputPath)
                            prepare()
                        }

                        // Register callback for Android 14+
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val handler = Handler(Looper.getMainLooper())
                            mediaProjection?.registerCallback(object : MediaProjection.Callback() {
                                override fun onStop() {
                                    Log.i(TAG, "MediaProjection stopped by system")
                                }
                            }, handler)
                        }

                        // The display uses the scaled size with the real density and draws into
                        // the recorder's input surface. That surface exists only after prepare(),
                        // which is why this step comes after the recorder setup.
                        virtualDisplay = mediaProjection?.createVirtualDisplay(
                            "KnoziiRecorder",
                            width, height, realDensity,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            mediaRecorder?.surface,
                            null, null
                        )

                        // isRecording is set only after start(), so stopRecording never acts on a
                        // recorder that did not start.
                        mediaRecorder?.start()
                        isRecording = true
                        Log.i(TAG, "Recording started successfully")

                        // The promise is resolved and cleared on the UI thread, as on the other
                        // paths, so a later start is accepted.
                        activity.runOnUiThread {
                            startPromise?.resolve(mapOf("status" to "started"))
                            startPromise = null
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Start recording error: ${e.message}", e)
                        // Nothing records, and stopRecording answers "Not recording", so free here
                        // what the setup made.
                        try { mediaRecorder?.release() } catch (_: Exception) {}
                        mediaRecorder = null
                        try { virtualDisplay?.release() } catch (_: Exception) {}
                        virtualDisplay = null
                        try { mediaProjection?.stop() } catch (_: Exception) {}
                        mediaProjection = null
                        try { activity.stopService(Intent(activity, ScreenRecorderService::class.java)) } catch (_: Exception) {}
                        activity.runOnUiThread {
                            startPromise?.resolve(mapOf("status" to "error", "error" to (e.message ?: "Failed")))
                            startPromise = null
                        }
                    }
                }.start()
            } else {
                // Reached when the consent screen was cancelled or returned no data. No resources
                // exist yet, so only the promise is cleared.
                startPromise?.resolve(mapOf("status" to "permission_denied"))
                startPromise = null
            }
        }
    }
}
