/*
 * Renders one row inside a column, with the layout chosen by kind. Kind 0 shows a paired device
 * with its alias and a delete button, and any other kind shows an info message with a close
 * button. Each public constructor sets kind and payload together, so the cast in invoke always
 * matches the payload type. The private constructor can only be called from inside this class. In
 * both layouts onClick is wired to the trailing icon button and nothing else.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.cytano.transfer.companion.security.TrustStore.TrustedDevice
import xyz.cytano.transfer.companion.ui.blue500
import xyz.cytano.transfer.companion.ui.red500
import xyz.cytano.transfer.companion.ui.silver500
import xyz.cytano.transfer.companion.ui.silver900

class RowContentLambda private constructor(
    val kind: Int,
    val onClick: () -> Unit,
    val payload: Any,
) : @Composable (ColumnScope) -> Unit {

    /**
     * Sets kind 0 with a TrustedDevice payload, which the kind 0 branch casts back to read its
     * alias.
     */
    constructor(onClick: () -> Unit, device: TrustedDevice) : this(0, onClick, device)
    /**
     * Sets kind 1 with a String payload; any kind other than 0 takes the else branch, which casts
     * the payload to String.
     */
    constructor(text: String, onClick: () -> Unit) : this(1, onClick, text)

    @Composable
    override fun invoke(scope: ColumnScope) {
        when (kind) {
            0 -> {
                val device = payload as TrustedDevice
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.AccountCircle,
                        null,
                        modifier = Modifier.size(36.dp),
                        tint = blue500,
                    )
                    // weight(1f) gives the text column all width left after the 36 dp icon, the
                    // button and the two 12 dp gaps, which pushes the delete button to the row's
                    // end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(device.alias, color = silver900, style = MaterialTheme.typography.bodyLarge)
                        // The status label is fixed text and does not depend on any field of the
                        // device.
                        Text("Paired", color = silver500, style = MaterialTheme.typography.bodySmall)
                    }
                    // Removing the pairing is left to onClick; this row keeps no state of its own.
                    IconButton(onClick = onClick) {
                        Icon(Icons.Default.Delete, "Remove pairing", tint = red500)
                    }
                }
            }

            else -> {
                // This cast holds because the only public constructor that sets a non-zero kind
                // stores a String.
                val text = payload as String
                Row(
                    modifier = Modifier.padding(12.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.Info,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = red500,
                    )
                    Text(
                        text,
                        modifier = Modifier.weight(1f),
                        color = silver900,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The 24 dp button and 16 dp icon keep the dismiss control from making the row
                    // taller than a bodySmall message line.
                    IconButton(onClick = onClick, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.Close, "Dismiss", modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
    }
}
