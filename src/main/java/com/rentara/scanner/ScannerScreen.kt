/*
 * Shows a camera screen that watches the back camera for a QR code. Once the view model reports a
 * recent QR code, the user can take a photo, which is passed to vm.verifyJpeg, and the returned
 * outcome is shown with one row per question. ScannerScreen collects outcome, loading, error and
 * QR state from MainViewModel and uses a local captureStarted flag to choose between the camera
 * view and the result view. CameraPreviewBlock binds the preview, the analyzer and the shared
 * ImageCapture to the lifecycle, and sends each analyzed frame through processQrProxy, whose
 * findings go to vm.setQrHint. The send button calls captureJpeg, which saves a temporary JPEG,
 * reads it back and hands the bytes through ScanImageProcessor to vm.verifyJpeg.
 */
package com.rentara.scanner

import android.Manifest
import android.content.Context
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private val BrandBlue = Color(0xFF23489A)
private val BrandBlueDark = Color(0xFF2F3B8A)
private val BrandViolet = Color(0xFF5336A4)
private val PanelBorder = Color(0xFFDCE7FF)
private val PanelBackground = Color(0xFFF8FBFF)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(vm: MainViewModel) {
    // Each collected flow triggers recomposition when it changes, so the button state, spinner,
    // error text and result card follow the view model without further wiring.
    val outcome by vm.outcome.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.lastError.collectAsState()
    val qrSeenRecently by vm.qrSeenRecently.collectAsState()

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Both flags live only in this composition; captureStarted alone decides which of the two
    // views is drawn, independent of whether an outcome has arrived yet.
    var hasCameraPermission by remember { mutableStateOf(false) }
    var captureStarted by remember { mutableStateOf(false) }

    // A denial leaves hasCameraPermission false, and the screen keeps showing the permission
    // message because the request is not repeated.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
    }

    // Asks for the camera permission once on first composition; until the result arrives
    // hasCameraPermission stays false and the preview is not shown.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Remembered so that one ImageCapture instance is bound by every run of the camera effect and
    // is the same one captureJpeg takes the picture with; target rotation is fixed at ROTATION_0.
    val imageCapture = remember {
        ImageCapture.Builder()
            .setTargetRotation(Surface.ROTATION_0)
            .build()
    }
    // A single thread means frames are analyzed one after another, never in parallel; it is
    // created here rather than in CameraPreviewBlock so it survives that block leaving and
    // re-entering composition.
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    // Shuts the executor down only when ScannerScreen itself leaves composition, not when the view
    // switches to results.
    DisposableEffect(Unit) {
        onDispose { analyzerExecutor.shutdown() }
    }

    val screenBackground = remember {
        Brush.linearGradient(
            listOf(BrandBlue, BrandBlueDark, BrandViolet)
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Сканер бланков") }) },
        containerColor = Color.Transparent
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(screenBackground)
                .padding(innerPadding)
        ) {
            // captureStarted becomes true the moment the send button is tapped, before the photo
            // is saved, so the result view appears first and fills in as isLoading, error and
            // outcome change.
            if (captureStarted) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Going back to false recomposes into the camera branch, so CameraPreviewBlock
                    // enters composition again and rebinds the camera; clearOutcome is called so
                    // the next result view does not start with the previous result.
                    Button(
                        onClick = {
                            captureStarted = false
                            vm.clearOutcome()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandBlueDark)
                    ) { Text("Сбросить и начать заново") }

                    if (isLoading) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(24.dp),
                                strokeWidth = 3.dp
                            )
                            Text("Отправка на сервер...")
                        }
                    }
                    if (error != null) {
                        Text(error!!, color = MaterialTheme.colorScheme.error)
                    }

                    outcome?.let { resp ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = PanelBackground),
                            border = BorderStroke(1.dp, PanelBorder)
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text("Результат", style = MaterialTheme.typography.titleMedium)
                                Text(resp.message)
                                // A null score is shown as a dash instead of the text "null".
                                Text("Баллы: ${resp.score?.toString() ?: "—"}")
                                resp.letters?.let { Text("Буквы: $it") }
                                resp.results.forEach { r ->
                                    ResultRow(r)
                                }
                            }
                        }
                    }
                }
            } else {
                // Example: permission granted, QR seen recently and no request in flight gives
                // true; if any one of these is false the send button is disabled.
                val canCapture = hasCameraPermission && qrSeenRecently && !isLoading && !captureStarted
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                ) {
                    if (hasCameraPermission) {
                        Card(
                            modifier = Modifier.fillMaxSize(),
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = PanelBackground),
                            border = BorderStroke(1.dp, PanelBorder)
                        ) {
                            // scanEnabled is false while a request is loading, which makes the
                            // block drop frames and clear the QR hint until loading ends.
                            CameraPreviewBlock(
                                context = context,
                                lifecycleOwner = lifecycleOwner,
                                imageCapture = imageCapture,
                                onQrDetection = { detected: Boolean, value: String? ->
                                    vm.setQrHint(detected, value)
                                },
                                scanEnabled = !isLoading,
                                analyzerExecutor = analyzerExecutor,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(12.dp)
                            )
                        }
                    } else {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "Нужно разрешение на камеру",
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }

                    // Overlay pinned to the bottom of the camera card, with a gradient from
                    // transparent to dark so the hint and button stay readable over the preview.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color(0x88000000)
                                    )
                                )
                            )
                            .padding(top = 24.dp, bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The hint appears under the same two conditions that enable the button,
                        // apart from loading.
                        if (hasCameraPermission && qrSeenRecently) {
                            Text(
                                text = "QR найден - можно отправлять",
                                color = Color(0xFFE6EEFF),
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // Sets captureStarted before captureJpeg runs, so the camera block is
                        // disposed while the picture is being taken; the bytes reach verifyJpeg
                        // only if saving succeeds.
                        Button(
                            onClick = {
                                captureStarted = true
                                captureJpeg(context, imageCapture) { bytes ->
                                    vm.verifyJpeg(bytes)
                                }
                            },
                            enabled = canCapture,
                            modifier = Modifier
                                .fillMaxWidth(0.82f),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
                        ) { Text("Отправить результат") }

                        if (isLoading) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.height(24.dp),
                                    strokeWidth = 3.dp
                                )
                                Text("Отправка на сервер...")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one answered question as a card with the chosen answer, the expected answer and a colored
 * status.
 */
@Composable
private fun ResultRow(item: QuestionResultItem) {
    // Ambiguity is checked first, so an item flagged both ambiguous and correct shows as unclear
    // in the tertiary color, not as correct.
    val status = if (item.ambiguous) "Неясно" else if (item.isCorrect) "Верно" else "Неверно"
    val statusColor = if (item.ambiguous) {
        MaterialTheme.colorScheme.tertiary
    } else if (item.isCorrect) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.error
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = PanelBackground),
        border = BorderStroke(1.dp, PanelBorder)
    ) {
        Column(
            modifier = Modifier.padding(12.dp)
        ) {
            Text("Вопрос ${item.questionNumber}", style = MaterialTheme.typography.titleSmall)
            // A null selected answer is shown as a dash.
            Text(
                "Ответ: ${item.selected ?: "—"} | Правильно: ${item.correct}",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(status, style = MaterialTheme.typography.labelLarge, color = statusColor)
        }
    }
}

/**
 * Puts a PreviewView into Compose, binds the camera use cases to the lifecycle, and installs
 * tap-to-focus for as long as the binding lives.
 */
@Composable
private fun CameraPreviewBlock(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    imageCapture: ImageCapture,
    onQrDetection: (Boolean, String?) -> Unit,
    scanEnabled: Boolean,
    analyzerExecutor: Executor,
    modifier: Modifier = Modifier
) {
    // The ML Kit barcode client is created once per entry into composition and shared by every
    // analyzer this block installs.
    val qrScanner = remember { BarcodeScanning.getClient() }
    // Remembered so that the view AndroidView shows, the surface provider and the touch listener
    // all refer to the same PreviewView across recompositions and effect restarts.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .clipToBounds()
            .border(
                width = 1.dp,
                color = PanelBorder,
                shape = RoundedCornerShape(14.dp)
            )
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
    )

    // When scanning is switched off, the hint is cleared at once, because the analyzer installed
    // for a disabled run closes frames without reporting anything.
    LaunchedEffect(scanEnabled) {
        if (!scanEnabled) {
            onQrDetection(false, null)
        }
    }

    // Keyed on scanEnabled, so each change of loading state cancels the current binding and binds
    // again with an analyzer that holds the new flag value.
    LaunchedEffect(previewView, lifecycleOwner, scanEnabled) {
        // get() blocks the effect's thread until the camera provider future completes.
        val cameraProvider = ProcessCameraProvider.getInstance(context).get()
        val preview = Preview.Builder().build().also { p ->
            p.setSurfaceProvider(previewView.surfaceProvider)
        }

        // Asks for about 1280x720 frames; KEEP_ONLY_LATEST discards frames that arrive while one
        // is still open, so a slow ML Kit pass skips frames instead of queueing them.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(1280, 720))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // scanEnabled is captured when this effect starts and cannot change within the run, since
        // a change restarts the effect; a disabled run just closes each frame so the camera can
        // deliver the next one.
        imageAnalysis.setAnalyzer(analyzerExecutor) { imageProxy: ImageProxy ->
            if (!scanEnabled) {
                imageProxy.close()
            } else {
                processQrProxy(imageProxy, qrScanner, onQrDetection)
            }
        }

        try {
            // Clears every earlier binding, including the ImageCapture that the previous run's
            // cleanup left bound, before binding again.
            cameraProvider.unbindAll()

            val selector = CameraSelector.DEFAULT_BACK_CAMERA
            // Binding all three use cases in one call can throw if the device cannot provide that
            // combination, and that lands in the catch below.
            val camera = cameraProvider.bindToLifecycle(
                lifecycleOwner,
                selector,
                preview,
                imageCapture,
                imageAnalysis
            )

            // Tap on the preview focuses and meters at that point
            previewView.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener false
                // The factory converts view touch coordinates into a metering point on the
                // camera's frame.
                val point = previewView.meteringPointFactory.createPoint(
                    motionEvent.x,
                    motionEvent.y
                )
                // The focus and metering region is cancelled automatically 3 seconds after the
                // tap.
                val focusAction = FocusMeteringAction.Builder(point)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build()
                camera.cameraControl.startFocusAndMetering(focusAction)
                true
            }

            // Holds the effect open so the touch listener stays installed for as long as this
            // binding lives, and removes it and unbinds the preview and the analyzer when the key
            // changes or the composable leaves; the capture stays bound, so that a picture taken as
            // the screen switches to the result view still completes.
            try {
                awaitCancellation()
            } finally {
                previewView.setOnTouchListener(null)
                cameraProvider.unbind(preview, imageAnalysis)
            }
        } catch (e: Exception) {
            // Normal cancellation of the effect comes through here too, and only other failures,
            // such as a binding error, show the camera-unavailable toast.
            if (e !is CancellationException) {
                Toast.makeText(context, "Камера недоступна", Toast.LENGTH_LONG).show()
            }
            // In both cases the QR hint is reset, so the send button cannot stay enabled from a QR
            // code seen before the binding ended.
            onQrDetection(false, null)
        }
    }
}

/**
 * Runs one camera frame through ML Kit and reports whether it holds a non-blank QR code. The frame
 * must be closed exactly once, on every path, so that analysis can continue.
 */
private fun processQrProxy(
    imageProxy: ImageProxy,
    scanner: BarcodeScanner,
    onQrDetection: (Boolean, String?) -> Unit
) {
    // A frame without a media image is closed and reported as no QR code, from the analyzer
    // thread.
    val media = imageProxy.image ?: run {
        imageProxy.close()
        onQrDetection(false, null)
        return
    }
    // Passing the frame's rotation lets ML Kit read the image the right way up whatever the sensor
    // orientation.
    val input = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
    scanner.process(input)
        .addOnSuccessListener { barcodes ->
            val qr = barcodes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }
            // Only the first QR-format barcode is looked at, and other formats are ignored.
            // Example: an EAN-13 code plus a QR code holding "abc" gives (true, "abc"), while a QR
            // code with a blank raw value gives false with that blank value.
            onQrDetection(!qr?.rawValue.isNullOrBlank(), qr?.rawValue)
        }
        .addOnFailureListener {
            onQrDetection(false, null)
        }
        .addOnCompleteListener {
            // Runs after either the success or the failure listener, so the frame is closed only
            // once ML Kit has finished with it.
            imageProxy.close()
        }
}

/**
 * Takes one photo into a temporary file, reads it back as bytes and passes them on through
 * ScanImageProcessor. Because of the main executor, both callbacks run on the main thread.
 */
private fun captureJpeg(context: Context, imageCapture: ImageCapture, onBytes: (ByteArray) -> Unit) {
    // The file is created in the app cache with a random name and is deleted on both the saved
    // path and the error path.
    val file = File.createTempFile("scan_", ".jpg", context.cacheDir)
    val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
    val executor = ContextCompat.getMainExecutor(context)
    imageCapture.takePicture(
        outputOptions,
        executor,
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // The whole JPEG is read into memory before the file is deleted, so deleting it
                // does not affect the bytes passed on.
                val bytes = file.readBytes()
                file.delete()
                // onBytes, here vm.verifyJpeg, is invoked by prepareScanJpegAsync and not called
                // directly from this callback.
                ScanImageProcessor.prepareScanJpegAsync(bytes, onBytes)
            }

            // On failure onBytes is never called and isLoading does not change, so the result view
            // stays as it is until the user resets.
            override fun onError(exception: ImageCaptureException) {
                file.delete()
                Toast.makeText(context, "Не удалось сделать снимок", Toast.LENGTH_LONG).show()
            }
        }
    )
}
