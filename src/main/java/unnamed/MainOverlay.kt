/*
 * Draws what floats over the main screen: the update status badge at the top end, below the
 * status bar. The box only positions the badge; taps elsewhere reach the screen beneath.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun mainOverlay() {
    val holder = remember { UpdateStatusHolder() }
    Box(
        modifier = Modifier.fillMaxSize().statusBarsPadding().padding(12.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        UpdateStatusBadge(holder, Modifier)
    }
}
