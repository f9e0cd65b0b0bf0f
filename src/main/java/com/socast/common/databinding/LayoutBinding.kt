package com.socast.common.databinding

import android.view.View
import androidx.core.view.ViewCompat
import androidx.databinding.ViewDataBinding

/** Base of the hand-written bindings: their layouts hold no binding expressions to rebind. */
abstract class LayoutBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * Throws IllegalArgumentException when id isn't under root, so a wrong layout fails at binding
     * time.
     */
    protected fun <T : View> view(id: Int): T = ViewCompat.requireViewById(root, id)

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false
}
