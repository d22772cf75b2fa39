/*
 * Holds the scan screen's state as read-only StateFlows and runs the upload of a prepared JPEG.
 * The camera side reports QR sightings through setQrHint. verifyJpeg later attaches the last
 * non-blank payload and runs verifyPhoto on the IO dispatcher. It then routes the result into
 * either outcome or lastError, never both. clearOutcome resets both, so the screen can start a
 * fresh scan.
 */
package com.rentara.scanner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel : ViewModel() {
    companion object {
        const val DEFAULT_BASE_URL = "https://scanner-server.example"
    }

    private val _outcome = MutableStateFlow<VerifyOutcome.Success?>(null)
    val outcome: StateFlow<VerifyOutcome.Success?> = _outcome.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** QR недавно был виден в кадре камеры. */
    private val _qrSeenRecently = MutableStateFlow(false)
    val qrSeenRecently: StateFlow<Boolean> = _qrSeenRecently.asStateFlow()

    /**
     * Survives the QR leaving the frame, because setQrHint ignores null or blank payloads and only
     * overwrites with a real one.
     */
    private val _lastQrPayload = MutableStateFlow<String?>(null)
    val lastQrPayload: StateFlow<String?> = _lastQrPayload.asStateFlow()

    fun clearOutcome() {
        _outcome.value = null
        _lastError.value = null
    }

    fun setQrHint(seen: Boolean, payload: String?) {
        _qrSeenRecently.value = seen
        if (!payload.isNullOrBlank()) {
            _lastQrPayload.value = payload
        }
    }

    fun verifyJpeg(jpegBytes: ByteArray) {
        // An empty buffer returns at once without changing loading, error or outcome state.
        if (jpegBytes.isEmpty()) return
        viewModelScope.launch {
            _isLoading.value = true
            _lastError.value = null
            _outcome.value = null
            // The payload is read once per request, so a setQrHint call during the upload does not
            // affect it.
            val payload = _lastQrPayload.value
            val result = withContext(Dispatchers.IO) {
                verifyPhoto(DEFAULT_BASE_URL, jpegBytes, payload)
            }
            _isLoading.value = false
            when (result) {
                is VerifyOutcome.Success -> _outcome.value = result
                is VerifyOutcome.Failure -> _lastError.value = result.message
            }
        }
    }
}
