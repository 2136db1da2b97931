package it.cyronor.ui;

import _COROUTINE._BOUNDARY$$ExternalSyntheticOutline0;

import androidx.compose.foundation.BorderKt;
import androidx.compose.foundation.ScrollState;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MenuKt;
import androidx.compose.material3.OutlinedTextFieldKt;
import androidx.compose.material3.OutlinedTextFieldKt$outlineCutout$1;
import androidx.compose.material3.TextFieldKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.PersistentCompositionLocalMap;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.State;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.Actual_jvmKt;
import androidx.compose.ui.Alignment$Companion;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.draw.ClipKt;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.layout.LayoutKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.node.ComposeUiNode$Companion;
import androidx.compose.ui.node.ComposeUiNode$Companion$SetDensity$1;
import androidx.compose.ui.node.LayoutNode$Companion$Constructor$1;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.compose.ui.platform.AndroidUriHandler;
import androidx.compose.ui.platform.CompositionLocalsKt;

import it.cyronor.viewmodel.TreniViewModel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

/**
 * One Function2 body shared by four composable lambdas; $r8$classId picks the case, and the three
 * captured fields change type per case.
 */
public final class AppKt$CyroNorApp$2 extends Lambda implements Function2 {
    public final int $r8$classId;
    public final Object $scheme;
    public final Object $vm;
    public final Object $state$delegate;

    public AppKt$CyroNorApp$2(Object scheme, Object vm, Object stateDelegate, int classId) {
        super(2);
        $r8$classId = classId;
        $scheme = scheme;
        $vm = vm;
        $state$delegate = stateDelegate;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Unit unit = Unit.INSTANCE;
        // Every branch unboxes the same way; the real choice is made in the typed invoke below.
        switch ($r8$classId) {
            case 0:
                invoke((Composer) composer, ((Number) changed).intValue());
                return unit;
            case 1:
                invoke((Composer) composer, ((Number) changed).intValue());
                return unit;
            case 2:
                invoke((Composer) composer, ((Number) changed).intValue());
                return unit;
            default:
                invoke((Composer) composer, ((Number) changed).intValue());
                return unit;
        }
    }

    public final void invoke(Composer composer, int changed) {
        Integer zero = 0;
        int classId = $r8$classId;
        Object capturedState = $state$delegate;
        Object capturedVm = $vm;
        Object capturedScheme = $scheme;
        switch (classId) {
            case 0:
                // The body is skipped only when the masked flag bits equal 2 and the composer
                // reports it can skip; otherwise it always runs.
                if ((changed & 0xb) == 2) {
                    ComposerImpl impl = (ComposerImpl) composer;
                    if (impl.getSkipping()) {
                        impl.skipToGroupEnd();
                        return;
                    }
                }
                // Here the fields hold a ColorScheme, TreniViewModel and State; the content lambda
                // is keyed 822678467, so it must not change between compositions.
                TextFieldKt.MaterialTheme((ColorScheme) capturedScheme, null, null,
                        Updater.composableLambda(composer, 822678467,
                        new AppKt$CyroNorApp$2$1((TreniViewModel) capturedVm, (State) capturedState, 0)), composer, 3072, 6);
                return;
            case 1:
                {
                    // This case and case 2 mask with 3, not 0xb.
                    if ((changed & 3) == 2) {
                        ComposerImpl impl = (ComposerImpl) composer;
                        if (impl.getSkipping()) {
                            impl.skipToGroupEnd();
                            return;
                        }
                    }
                    // Scrollable column holding the given content
                    Modifier modifier = BorderKt.verticalScroll$default(SpacerKt.width(SpacerKt.padding_VpY3zN4$default((Modifier) capturedScheme,
                            0.0F, MenuKt.DropdownMenuVerticalPadding, 1)), (ScrollState) capturedVm);
                    Function3 content = (Function3) capturedState;
                    ComposerImpl impl = (ComposerImpl) composer;
                    // Each group or node started from here must be closed by the four end calls
                    // below, in reverse order.
                    impl.startReplaceableGroup(-483455358);
                    MeasurePolicy policy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment$Companion.Start,
                            impl);
                    impl.startReplaceableGroup(-1323940314);
                    int compoundKeyHash = impl.compoundKeyHash;
                    PersistentCompositionLocalMap localMap = impl.currentCompositionLocalScope();
                    ComposeUiNode.Companion.getClass();
                    LayoutNode$Companion$Constructor$1 constructor = ComposeUiNode$Companion.Constructor;
                    ComposableLambdaImpl materializer = LayoutKt.modifierMaterializerOf(modifier);
                    // invalidApplier does not return, so nothing after it runs on a wrong applier.
                    if (!(impl.applier instanceof Applier)) {
                        Actual_jvmKt.invalidApplier();
                        throw null;
                    }
                    impl.startReusableNode();
                    // A node is created only on first insertion; on recomposition the existing
                    // node is reused.
                    if (impl.inserting) {
                        impl.createNode(constructor);
                    } else {
                        impl.useNode();
                    }
                    Updater.set_impl(impl, policy, ComposeUiNode$Companion.SetMeasurePolicy);
                    Updater.set_impl(impl, localMap, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    ComposeUiNode$Companion$SetDensity$1 setCompositeKeyHash = ComposeUiNode$Companion.SetCompositeKeyHash;
                    // The key hash is written only when inserting or when it differs from the
                    // remembered value.
                    if (impl.inserting || !ResultKt.areEqual(impl.rememberedValue(), compoundKeyHash)) {
                        _BOUNDARY$$ExternalSyntheticOutline0.m(compoundKeyHash, impl, compoundKeyHash, setCompositeKeyHash);
                    }
                    // The modifier is materialized onto the node before the children are composed.
                    materializer.invoke(new SkippableUpdater(impl), impl, zero);
                    impl.startReplaceableGroup(2058660585);
                    content.invoke(ColumnScopeInstance.INSTANCE, impl, 6);
                    // Closes, in order: the content group, the node, the layout group and the
                    // column group.
                    impl.end(false);
                    impl.end(true);
                    impl.end(false);
                    impl.end(false);
                    return;
                }
            case 2:
                {
                    if ((changed & 3) == 2) {
                        ComposerImpl impl = (ComposerImpl) composer;
                        if (impl.getSkipping()) {
                            impl.skipToGroupEnd();
                            return;
                        }
                    }
                    // Outlined container box with the label cutout drawn over it
                    Modifier modifier = LayoutKt.layoutId(Modifier$Companion.$$INSTANCE, "Container");
                    // Reading the state during composition makes this lambda recompose when the
                    // size changes; the packed long is copied into the draw modifier.
                    long packedValue = ((Size) ((MutableState) capturedScheme).getValue()).packedValue;
                    // Here $scheme is a MutableState of Size, $vm the PaddingValues and
                    // $state$delegate the box content.
                    PaddingValues values = (PaddingValues) capturedVm;
                    float innerPadding = OutlinedTextFieldKt.OutlinedTextFieldInnerPadding;
                    Modifier cutoutModifier = ClipKt.drawWithContent(modifier,
                            new OutlinedTextFieldKt$outlineCutout$1(packedValue, values));
                    Function2 content = (Function2) capturedState;
                    ComposerImpl impl = (ComposerImpl) composer;
                    impl.startReplaceableGroup(733328855);
                    // Minimum constraints are propagated, so children are at least as large as the
                    // box's minimum.
                    MeasurePolicy policy = BoxKt.rememberBoxMeasurePolicy(Alignment$Companion.TopStart, true, impl);
                    impl.startReplaceableGroup(-1323940314);
                    int compoundKeyHash = impl.compoundKeyHash;
                    PersistentCompositionLocalMap localMap = impl.currentCompositionLocalScope();
                    ComposeUiNode.Companion.getClass();
                    LayoutNode$Companion$Constructor$1 constructor = ComposeUiNode$Companion.Constructor;
                    ComposableLambdaImpl materializer = LayoutKt.modifierMaterializerOf(cutoutModifier);
                    if (!(impl.applier instanceof Applier)) {
                        Actual_jvmKt.invalidApplier();
                        throw null;
                    }
                    impl.startReusableNode();
                    if (impl.inserting) {
                        impl.createNode(constructor);
                    } else {
                        impl.useNode();
                    }
                    Updater.set_impl(impl, policy, ComposeUiNode$Companion.SetMeasurePolicy);
                    Updater.set_impl(impl, localMap, ComposeUiNode$Companion.SetResolvedCompositionLocals);
                    ComposeUiNode$Companion$SetDensity$1 setCompositeKeyHash = ComposeUiNode$Companion.SetCompositeKeyHash;
                    if (impl.inserting || !ResultKt.areEqual(impl.rememberedValue(), compoundKeyHash)) {
                        _BOUNDARY$$ExternalSyntheticOutline0.m(compoundKeyHash, impl, compoundKeyHash, setCompositeKeyHash);
                    }
                    materializer.invoke(new SkippableUpdater(impl), impl, zero);
                    impl.startReplaceableGroup(2058660585);
                    content.invoke(impl, zero);
                    impl.end(false);
                    impl.end(true);
                    impl.end(false);
                    impl.end(false);
                    return;
                }
            default:
                // Here $scheme is the AndroidComposeView, $vm the AndroidUriHandler and
                // $state$delegate the content passed through.
                if ((changed & 0xb) == 2) {
                    ComposerImpl impl = (ComposerImpl) composer;
                    if (impl.getSkipping()) {
                        impl.skipToGroupEnd();
                        return;
                    }
                }
                CompositionLocalsKt.ProvideCommonCompositionLocals((AndroidComposeView) capturedScheme, (AndroidUriHandler) capturedVm,
                        (Function2) capturedState, composer, 72);
                return;
        }
    }
}
