/*
 * Content drawn inside a column, such as ServerStatusContent.
 */
package unnamed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

interface ColumnContent {
    @Composable
    operator fun invoke(scope: ColumnScope)
}
