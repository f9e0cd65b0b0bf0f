/*
 * Lets DataBindingUtil build the hand-written bindings: getDataBinder matches the layout id
 * against three layouts and wraps the inflated view in its binding class, and returns null for any
 * other layout. Multi-root layouts, tag lookups and BR-id names are not supported, so those
 * methods return null or 0.
 */
package androidx.databinding

import android.view.View
import com.leighton.KZLT.R
import com.socast.common.databinding.FragmentStationInformationBinding
import com.socast.common.databinding.FragmentStationsBinding
import com.socast.common.databinding.GoogleImaAdsBinding

/** Normally generated: maps each data binding layout to its binding class for DataBindingUtil. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.fragment_stations -> FragmentStationsBinding(view)
            R.layout.fragment_station_information -> FragmentStationInformationBinding(view)
            R.layout.google_ima_ads -> GoogleImaAdsBinding(view)
            else -> null
        }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
