/*
 * Builds the main Jetpack Compose screen of a file-receiving server: a start/stop button, live
 * status and transfer progress, a PIN card for pairing, and banners for errors and storage
 * permission. MainScreen reads many state values from TransferViewModel through property
 * delegates, so any change to one of them recomposes the screen and rebuilds its list items. It
 * passes those values down to the stateless composables below, which only draw what they are given
 * and report taps back through callback lambdas. The only local state is the PIN countdown inside
 * PairingCard and the animations inside ServerButton.
 */
package unnamed

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xyz.cytano.transfer.companion.security.PinManager
import xyz.cytano.transfer.companion.security.TrustStore
import xyz.cytano.transfer.companion.ui.amber100
import xyz.cytano.transfer.companion.ui.amber500
import xyz.cytano.transfer.companion.ui.green100
import xyz.cytano.transfer.companion.ui.green500
import xyz.cytano.transfer.companion.ui.green700
import xyz.cytano.transfer.companion.ui.green900
import xyz.cytano.transfer.companion.ui.red100
import xyz.cytano.transfer.companion.ui.red500
import xyz.cytano.transfer.companion.ui.red900
import xyz.cytano.transfer.companion.ui.silver200
import xyz.cytano.transfer.companion.ui.silver400
import xyz.cytano.transfer.companion.ui.silver500
import xyz.cytano.transfer.companion.ui.silver700

/**
 * Draws an approve/deny prompt for an incoming pairing request and forwards each tap to the
 * caller's lambda without any local state. A null alias is put into the string template as it
 * stands, because it has no fallback here.
 */
@Composable
internal fun PairingApprovalCard(
  alias: String?,
  onApprove: () -> Unit,
  onDeny: () -> Unit,
) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    colors = CardDefaults.cardColors(containerColor = amber100),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(20.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text("Pairing Request", style = MaterialTheme.typography.titleSmall, color = Color(0xFF854D0E))
      Text(
        "\"$alias\" wants to pair.",
        style = MaterialTheme.typography.bodySmall,
        color = Color(0xFF713F12),
        textAlign = TextAlign.Center,
      )
      // Deny is placed before Approve in the row, and only Approve has the filled, coloured button
      // style.
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = onDeny) {
          Text("Deny")
        }
        Button(
          onClick = onApprove,
          colors = ButtonDefaults.buttonColors(containerColor = amber500),
          contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
        ) {
          Text("Approve", color = Color.White)
        }
      }
    }
  }
}

/**
 * Lays out the whole screen as one LazyColumn whose items appear or vanish as the view-model state
 * changes. Because every value is read through a `by` delegate at the top, changing any of them
 * recomposes this function and rebuilds the item list in a fixed order: permission banner, error
 * banner, server button, status info, PIN card and approval card.
 */
@Composable
internal fun MainScreen(
  vm: TransferViewModel,
  onServerClick: () -> Unit,
  onStopServer: () -> Unit,
  onRequestPermission: (() -> Unit)?,
) {
  val serverState by vm.serverState
  val currentPin by vm.currentPin
  val pairRequestAlias by vm.pairRequestAlias
  val pairApprovalAlias by vm.pairApprovalAlias
  val needsStoragePermission by vm.needsStoragePermission
  val idleMinutesLeft by vm.idleMinutesLeft
  val errorMessage by vm.errorMessage
  val activeTransferCount by vm.activeTransferCount
  val transferActive by vm.transferActive
  val transferLabel by vm.transferLabel
  val transferDetail by vm.transferDetail
  val transferFileFraction by vm.transferFileFraction
  val transferTotalFraction by vm.transferTotalFraction
  val transferSpeed by vm.transferSpeed
  // Status-bar and navigation-bar padding are applied before the horizontal padding, so the
  // content clears the system bars and also keeps a 24dp side margin.
  LazyColumn(
    modifier = Modifier
      .fillMaxSize()
      .statusBarsPadding()
      .navigationBarsPadding()
      .padding(horizontal = 24.dp),
    contentPadding = PaddingValues(top = 48.dp, bottom = 32.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The banner's tap is ignored when no permission callback was supplied, because of the safe
    // call on the nullable lambda.
    if (needsStoragePermission) {
      item {
        StoragePermissionBanner { onRequestPermission?.invoke() }
      }
    }

    // Dismiss writes null back into the view model's mutable state, which removes this item on the
    // next recomposition.
    if (errorMessage != null) {
      item {
        ErrorBanner(errorMessage) { vm.errorMessage.value = null }
      }
    }

    // The button is disabled while starting or stopping, so in practice this branch only picks
    // between stop (when RUNNING) and start (when STOPPED).
    item {
      Spacer(Modifier.height(16.dp))
      ServerButton(serverState) {
        if (serverState == ServerState.RUNNING) onStopServer() else onServerClick()
      }
    }

    // isReceiving is derived from the count, so the progress card appears when the transfer flag
    // is set or at least one transfer is counted.
    item {
      ServerStatusInfo(
        state = serverState,
        trustedCount = vm.trustedDevices.size,
        idleCountdownMinutes = idleMinutesLeft,
        hasActiveTransfer = transferActive,
        activeCount = activeTransferCount,
        isReceiving = activeTransferCount > 0,
        transferLabel = transferLabel,
        transferDetail = transferDetail,
        fileProgress = transferFileFraction,
        totalProgress = transferTotalFraction,
        speedLabel = transferSpeed,
      )
    }

    // PIN card
    if (currentPin != null) {
      // The PIN card is shown only while a PIN exists, and an unknown requester name is shown as
      // an empty pair of quotes.
      item {
        PairingCard(
          pin = currentPin,
          deviceName = pairRequestAlias ?: "",
          onExpired = { },
        )
      }
    }

    // Approval card
    if (pairApprovalAlias != null) {
      item {
        PairingApprovalCard(
          alias = pairApprovalAlias,
          onApprove = { vm.approvePairing() },
          onDeny = { vm.rejectPairing() },
        )
      }
    }
  }
}

/**
 * Shows a pairing PIN with a 20-second draining bar and calls onExpired once the full countdown
 * ends. The countdown coroutine is keyed on the PIN, so a new PIN cancels the old loop and
 * restarts from 20. If the card leaves composition first, the coroutine is cancelled and onExpired
 * is never called.
 */
@Composable
internal fun PairingCard(
  pin: String?,
  deviceName: String?,
  onExpired: (() -> Unit)?,
) {
  val totalSeconds = PinManager.PIN_VALIDITY_SECONDS.toInt()
  // Remembered without a key, so the value survives recomposition, and the effect below is what
  // resets it for each new PIN.
  val remaining = remember { mutableIntStateOf(totalSeconds) }
  // The bar fraction is remaining/20; for example, 15 seconds left gives 0.75. The 1000 ms linear
  // tween matches the one-second tick, so the bar slides smoothly instead of jumping.
  val progress by animateFloatAsState(
    targetValue = remaining.intValue / totalSeconds.toFloat(),
    animationSpec = tween(1000, easing = LinearEasing),
    label = "pinExpiry",
  )
  // Setting remaining back to 20 first is needed when the PIN changes, because the remembered
  // counter would otherwise continue from the old PIN's value.
  LaunchedEffect(pin) {
    remaining.intValue = totalSeconds
    // The loop runs 20 one-second ticks, so the callback fires about 20 seconds after the PIN
    // appears, unless the PIN changes or the card is removed before then.
    while (remaining.intValue > 0) {
      delay(1000)
      remaining.intValue -= 1
    }
    // PIN expired
    onExpired?.invoke()
  }
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    colors = CardDefaults.cardColors(containerColor = amber100),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(20.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text("Pairing PIN", style = MaterialTheme.typography.titleSmall, color = Color(0xFF854D0E))
      Text(
        pin.orEmpty(),
        style = MaterialTheme.typography.headlineLarge.copy(
          fontSize = 32.sp,
          fontWeight = FontWeight.Bold,
        ),
        color = Color(0xFF854D0E),
      )
      Text(
        "from \"$deviceName\"",
        style = MaterialTheme.typography.bodySmall,
        color = Color(0xFF713F12),
      )
      // A faint full-width track with the filled portion drawn on top of it, and the width is
      // clamped so an animation overshoot cannot exceed the track.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(6.dp)
          .clip(RoundedCornerShape(3.dp))
          .background(Color(0xFF854D0E).copy(alpha = 0.15f)),
      ) {
        Box(
          modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(progress.coerceIn(0f, 1f))
            .clip(RoundedCornerShape(3.dp))
            .background(Color(0xFF854D0E)),
        )
      }
    }
  }
}

/**
 * A round start/stop button whose colour, label and icon follow the server state. While the state
 * is STARTING or STOPPING it is disabled and shows a pulsing ring. Each tap first triggers a
 * long-press haptic and then calls onClick.
 */
@Composable
internal fun ServerButton(
  state: ServerState,
  onClick: () -> Unit,
) {
  val haptic = LocalHapticFeedback.current
  // Busy states both disable the button and replace the icon with a plain white square.
  val isBusy = state == ServerState.STARTING || state == ServerState.STOPPING

  // The infinite transition runs in every state, but its value only affects the ring while the
  // button is busy.
  val infiniteTransition = rememberInfiniteTransition(label = "pulse")

  // Alpha swings from 0.3 to 1 and back every 800 ms with easing in both directions.
  val pulseAlpha by infiniteTransition.animateFloat(
    initialValue = 0.3f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(
      animation = tween(800, easing = EaseInOut),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "pulseAlpha",
  )

  // Colour changes between states are animated over 300 ms. The STOPPING colour is red at half
  // opacity because the server is still on its way down from RUNNING.
  val containerColor by animateColorAsState(
    targetValue = when (state) {
      ServerState.STOPPED -> green500
      ServerState.STARTING -> green500.copy(alpha = 0.7f)
      ServerState.RUNNING -> red500
      ServerState.STOPPING -> red500.copy(alpha = 0.5f)
    },
    animationSpec = tween(300),
    label = "buttonColor",
  )

  val buttonText = when (state) {
    ServerState.STOPPED -> "Start"
    ServerState.STARTING -> "Starting"
    ServerState.RUNNING -> "Stop"
    ServerState.STOPPING -> "Stopping"
  }

  val icon: ImageVector = when (state) {
    ServerState.STOPPED -> Icons.Filled.PlayArrow
    ServerState.STARTING -> Icons.Filled.PlayArrow
    ServerState.RUNNING -> Icons.Filled.Close
    ServerState.STOPPING -> Icons.Filled.Close
  }

  // When busy, the ring takes the button's colour with its alpha set to pulseAlpha × 0.4, so it
  // pulses between 0.12 and 0.4. When running, it shows a steady faint green, and otherwise it is
  // invisible.
  val ringColor = when {
    isBusy ->
      containerColor.copy(alpha = pulseAlpha * 0.4f)
    state == ServerState.RUNNING -> green500.copy(alpha = 0.2f)
    else -> Color.Transparent
  }

  // The 172dp ring sits behind the 148dp button, which leaves a 12dp gap on every side.
  Box(
    contentAlignment = Alignment.Center,
  ) {
    // Pulsing ring behind the button
    Box(
      modifier = Modifier
        .size(172.dp)
        .clip(CircleShape)
        .border(2.dp, ringColor, CircleShape),
    )
    // The disabled colour is set to the animated colour so that busy states keep their state
    // colour instead of the default grey used for disabled buttons.
    Button(
      onClick = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onClick()
      },
      modifier = Modifier
        .size(148.dp),
      enabled = !isBusy,
      shape = CircleShape,
      colors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
        disabledContainerColor = containerColor,
      ),
      elevation = ButtonDefaults.buttonElevation(
        defaultElevation = 6.dp,
        pressedElevation = 2.dp,
      ),
    ) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        if (!isBusy) {
          Icon(
            imageVector = icon,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(24.dp),
          )
        } else {
          Box(
            modifier = Modifier
              .size(20.dp)
              .background(Color.White, RoundedCornerShape(4.dp)),
          )
        }
        Text(
          buttonText,
          style = MaterialTheme.typography.titleLarge,
          fontWeight = FontWeight.Bold,
          color = Color.White,
        )
      }
    }
  }
}

/**
 * Shows one status block per server state. Only RUNNING shows transfer progress, the paired-device
 * line and the idle countdown. Every value comes from parameters, and all progress fractions are
 * treated as 0..1.
 */
@Composable
internal fun ServerStatusInfo(
  state: ServerState,
  trustedCount: Int,
  idleCountdownMinutes: Int,
  hasActiveTransfer: Boolean,
  activeCount: Int,
  isReceiving: Boolean,
  transferLabel: String,
  transferDetail: String,
  fileProgress: Float,
  totalProgress: Float,
  speedLabel: String,
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // The `when` is exhaustive over the four server states, so adding a new state will not compile
    // until it is handled here.
    when (state) {
      ServerState.STOPPED -> {
        Text(
          "Tap Start to begin",
          style = MaterialTheme.typography.bodyMedium,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }

      ServerState.STARTING -> {
        Text(
          "Connecting\u2026",
          style = MaterialTheme.typography.bodyMedium,
          color = silver700,
        )
      }

      // The progress card appears above the green status row only when a transfer is flagged or
      // receiving.
      ServerState.RUNNING -> {
        // Transfer progress card
        if (hasActiveTransfer || isReceiving) {
          Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = green100),
          ) {
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              Text(
                transferLabel,
                style = MaterialTheme.typography.labelSmall,
                color = green900,
              )
              // The detail line is left out completely when it is empty, so the card does not
              // reserve space for it.
              if (transferDetail.isNotEmpty()) {
                Text(
                  transferDetail,
                  style = MaterialTheme.typography.bodySmall,
                  color = silver500,
                )
              }
              // File progress bar
              Box(
                modifier = Modifier
                  .fillMaxWidth()
                  .height(4.dp)
                  .clip(RoundedCornerShape(2.dp))
                  .background(green700.copy(alpha = 0.15f)),
              ) {
                // The file progress is clamped to 0..1 before it is used as a width fraction, so
                // values outside that range draw as an empty or a full bar.
                Box(
                  modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fileProgress.coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(2.dp))
                    .background(green700),
                )
              }
              // The overall percentage is shown only for more than one file. It is truncated, so a
              // total of 0.456 reads "45% of 3 files". The speed label appears in both branches
              // whenever it is not empty.
              if (activeCount > 1) {
                Text(
                  "${(totalProgress * 100).toInt()}% of $activeCount files",
                  style = MaterialTheme.typography.labelSmall,
                  color = silver500,
                )
                if (speedLabel.isNotEmpty()) {
                  Text(
                    speedLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = silver500,
                  )
                }
              } else if (speedLabel.isNotEmpty()) {
                Text(
                  speedLabel,
                  style = MaterialTheme.typography.labelSmall,
                  color = silver500,
                )
              }
            }
          }
        }

        // Status row: green dot + trusted count
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          Box(
            modifier = Modifier
              .size(8.dp)
              .clip(CircleShape)
              .background(green500),
          )
          // Zero gives the waiting message, one gives "1 device paired", and any other count adds
          // an "s", as in "3 devices paired".
          Text(
            if (trustedCount == 0) {
              "Ready — waiting for your Mac"
            } else {
              "$trustedCount device${if (trustedCount != 1) "s" else ""} paired"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }

        // Idle countdown
        if (idleCountdownMinutes in 1..20) {
          // The countdown is shown only for 1 to 20 minutes, so 0 and values above 20 hide it, and
          // it switches to amber at 5 minutes or less.
          Text(
            "Auto-off in ${idleCountdownMinutes}m",
            style = MaterialTheme.typography.labelSmall,
            color = if (idleCountdownMinutes <= 5) amber500 else silver500,
          )
        }
      }

      ServerState.STOPPING -> {
        Text(
          "Shutting down\u2026",
          style = MaterialTheme.typography.bodyMedium,
          color = silver700,
        )
      }
    }
  }
}

/**
 * A red banner asking for storage access. It keeps no state of its own and passes the button tap
 * straight to onRequest.
 */
@Composable
internal fun StoragePermissionBanner(onRequest: () -> Unit) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(12.dp),
    colors = CardDefaults.cardColors(containerColor = red100),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(
        "Storage permission required",
        style = MaterialTheme.typography.titleSmall,
        color = red900,
      )
      Text(
        "Allow access to store received files in DCIM/Transfer/.",
        style = MaterialTheme.typography.bodySmall,
        color = red900.copy(alpha = 0.8f),
      )
      Button(
        onClick = onRequest,
        colors = ButtonDefaults.buttonColors(containerColor = red500),
      ) {
        Text("Grant Permission", color = Color.White)
      }
    }
  }
}

/**
 * Shows an error message with a Dismiss button. A null message is drawn as empty text, and
 * dismissing is left entirely to the caller.
 */
@Composable
internal fun ErrorBanner(message: String?, onDismiss: () -> Unit) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(12.dp),
    colors = CardDefaults.cardColors(containerColor = red100),
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(
        message.orEmpty(),
        style = MaterialTheme.typography.bodySmall,
        color = red900,
      )
      TextButton(onClick = onDismiss) {
        Text("Dismiss", color = red500)
      }
    }
  }
}

/**
 * One row for a trusted device, with its name, a shortened fingerprint and when it was last seen,
 * plus a Revoke button that calls the caller's lambda.
 */
@Composable
internal fun TrustedDeviceRow(device: TrustStore.TrustedDevice, onRevoke: () -> Unit) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(12.dp),
    colors = CardDefaults.cardColors(containerColor = silver200),
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 12.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A weight of 1 lets the text column take all the width left over, which keeps the Revoke
      // button at the far end of the row.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          device.alias,
          style = MaterialTheme.typography.bodyLarge,
          fontWeight = FontWeight.SemiBold,
          color = MaterialTheme.colorScheme.onSurface,
        )
        // Only the first 16 characters of the fingerprint are shown, followed by an ellipsis. A
        // shorter fingerprint is shown in full and still gets the ellipsis.
        Text(
          "fp: ${device.fingerprint.take(16)}…",
          style = MaterialTheme.typography.labelSmall,
          color = silver500,
        )
        Text(
          "last seen ${formatRelative(device.lastSeen)}",
          style = MaterialTheme.typography.labelSmall,
          color = silver400,
        )
      }
      TextButton(onClick = onRevoke) {
        Text("Revoke", color = red500)
      }
    }
  }
}

/**
 * How long ago [timestamp] (epoch millis) was, coarsely: "just now", "5m ago", "3h ago", "2d ago".
 */
internal fun formatRelative(timestamp: Long): String {
  val minutes = (System.currentTimeMillis() - timestamp) / 60_000
  return when {
    minutes < 1 -> "just now"
    minutes < 60 -> "${minutes}m ago"
    minutes < 24 * 60 -> "${minutes / 60}h ago"
    else -> "${minutes / (24 * 60)}d ago"
  }
}
