package com.zallario.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zallario.engine.ExecutionProvider
import kotlin.math.roundToInt

@Composable
fun SettingsScreen(viewModel: SettingsViewModel = hiltViewModel()) {
    val executionProvider by viewModel.executionProvider.collectAsState()
    val numThreads by viewModel.numThreads.collectAsState()
    val gain by viewModel.gain.collectAsState()
    val catalogUrl by viewModel.catalogUrl.collectAsState()

    // Typing edits only this local text; the stored URL changes when Save is pressed. Keyed on
    // the stored URL, so a save re-seeds it with the value just stored.
    var urlText by rememberSaveable(catalogUrl) { mutableStateOf(catalogUrl) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Text(
            text = "Settings",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(24.dp))

        Text("Execution provider", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ExecutionProvider.entries.forEach { provider ->
                FilterChip(
                    selected = provider == executionProvider,
                    onClick = { viewModel.setExecutionProvider(provider) },
                    label = { Text(provider.name) }
                )
            }
        }
        Spacer(Modifier.height(24.dp))

        // steps = 6 gives the 8 whole positions 1..8; rounding removes float drift.
        LabeledSlider(
            label = "Threads",
            valueLabel = numThreads.toString(),
            value = numThreads.toFloat(),
            valueRange = 1f..8f,
            steps = 6,
            onValueChange = { viewModel.setNumThreads(it.roundToInt().coerceIn(1, 8)) }
        )
        Spacer(Modifier.height(12.dp))

        LabeledSlider(
            label = "Gain",
            valueLabel = "%.2fx".format(gain),
            value = gain,
            valueRange = 0f..2f,
            onValueChange = { viewModel.setGain(it) }
        )
        Spacer(Modifier.height(24.dp))

        Text("Catalog URL", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = urlText,
                onValueChange = { urlText = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = { viewModel.setCatalogUrl(urlText.trim()) },
                enabled = urlText.isNotBlank() && urlText.trim() != catalogUrl
            ) { Text("Save") }
        }
    }
}

@Composable
private fun LabeledSlider(
    label: String,
    valueLabel: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    onValueChange: (Float) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(text = label, style = MaterialTheme.typography.titleSmall)
            Text(text = valueLabel, style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
        }
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = valueRange,
            steps = steps
        )
    }
}
