/*
 * Compose content for a card asking whether to pair with a named Mac. The pairing card only
 * renders text and passes taps to the caller's decline and approve lambdas.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import xyz.cytano.transfer.companion.ui.Amber500
import xyz.cytano.transfer.companion.ui.Green500
import xyz.cytano.transfer.companion.ui.Silver700
import xyz.cytano.transfer.companion.ui.Silver900

/**
 * Draws a pairing prompt with no state of its own. Each button passes its tap straight to the
 * caller's lambda, so the caller decides whether pairing happens and whether this content stays on
 * screen.
 */
@Composable
fun pairingApprovalCardContent(
    macName: String, onDecline: () -> Unit, onApprove: () -> Unit
) {
    // Padding comes before fillMaxWidth, so the 20dp inset sits inside the full width, and every
    // child is centred horizontally.
    Column(modifier = Modifier
        .padding(20.dp)
        .fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null content description means accessibility services skip the icon and read the title
        // text below instead.
        Icon(
            Icons.Default.Info,
            null,
            Modifier.size(28.dp),
            tint = Amber500
        )
        // The spacers set the vertical rhythm: 8dp after the icon, 4dp between the title and the
        // subtitle, and 16dp before the buttons.
        Spacer(Modifier.height(8.dp))
        // macName is inserted as given, so an empty name reads "Pair with ?".
        Text(
            "Pair with $macName?",
            color = Silver900,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "A Mac wants to connect to this phone",
            color = Silver700,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(16.dp))
        // Both buttons get weight 1f, so they split the row's width evenly after the 12 dp gap.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Decline comes first in the row. It keeps the outlined style and only tints its
            // content silver, while Approve alone gets a filled green container.
            OutlinedButton(
                onClick = onDecline,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Silver700),
                modifier = Modifier.weight(1f)
            ) {
                Text("Decline")
            }
            Button(
                onClick = onApprove,
                colors = ButtonDefaults.buttonColors(containerColor = Green500),
                modifier = Modifier.weight(1f)
            ) {
                Text("Approve")
            }
        }
    }
}
