/*
 * Supplies the composable bodies for an update prompt. Each instance holds a controller and a
 * kind, and invoke switches on that kind to render one piece of content. Kinds 0–5 and 7 each draw
 * one text button whose click handler is an UpdateAction built from the controller with a fixed
 * code. Kind 6 draws an offline notice that can name the manual update host, and kind 8 picks
 * between two buttons depending on whether a manual update URL exists. Any other kind is a
 * two-argument result handler that records a failed install on the controller's errorState.
 */
package unnamed;

import android.net.Uri;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

/**
 * One class serves many lambdas: the kind fixed at construction decides which branch invoke runs,
 * so the meaning of obj and obj2 depends on it.
 */
public final class UpdateGateContent implements ComposeBlock {
    /**
     * Selects the branch in invoke. Values 0 to 8 are composable bodies that take a Composer and a
     * changed-flags Integer; every other value treats the arguments as a Boolean and a String.
     */
    public final int kind;
    /**
     * Read on every invoke. Each UpdateAction created here captures it, and its identity decides
     * whether a remembered action is reused.
     */
    public final UpdateController state;

    public UpdateGateContent(UpdateController updateController, int i) {
        this.kind = i;
        this.state = updateController;
    }

    /**
     * Always returns k51.a once the branch finishes, so callers get no per-branch result. An
     * argument of the wrong type for the kind fails with ClassCastException at the cast.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        k51 unit = k51.a;
        int i = this.kind;
        UpdateController updateController = this.state;
        switch (i) {
            case 0:
                Composer composer = (Composer) obj;
                int intValue = (Integer) obj2;
                // The content is emitted when the flag bits don't match the skip pattern or the
                // composer refuses to skip. Otherwise the whole group is skipped in the else
                // branch. Every composable case below opens with this same test.
                if ((intValue & 3) != 2 || !composer.getSkipping()) {
                    // Tracing calls are paired: traceEventStart here and traceEventEnd after the
                    // content, both guarded by the same check so they stay balanced.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-699294109, intValue, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:38)");
                    }
                    // The group around the remember logic must close before the button is emitted,
                    // so the slot layout is the same on every pass.
                    composer.startReplaceableGroup(5004770);
                    boolean changed = composer.changedInstance(updateController);
                    Object updateAction = composer.rememberedValue();
                    // The action is rebuilt only when a different controller instance arrives or
                    // when the slot is still empty on first composition. Otherwise the stored
                    // UpdateAction is reused, so the button receives the same click handler across
                    // recompositions.
                    if (changed || updateAction == Composer.Companion_2.getEmpty()) {
                        // Kind 0 pairs code 6 with labelLine38. Each case below uses its own code,
                        // and that pairing of kind, code and label is all that distinguishes the
                        // buttons.
                        updateAction = new UpdateAction(updateController, 6);
                        composer.updateRememberedValue(updateAction);
                    }
                    Action action = (Action) updateAction;
                    composer.endReplaceableGroup();
                    // The label comes from UpdateGateLabels; the other arguments are left to the
                    // library's defaults.
                    ButtonKt.TextButton(action, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine38, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    // Skipping is allowed here, so the previously emitted button stays as it was.
                    composer.skipToGroupEnd();
                }
                return unit;
            case 1:
                Composer composer2 = (Composer) obj;
                int intValue2 = (Integer) obj2;
                if ((intValue2 & 3) != 2 || !composer2.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1026605679, intValue2, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:36)");
                    }
                    composer2.startReplaceableGroup(5004770);
                    boolean changed2 = composer2.changedInstance(updateController);
                    Object updateAction2 = composer2.rememberedValue();
                    if (changed2 || updateAction2 == Composer.Companion_2.getEmpty()) {
                        // Kind 1 pairs code 7 with labelLine36.
                        updateAction2 = new UpdateAction(updateController, 7);
                        composer2.updateRememberedValue(updateAction2);
                    }
                    Action action2 = (Action) updateAction2;
                    composer2.endReplaceableGroup();
                    ButtonKt.TextButton(action2, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine36, composer2, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer2.skipToGroupEnd();
                }
                return unit;
            case 2:
                Composer composer3 = (Composer) obj;
                int intValue3 = (Integer) obj2;
                if ((intValue3 & 3) != 2 || !composer3.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-458134888, intValue3, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:46)");
                    }
                    composer3.startReplaceableGroup(5004770);
                    boolean changed3 = composer3.changedInstance(updateController);
                    Object updateAction3 = composer3.rememberedValue();
                    if (changed3 || updateAction3 == Composer.Companion_2.getEmpty()) {
                        // Kind 2 pairs code 9 with labelLine46.
                        updateAction3 = new UpdateAction(updateController, 9);
                        composer3.updateRememberedValue(updateAction3);
                    }
                    Action action3 = (Action) updateAction3;
                    composer3.endReplaceableGroup();
                    ButtonKt.TextButton(action3, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine46, composer3, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer3.skipToGroupEnd();
                }
                return unit;
            case 3:
                Composer composer4 = (Composer) obj;
                int intValue4 = (Integer) obj2;
                if ((intValue4 & 3) != 2 || !composer4.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1863667030, intValue4, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:48)");
                    }
                    composer4.startReplaceableGroup(5004770);
                    boolean changed4 = composer4.changedInstance(updateController);
                    Object updateAction4 = composer4.rememberedValue();
                    if (changed4 || updateAction4 == Composer.Companion_2.getEmpty()) {
                        // Kind 3 pairs code 10 with labelLine48.
                        updateAction4 = new UpdateAction(updateController, 10);
                        composer4.updateRememberedValue(updateAction4);
                    }
                    Action action4 = (Action) updateAction4;
                    composer4.endReplaceableGroup();
                    ButtonKt.TextButton(action4, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine48, composer4, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer4.skipToGroupEnd();
                }
                return unit;
            case 4:
                Composer composer5 = (Composer) obj;
                int intValue5 = (Integer) obj2;
                if ((intValue5 & 3) != 2 || !composer5.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1353316461, intValue5, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:82)");
                    }
                    composer5.startReplaceableGroup(5004770);
                    boolean changed5 = composer5.changedInstance(updateController);
                    Object updateAction5 = composer5.rememberedValue();
                    if (changed5 || updateAction5 == Composer.Companion_2.getEmpty()) {
                        // Kind 4 pairs code 8 with labelLine82.
                        updateAction5 = new UpdateAction(updateController, 8);
                        composer5.updateRememberedValue(updateAction5);
                    }
                    Action action5 = (Action) updateAction5;
                    composer5.endReplaceableGroup();
                    ButtonKt.TextButton(action5, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine82, composer5, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer5.skipToGroupEnd();
                }
                return unit;
            case 5:
                Composer composer6 = (Composer) obj;
                int intValue6 = (Integer) obj2;
                if ((intValue6 & 3) != 2 || !composer6.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(260681259, intValue6, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:84)");
                    }
                    composer6.startReplaceableGroup(5004770);
                    boolean changed6 = composer6.changedInstance(updateController);
                    Object updateAction6 = composer6.rememberedValue();
                    if (changed6 || updateAction6 == Composer.Companion_2.getEmpty()) {
                        // Kind 5 pairs code 1 with labelLine84.
                        updateAction6 = new UpdateAction(updateController, 1);
                        composer6.updateRememberedValue(updateAction6);
                    }
                    Action action6 = (Action) updateAction6;
                    composer6.endReplaceableGroup();
                    ButtonKt.TextButton(action6, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine84, composer6, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer6.skipToGroupEnd();
                }
                return unit;
            case 6:
                Composer composer7 = (Composer) obj;
                int intValue7 = (Integer) obj2;
                if ((intValue7 & 3) != 2 || !composer7.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(769212104, intValue7, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:69)");
                    }
                    // Kind 6 emits only text, with no button and no remembered state, so it opens
                    // no replaceable group of its own.
                    StringBuilder sb = new StringBuilder("We couldn't check whether a newer version is available — you may be offline. Please check for the latest version manually");
                    String str = updateController.manualUpdateUrl;
                    // A null URL, or one in which Uri.parse finds no host, leaves host null, and
                    // the sentence ends right after "manually". With a host h, the text ends
                    // "manually at h."
                    String host = str != null ? Uri.parse(str).getHost() : null;
                    if (host != null) {
                        sb.append(" at ").append(host);
                    }
                    // The period is appended on both paths, after the optional host.
                    sb.append(".");
                    // Nothing is remembered, so the string is rebuilt on every composition of this
                    // branch.
                    TextKt.Text__4IGK_g(sb.toString(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer7, 0, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer7.skipToGroupEnd();
                }
                return unit;
            case 7:
                Composer composer8 = (Composer) obj;
                int intValue8 = (Integer) obj2;
                if ((intValue8 & 3) != 2 || !composer8.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(973645014, intValue8, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:97)");
                    }
                    composer8.startReplaceableGroup(5004770);
                    boolean changed7 = composer8.changedInstance(updateController);
                    Object updateAction7 = composer8.rememberedValue();
                    if (changed7 || updateAction7 == Composer.Companion_2.getEmpty()) {
                        // Kind 7 pairs code 5 with labelLine97.
                        updateAction7 = new UpdateAction(updateController, 5);
                        composer8.updateRememberedValue(updateAction7);
                    }
                    Action action7 = (Action) updateAction7;
                    composer8.endReplaceableGroup();
                    ButtonKt.TextButton(action7, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine97, composer8, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer8.skipToGroupEnd();
                }
                return unit;
            case 8:
                Composer composer9 = (Composer) obj;
                int intValue9 = (Integer) obj2;
                if ((intValue9 & 3) != 2 || !composer9.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1076763884, intValue9, -1, "example.vendor.updater.ui.UpdateGate.<anonymous> (UpdateGate.kt:99)");
                    }
                    // Kind 8 chooses by manualUpdateUrl. If it is present, the button uses code 2
                    // with the link label; if it is absent, the button uses code 3 with
                    // labelLine99.
                    if (updateController.manualUpdateUrl != null) {
                        // Each branch opens its own outer group with a distinct key. When the URL
                        // appears or disappears, the runtime therefore treats the new branch as
                        // different content and does not reuse the other branch's remembered
                        // action.
                        composer9.startReplaceableGroup(1237932387);
                        composer9.startReplaceableGroup(5004770);
                        boolean changed8 = composer9.changedInstance(updateController);
                        Object updateAction8 = composer9.rememberedValue();
                        if (changed8 || updateAction8 == Composer.Companion_2.getEmpty()) {
                            updateAction8 = new UpdateAction(updateController, 2);
                            composer9.updateRememberedValue(updateAction8);
                        }
                        Action action8 = (Action) updateAction8;
                        composer9.endReplaceableGroup();
                        ButtonKt.TextButton(action8, null, false, null, null, null, null, null, null, UpdateGateLabels.linkLabelLine99, composer9, 805306368, 510);
                        // The outer group is closed inside each branch, so both paths leave the
                        // group stack as they found it.
                        composer9.endReplaceableGroup();
                    } else {
                        composer9.startReplaceableGroup(1238136863);
                        composer9.startReplaceableGroup(5004770);
                        boolean changed9 = composer9.changedInstance(updateController);
                        Object updateAction9 = composer9.rememberedValue();
                        if (changed9 || updateAction9 == Composer.Companion_2.getEmpty()) {
                            updateAction9 = new UpdateAction(updateController, 3);
                            composer9.updateRememberedValue(updateAction9);
                        }
                        Action action9 = (Action) updateAction9;
                        composer9.endReplaceableGroup();
                        ButtonKt.TextButton(action9, null, false, null, null, null, null, null, null, UpdateGateLabels.labelLine99, composer9, 805306368, 510);
                        composer9.endReplaceableGroup();
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer9.skipToGroupEnd();
                }
                return unit;
            default:
                // This is the fallback for every kind outside 0–8: obj is a success flag and obj2
                // an optional message.
                boolean booleanValue = ((Boolean) obj).booleanValue();
                String str2 = (String) obj2;
                // Success does nothing; only a false flag records an error.
                if (!booleanValue) {
                    fz0 stateFlow = updateController.errorState;
                    // A null message is replaced with "install failed", so the UpdateError always
                    // carries text.
                    if (str2 == null) {
                        str2 = "install failed";
                    }
                    // The error, tagged UpdateCheckType.UPDATE, is handed to errorState through
                    // its i method with a null first argument.
                    stateFlow.i(null, new UpdateError(str2, UpdateCheckType.UPDATE));
                }
                return unit;
        }
    }
}
