/*
 * Creates a Recomposer for a given view by delegating to WindowRecomposerFactory.Companion.getLifecycleAware(),
 * keeping no state of its own.
 */
package unnamed;

import android.view.View;

import androidx.compose.runtime.Recomposer;
import androidx.compose.ui.platform.WindowRecomposerFactory;

public final class ViewRecomposerFactory implements WindowRecomposerFactory {
    @Override // androidx.compose.ui.platform.WindowRecomposerFactory
    public final Recomposer createRecomposer(View view) {
        return WindowRecomposerFactory.Companion.getLifecycleAware().createRecomposer(view);
    }
}
