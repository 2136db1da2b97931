/*
 * Runs one of four composable bodies chosen by classId, using three loosely typed captured values
 * whose meaning depends on the case. Case 0 wraps a CyroNorAppThemeContent in MaterialTheme with
 * the captured colour scheme. Case 1 lays out a padded, scrollable column, case 2 lays out a box
 * whose modifier draws an outline cutout, and any other classId provides the common composition
 * locals around passed-through content. The untyped invoke unboxes the flags and delegates to the
 * typed one, and every case first checks whether the composer may skip the whole group.
 */
package it.cyronor.ui;

import androidx.compose.foundation.ScrollKt;
import androidx.compose.foundation.ScrollState;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.IntrinsicKt;
import androidx.compose.foundation.layout.IntrinsicSize;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.material3.MenuKt;
import androidx.compose.material3.OutlinedTextFieldKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.geometry.Size;
import androidx.compose.ui.layout.LayoutIdKt;
import androidx.compose.ui.layout.LayoutKt;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.node.Owner;
import androidx.compose.ui.platform.AndroidUriHandler;
import androidx.compose.ui.platform.CompositionLocalsKt;

import it.cyronor.viewmodel.TreniViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * One Function2 body shared by four composable lambdas; classId picks the case, and the three
 * captured fields change type per case.
 */
public final class CyroNorAppTheme extends Lambda implements Function2 {
    /**
     * Selects the branch in both invoke methods: 0, 1 and 2 have their own case and any other
     * value takes the default branch. It is final, so one instance always runs the same body.
     */
    public final int classId;
    /**
     * Holds the ColorScheme in case 0 and the Modifier that the column decorates in case 1.
     */
    public final Object scheme;
    /**
     * Holds the TreniViewModel in case 0 and the ScrollState driving the column in case 1.
     */
    public final Object vm;
    /**
     * Holds the State handed to the theme content in case 0 and, in case 1, the column content
     * that takes a ColumnScope.
     */
    public final Object state;

    /**
     * super(2) declares two parameters, matching the Composer and flags that Function2.invoke
     * receives. The caller must pass values of the types that its classId case casts to, or invoke
     * fails with ClassCastException.
     */
    public CyroNorAppTheme(Object scheme, Object vm, Object state, int classId) {
        super(2);
        this.classId = classId;
        this.scheme = scheme;
        this.vm = vm;
        this.state = state;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Unit unit = Unit.INSTANCE;
        switch (classId) {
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
        switch (classId) {
            case 0:
                // The group is skipped, keeping the earlier output, only when the masked flag bits
                // equal 2 and the composer reports it may skip. For example, changed = 2 gives 2 &
                // 0xb = 2, while changed = 3 gives 3 and composes.
                if ((changed & 0xb) == 2) {
                    ComposerImpl impl = (ComposerImpl) composer;
                    if (impl.getSkipping()) {
                        impl.skipToGroupEnd();
                        return;
                    }
                }
                // composableLambda keeps the content lambda in the composition, so the
                // CyroNorAppThemeContent for case 0 is the body that MaterialTheme composes under
                // the captured colour scheme.
                MaterialThemeKt.MaterialTheme((ColorScheme) scheme, null, null,
                        (Function2) ComposableLambdaKt.composableLambda(composer, 822678467, true,
                        new CyroNorAppThemeContent((TreniViewModel) vm, (State) state, 0)), composer, 3072, 6);
                return;
            case 1:
                {
                    // Cases 1 and 2 mask only the two low bits: changed = 6 gives 6 & 3 = 2 and
                    // may skip, while changed = 7 gives 3 and composes.
                    if ((changed & 3) == 2) {
                        ComposerImpl impl = (ComposerImpl) composer;
                        if (impl.getSkipping()) {
                            impl.skipToGroupEnd();
                            return;
                        }
                    }
                    // Scrollable column holding the given content
                    Modifier modifier = ScrollKt.verticalScroll(IntrinsicKt.width(ComposeJavaNames.paddingVertical((Modifier) scheme,
                            MenuKt.getDropdownMenuVerticalPadding()), IntrinsicSize.Max), (ScrollState) vm, true, null, false);
                    // The width is taken at IntrinsicSize.Max, so the column is as wide as its
                    // widest child's maximum intrinsic width. Scrolling is enabled and not
                    // reversed, and the null fling argument selects the default fling.
                    Function3 content = (Function3) state;
                    ComposerImpl impl = (ComposerImpl) composer;
                    // The groups opened here, below and around the content must close in reverse
                    // order before returning; otherwise the composer's group stack stays
                    // unbalanced.
                    impl.startReplaceableGroup(-483455358);
                    // Children are stacked from the top and aligned to the start edge.
                    MeasurePolicy policy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(), Alignment.Companion.getStart(),
                            impl, 0);
                    impl.startReplaceableGroup(-1323940314);
                    // The key hash and the current locals are read before the node exists, so that
                    // they can be written into it below.
                    int compoundKeyHash = impl.getCompoundKeyHash();
                    CompositionLocalMap localMap = impl.getCurrentCompositionLocalMap();
                    ComposeUiNode.Companion.getClass();
                    Function0 constructor = ComposeUiNode.Companion.getConstructor();
                    Function3 materializer = LayoutKt.modifierMaterializerOf(modifier);
                    // invalidApplier reports the error by throwing when the composer does not
                    // drive a UI node tree.
                    if (!(impl.getApplier() instanceof Applier)) {
                        ComposablesKt.invalidApplier();
                        throw null;
                    }
                    impl.startReusableNode();
                    // On first composition a node is built from the constructor; on later passes
                    // the node already at this position is reused.
                    if (impl.getInserting()) {
                        impl.createNode(constructor);
                    } else {
                        impl.useNode();
                    }
                    ComposeJavaNames.set(impl, policy, ComposeUiNode.Companion.getSetMeasurePolicy());
                    ComposeJavaNames.set(impl, localMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals());
                    Function2 setCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
                    // The hash is written only on insertion or when it differs from the remembered
                    // one. On a recomposition with the same hash, areEqual is true and the node is
                    // left alone.
                    if (impl.getInserting() || !Intrinsics.areEqual(impl.rememberedValue(), compoundKeyHash)) {
                        impl.updateRememberedValue(compoundKeyHash);
                        impl.apply(compoundKeyHash, setCompositeKeyHash);
                    }
                    // The modifier chain is applied to the node before any children are composed
                    // into it.
                    materializer.invoke(ComposeJavaNames.skippableUpdater(impl), impl, 0);
                    impl.startReplaceableGroup(2058660585);
                    // ColumnScopeInstance gives the content access to column-scoped modifiers.
                    content.invoke(ColumnScopeInstance.INSTANCE, impl, 6);
                    impl.endReplaceableGroup();
                    // The node closes before its two outer groups, mirroring the order in which
                    // they were opened.
                    impl.endNode();
                    impl.endReplaceableGroup();
                    impl.endReplaceableGroup();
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
                    Modifier modifier = LayoutIdKt.layoutId(Modifier.Companion, "Container");
                    // Reading the state during composition makes this lambda recompose when the
                    // size changes; the size read here is the one the draw modifier uses.
                    Size size = (Size) ((MutableState) scheme).getValue();
                    // Here scheme is a MutableState of Size, vm the PaddingValues and
                    // state the box content.
                    PaddingValues values = (PaddingValues) vm;
                    // The lambda returns the size captured above, so the cutout drawn matches the
                    // size read in the latest composition. The padding values are passed to
                    // outlineCutout with it.
                    Modifier cutoutModifier = OutlinedTextFieldKt.outlineCutout(modifier,
                            () -> size, values);
                    // The box holds the content and carries the cutout modifier, following the
                    // same group and node sequence as the column in case 1.
                    Function2 content = (Function2) state;
                    ComposerImpl impl = (ComposerImpl) composer;
                    impl.startReplaceableGroup(733328855);
                    // Children are placed at the top start, and propagateMinConstraints set to
                    // true passes the box's minimum constraints down to them.
                    MeasurePolicy policy = BoxKt.rememberBoxMeasurePolicy(Alignment.Companion.getTopStart(), true, impl, 0);
                    impl.startReplaceableGroup(-1323940314);
                    int compoundKeyHash = impl.getCompoundKeyHash();
                    CompositionLocalMap localMap = impl.getCurrentCompositionLocalMap();
                    ComposeUiNode.Companion.getClass();
                    Function0 constructor = ComposeUiNode.Companion.getConstructor();
                    Function3 materializer = LayoutKt.modifierMaterializerOf(cutoutModifier);
                    if (!(impl.getApplier() instanceof Applier)) {
                        ComposablesKt.invalidApplier();
                        throw null;
                    }
                    impl.startReusableNode();
                    if (impl.getInserting()) {
                        impl.createNode(constructor);
                    } else {
                        impl.useNode();
                    }
                    ComposeJavaNames.set(impl, policy, ComposeUiNode.Companion.getSetMeasurePolicy());
                    ComposeJavaNames.set(impl, localMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals());
                    Function2 setCompositeKeyHash = ComposeUiNode.Companion.getSetCompositeKeyHash();
                    if (impl.getInserting() || !Intrinsics.areEqual(impl.rememberedValue(), compoundKeyHash)) {
                        impl.updateRememberedValue(compoundKeyHash);
                        impl.apply(compoundKeyHash, setCompositeKeyHash);
                    }
                    materializer.invoke(ComposeJavaNames.skippableUpdater(impl), impl, 0);
                    impl.startReplaceableGroup(2058660585);
                    // The content is invoked with no changed flags, so it cannot skip on the
                    // strength of flags from this call.
                    content.invoke(impl, 0);
                    impl.endReplaceableGroup();
                    impl.endNode();
                    impl.endReplaceableGroup();
                    impl.endReplaceableGroup();
                    return;
                }
            default:
                // Here scheme is the AndroidComposeView, vm the AndroidUriHandler and
                // state the content passed through.
                if ((changed & 0xb) == 2) {
                    ComposerImpl impl = (ComposerImpl) composer;
                    if (impl.getSkipping()) {
                        impl.skipToGroupEnd();
                        return;
                    }
                }
                // Provides the owner-backed composition locals, with the given handler as the URI
                // handler, around the passed-through content.
                CompositionLocalsKt.ProvideCommonCompositionLocals((Owner) scheme, (AndroidUriHandler) vm,
                        (Function2) state, composer, 72);
                return;
        }
    }
}
