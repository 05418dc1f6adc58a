/*
 * Each top-level function forwards one call to an Android view method on a Material Snackbar
 * layout or TextInputLayout and returns its result unchanged, keeping no state.
 */
@file:JvmName("StreamsKt\$\$ExternalSyntheticApiModelOutline0")

package kotlin.streams.jdk8

import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

/**
 * Null when the view has no attached window.
 */
public fun m(snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
    return snackbarBaseLayout.rootWindowInsets
}

public fun m(textInputLayout: TextInputLayout): AutofillId? {
    return textInputLayout.autofillId
}

public fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
    textInputLayout.onProvideAutofillStructure(viewStructure, i)
}

/**
 * Its parameter types match the previous function, hence the distinct name.
 */
public fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
    textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i)
}
