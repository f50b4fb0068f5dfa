/*
 * Renders a file access prompt whose layout is chosen by kind. Kind 0 lays out an inline row with
 * a warning icon, a title, a subtitle and a grant button. Any other kind hands onClick to
 * storagePermissionBanner. The scope is typed Any so one class can serve as content for different
 * receivers, and invoke never reads it. onClick is passed through unchanged, so the caller decides
 * what granting does.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xyz.cytano.transfer.companion.ui.red500
import xyz.cytano.transfer.companion.ui.silver700
import xyz.cytano.transfer.companion.ui.silver900

/**
 * kind is not checked; every value except 0 selects the banner branch.
 */
class ScreenContentLambda(
    val kind: Int,
    val onClick: () -> Unit,
) : @Composable (Any) -> Unit {

    // The scope is a ColumnScope for kind 0 and a LazyItemScope otherwise.
    @Composable
    override fun invoke(scope: Any) {
        when (kind) {
            0 -> {
                Row(
                    modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null content description marks the icon as decorative for accessibility
                    // services, and the title beside it carries the meaning.
                    Icon(
                        Icons.Default.Warning,
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = red500,
                    )
                    // weight(1f) lets the two text lines fill the space between the 20 dp icon and
                    // the button, so long text wraps instead of pushing the button off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "File access required",
                            color = silver900,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            "Needed to browse and transfer files",
                            color = silver700,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only this button triggers onClick; the row itself is not clickable.
                    FilledTonalButton(onClick = onClick) {
                        Text("Grant access")
                    }
                }
            }

            else -> {
                // The banner receives the same onClick, so both layouts start the same action.
                StoragePermissionBanner(onClick)
            }
        }
    }
}
