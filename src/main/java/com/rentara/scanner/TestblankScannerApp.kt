package com.rentara.scanner

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

/** The app's root: the scanner screen under the Material theme, with the activity's view model. */
@Composable
fun TestblankScannerApp() {
    MaterialTheme {
        // viewModel() gives the activity's instance, kept across recomposition and configuration
        // changes.
        ScannerScreen(viewModel())
    }
}
