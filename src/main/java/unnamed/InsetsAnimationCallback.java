/*
 * Base for inset-animation callbacks: subclasses implement the prepare, start, progress and end
 * hooks, while the dispatch mode is fixed at construction.
 */
package unnamed;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.List;

public abstract class InsetsAnimationCallback {
    public static final int DISPATCH_MODE_CONTINUE_ON_SUBTREE = 1;
    public static final int DISPATCH_MODE_STOP = 0;
    /**
     * Set once by the constructor and only read through getDispatchMode.
     */
    private final int mDispatchMode;
    WindowInsets mDispachedInsets;
    public InsetsAnimationCallback(int dispatchMode){
        mDispatchMode = dispatchMode;
    }
    public abstract void onEnd(WindowInsetsAnimation animation);
    public abstract void onPrepare(WindowInsetsAnimation animation);
    public abstract WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds);
    public abstract WindowInsets onProgress(WindowInsets insets, List runningAnimations);
    public final int getDispatchMode(){
        return mDispatchMode;
    }
}
