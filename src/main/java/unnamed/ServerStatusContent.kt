/*
 * Draws a snapshot of server transfer state as a padded, full-width column when invoked with a
 * column scope. In file mode it shows a title row with optional side text, an optional caption, a
 * file progress bar and an optional total progress bar. Otherwise it shows only a count of
 * transfers above a bar that never shows a fraction. All values are fixed at construction, so a
 * changed state needs a new instance.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import xyz.cytano.transfer.companion.ui.green600
import xyz.cytano.transfer.companion.ui.silver200
import xyz.cytano.transfer.companion.ui.silver700

/**
 * The progress fields are fractions where 1 is complete. A negative fileProgress selects an
 * indeterminate bar, while a negative totalProgress hides the total section.
 */
class ServerStatusContent(
    val fileMode: Boolean,
    val caption: String,
    val fileProgress: Float,
    val totalProgress: Float,
    val transferCount: Int,
    val title: String,
    val sideText: String,
) : ColumnContent {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top
        ) {
            // fileMode chooses between the detailed single-file layout and the compact layout that
            // shows only a count.
            if (fileMode) {
                // SpaceBetween keeps the title at the left edge and pushes the side text to the
                // right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = title,
                        color = green600,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // An empty side text is skipped, so the title stands alone in the row.
                    if (sideText.isNotEmpty()) {
                        Text(
                            text = sideText,
                            color = green600,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The spacer sits inside the check, so an empty caption leaves no extra gap under
                // the title row.
                if (caption.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = caption,
                        color = silver700,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // A negative progress means it is unknown, so an indeterminate bar is shown
                if (fileProgress >= 0f) {
                    // toInt truncates, so 0.456 becomes 45.6 and shows "File · 45%", and 0.999
                    // still shows 99% rather than 100%.
                    Text(
                        text = "File · ${(fileProgress * 100f).toInt()}%",
                        color = silver700,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The bar is 6dp tall and clipped to a 3dp corner radius, which fully rounds
                    // both ends.
                    LinearProgressIndicator(
                        progress = { fileProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = green600,
                        trackColor = silver200
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = green600,
                        trackColor = silver200
                    )
                }
                // Unlike the file bar, a negative total removes this whole block, including its
                // spacer, instead of showing an indeterminate bar.
                if (totalProgress >= 0f) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Total · ${(totalProgress * 100f).toInt()}%",
                        color = silver700,
                        style = MaterialTheme.typography.labelSmall
                    )
                    LinearProgressIndicator(
                        progress = { totalProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = green600,
                        trackColor = silver200
                    )
                }
            } else {
                // Exactly one transfer gets the singular wording; any other count, including zero,
                // is printed as a number, such as "0 transfers in progress".
                Text(
                    text = if (transferCount == 1) {
                        "Transfer in progress"
                    } else {
                        "$transferCount transfers in progress"
                    },
                    color = green600,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // No progress value is passed, so this bar is always indeterminate in count mode.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = green600,
                    trackColor = silver200
                )
            }
        }
    }
}
