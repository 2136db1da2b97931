/*
 * Holds the arguments of one CyroNorApp call so that Compose can run that call again when its
 * scope is invalidated. invoke casts the first argument to the Composer and passes the stored view
 * model, flags and defaults back into CyroNorApp.
 */
package it.cyronor.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import it.cyronor.viewmodel.TreniViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Restart lambda: runs CyroNorApp again with the view model and defaults of the first call.
 */
public final class CyroNorAppLambda extends Lambda implements Function2 {
    public final TreniViewModel vm;
    public final int changed;
    public final int defaults;

    public CyroNorAppLambda(TreniViewModel treniViewModel, int changed, int defaults) {
        super(2);
        this.vm = treniViewModel;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The lowest bit is set on the stored flags before updateChangedFlags rewrites them for
        // the rerun.
        AppKt.CyroNorApp(this.vm, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1),
                this.defaults);
        return Unit.INSTANCE;
    }
}
