/*
 * Holds analytics logging and the preroll launch. The shared companion instance and
 * PREROLL_REQUEST tie the launch to TabBarActivity.onActivityResult, which checks that request
 * code.
 */
package com.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.socast.common.models.Players
import com.welnonex.GoogleIMAAdsActivity
import com.welnonex.ui.tabbar.TabBarActivity

class Util {
    fun logFirebaseEvent(name: String, context: Context, bundle: Bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
    }

    /** Opens the preroll screen; on its RESULT_OK the activity plays the station that it returns. */
    fun showPrerollGoogleAdd(activity: TabBarActivity, adUrl: String?, station: Players) {
        // The station goes in the players extra, the same key that onActivityResult reads back.
        activity.startActivityForResult(
            Intent(activity, GoogleIMAAdsActivity::class.java).putExtra("players", station),
            PREROLL_REQUEST
        )
    }

    companion object {
        const val PREROLL_REQUEST = 46
        val svgUtil = Util()
    }
}
