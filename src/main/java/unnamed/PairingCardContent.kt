/*
 * Renders the body of a pairing card: a lock icon, a title naming the peer device, the PIN to
 * compare with the Mac, a progress bar and a box explaining what to do if the PINs differ. The
 * caller owns all state. This function only reads progress and failureCount, so it recomposes when
 * they change but never writes them back.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import xyz.cytano.transfer.companion.ui.amber500
import xyz.cytano.transfer.companion.ui.silver200
import xyz.cytano.transfer.companion.ui.silver700
import xyz.cytano.transfer.companion.ui.silver900

/**
 * Declared as a ColumnScope extension, so it can be called only from inside a Column's content
 * lambda.
 */
@Composable
internal fun ColumnScope.PairingCardContent(
    deviceName: String?,
    pin: String,
    progress: State<Float>,
    failureCount: MutableIntState
) {
        // The inner Column pads 20 dp on every side and centers each child horizontally, and the
        // spacers set fixed vertical gaps between children.
        Column(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = amber500
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Pairing with " + (deviceName ?: "Unknown"),
                style = MaterialTheme.typography.titleSmall,
                color = silver900,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Verify this PIN matches on the Mac",
                style = MaterialTheme.typography.bodySmall,
                color = silver700
            )
            Spacer(Modifier.height(8.dp))
            // Splits the PIN into groups of three separated by two spaces: 123456 becomes "123
            // 456", 1234567 becomes "123  456  7", and an empty PIN gives an empty string.
            val formattedPin = pin.chunked(3).joinToString("  ")
            // The monospace font gives every character the same width, so groups of equal length
            // render at equal width.
            Text(
                text = formattedPin,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                color = silver900,
                letterSpacing = 4.sp
            )
            Spacer(Modifier.height(12.dp))
            LinearProgressIndicator(
                progress = { progress.value },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = if (failureCount.intValue <= 5) amber500 else MaterialTheme.colorScheme.error,
                trackColor = silver200
            )
            Spacer(Modifier.height(16.dp))
            // Clipping comes before the 10 percent alpha amber background, so the tint follows the
            // 8 dp rounded shape. Padding comes last, so it insets the content but not the
            // background.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(amber500.copy(alpha = 0.1f))
                    .padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = amber500
                )
                Spacer(Modifier.width(8.dp))
                // The column fills the width left after the icon and spacer, so the body text
                // wraps inside the box.
                Column(Modifier.fillMaxWidth()) {
                    Text(
                        text = "If the PINs don't match",
                        style = MaterialTheme.typography.labelMedium,
                        color = silver900,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = buildAnnotatedString {
                            append("This Wi-Fi network may not be safe. Tap ")
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                append("Cancel")
                            }
                            append(" and try connecting both devices to a different network. Good choice would be, your home WiFi or your phone's personal hotspot.")
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = silver700
                    )
                }
            }
        }
}
