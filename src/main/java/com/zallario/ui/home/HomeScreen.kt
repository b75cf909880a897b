/*
 * Draws the main screen of an audio engine: its status, active voice model, input and output level
 * meters, a start/stop button, pitch and dry/wet sliders, and latency while running. HomeScreen
 * collects each view-model state flow and passes plain values down to private stateless
 * composables. User actions go back up only as view-model calls. Starting needs the record-audio
 * permission: when it is missing, the launcher asks for it and toggleAudio runs only if the user
 * grants it.
 */
package com.zallario.ui.home

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zallario.engine.EngineState
import kotlin.math.log10

@Composable
fun HomeScreen(viewModel: HomeViewModel = hiltViewModel()) {
    // Each of these is read through a delegate, so any emission from the matching flow recomposes
    // HomeScreen. The children then receive the new plain values.
    val engineState by viewModel.engineState.collectAsState()
    val inputLevel by viewModel.inputLevel.collectAsState()
    val outputLevel by viewModel.outputLevel.collectAsState()
    val latencyMs by viewModel.latencyMs.collectAsState()
    val pitchShift by viewModel.pitchShift.collectAsState()
    val mix by viewModel.mix.collectAsState()
    val activeModelName by viewModel.activeModelName.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()

    // Permission launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) viewModel.toggleAudio()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title
        Text(
            text = "ZallaRio",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(8.dp))

        // Status chip
        StatusChip(engineState)

        Spacer(Modifier.height(24.dp))

        // Status message
        statusMessage?.let { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary
            )
            // The spacer sits inside the let, so the extra gap appears only while a status message
            // exists.
            Spacer(Modifier.height(8.dp))
        }

        // Active model
        ActiveModelCard(
            modelName = activeModelName,
            onClear = { viewModel.clearModel() }
        )

        Spacer(Modifier.height(24.dp))

        // VU Meters
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Levels are passed through as they arrive. VuMeter clamps them for drawing but prints
            // its dB label from the raw value.
            VuMeter(label = "IN", level = inputLevel)
            VuMeter(label = "OUT", level = outputLevel)
        }

        Spacer(Modifier.height(24.dp))

        // Start/Stop button
        StartStopButton(
            engineState = engineState,
            onClick = {
                if (!viewModel.hasRecordPermission()) {
                    // The result callback calls toggleAudio only on grant, so a denial leaves the
                    // engine untouched and the user must press again.
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    // With permission already held, the same call both starts and stops, depending
                    // on the view model's current state.
                    viewModel.toggleAudio()
                }
            }
        )

        // The pitch slider below has no steps, so fractional semitones reach setPitchShift. Its
        // label truncates toward zero, for example -3.7 shows "-3 st".
        Spacer(Modifier.height(24.dp))

        // Pitch Shift control
        SliderControl(
            label = "Pitch Shift",
            value = pitchShift,
            valueRange = -12f..12f,
            valueLabel = "${pitchShift.toInt()} st",
            onValueChange = { viewModel.setPitchShift(it) }
        )

        // The mix label scales and truncates, so 0.456 shows "45%". The slider value stays the
        // view model's float.
        Spacer(Modifier.height(12.dp))

        // Dry/Wet Mix control
        SliderControl(
            label = "Dry / Wet Mix",
            value = mix,
            valueRange = 0f..1f,
            valueLabel = "${(mix * 100).toInt()}%",
            onValueChange = { viewModel.setMix(it) }
        )

        // Because the column fills the whole screen, this weighted spacer takes all leftover
        // height and pushes the latency text to the bottom.
        Spacer(Modifier.weight(1f))

        // Latency display
        if (engineState is EngineState.Running) {
            // Shown only in the Running state with one decimal, so 12.345 becomes "Latency: 12.3
            // ms". String.format uses the default locale, so the decimal separator can be a comma.
            Text(
                text = "Latency: %.1f ms".format(latencyMs),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Composable
private fun StatusChip(state: EngineState) {
    // This when is an expression with no else branch. Adding a new EngineState subtype therefore
    // fails to compile until it gets a branch here. Running splits on hasVoiceModel into green
    // "Converting" and orange "Passthrough".
    val (text, color) = when (state) {
        is EngineState.Uninitialized -> "Not Ready" to MaterialTheme.colorScheme.outline
        is EngineState.Idle -> "Ready" to MaterialTheme.colorScheme.primary
        is EngineState.Starting -> "Starting..." to MaterialTheme.colorScheme.tertiary
        is EngineState.Running -> if (state.hasVoiceModel) "Converting" to Color(0xFF4CAF50)
                                  else "Passthrough" to Color(0xFFFFA726)
        is EngineState.Stopping -> "Stopping..." to MaterialTheme.colorScheme.tertiary
        is EngineState.Error -> "Error" to MaterialTheme.colorScheme.error
    }

    // The chip's tint and text share this animated colour, so both fade together when the state
    // changes. The background uses the same colour at 15% alpha.
    val animatedColor by animateColorAsState(targetValue = color, label = "status")

    Surface(
        shape = RoundedCornerShape(16.dp),
        color = animatedColor.copy(alpha = 0.15f)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = animatedColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
private fun ActiveModelCard(modelName: String?, onClear: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.RecordVoiceOver, contentDescription = null,
                tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // The weight lets the text column take the remaining width, which keeps the clear
            // button pinned to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Active Voice", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(modelName ?: "None selected",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    color = if (modelName != null) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (modelName != null) {
                IconButton(onClick = onClear) { Icon(Icons.Default.Close, contentDescription = "Clear") }
            }
        }
    }
}

@Composable
private fun VuMeter(label: String, level: Float) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        // Clamping keeps the bar inside its 120 dp track, so out-of-range levels draw as empty or
        // full.
        val clampedLevel = level.coerceIn(0f, 1f)
        Box(
            modifier = Modifier
                .width(24.dp)
                .height(120.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // The thresholds are checked from the top down: above 0.9 is red, above 0.7 is orange,
            // and anything else is green. For example, 0.8 is orange and exactly 0.7 is green.
            val color = when {
                clampedLevel > 0.9f -> Color.Red
                clampedLevel > 0.7f -> Color(0xFFFFA726)
                else -> Color(0xFF4CAF50)
            }
            // Bottom alignment makes the bar grow upward. A level of 0.5 fills 60 dp of the 120 dp
            // track.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(clampedLevel)
                    .align(Alignment.BottomCenter)
                    .background(color)
            )
        }
        Spacer(Modifier.height(4.dp))
        // The label uses the unclamped level with 20·log10, so 0.5 gives about -6.02 and shows "-6
        // dB", and 0.1 shows "-20 dB". Levels at or below 0.001 (-60 dB) show "-inf", which also
        // keeps log10 of zero out of the label. A level above 1 prints a positive dB while the bar
        // stays full.
        Text(
            text = if (level > 0.001f) "${(20f * log10(level)).toInt()} dB"
                   else "-inf",
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun StartStopButton(engineState: EngineState, onClick: () -> Unit) {
    // Only Running turns the button into STOP. Every other state, including Error and
    // Uninitialized, shows START.
    val isRunning = engineState is EngineState.Running
    // While Starting or Stopping, the button is disabled, so a tap cannot toggle the engine
    // mid-transition.
    val isTransitioning = engineState is EngineState.Starting ||
        engineState is EngineState.Stopping

    // The fill fades between the error and primary colours as the engine enters or leaves Running.
    val buttonColor by animateColorAsState(
        targetValue = if (isRunning) MaterialTheme.colorScheme.error
                      else MaterialTheme.colorScheme.primary,
        label = "button"
    )

    Button(
        onClick = onClick,
        modifier = Modifier.size(120.dp),
        enabled = !isTransitioning,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = buttonColor)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = if (isRunning) Icons.Default.Stop else Icons.Default.Mic,
                contentDescription = if (isRunning) "Stop" else "Start",
                modifier = Modifier.size(32.dp)
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (isRunning) "STOP" else "START",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun SliderControl(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    valueLabel: String,
    onValueChange: (Float) -> Unit
) {
    // The slider holds no state of its own: it shows whatever value it is given. A drag moves it
    // only after the view model publishes the new value through its flow. If the view model clamps
    // or ignores a value, the slider shows that result.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = label, style = MaterialTheme.typography.bodyMedium)
            Text(text = valueLabel, style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary)
        }
        // onValueChange fires on every drag step, so the view-model setter is called continuously
        // rather than once on release.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = valueRange
        )
    }
}
