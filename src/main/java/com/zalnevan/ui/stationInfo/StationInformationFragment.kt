/*
 * Shows the station held by PlayerService (its name, logo and a notice) and drives one start
 * button that starts or pauses that station. Appearance settings come from a data store flow that
 * is collected for the view's lifetime. The button icon follows the host activity's playback
 * state. Starting a station goes through the host TabBarActivity and runs an app-wide preroll
 * check the first time. It also writes the station as JSON under "saved_stream", and the playback
 * observer compares against that entry to decide whether state changes belong to this station.
 */
package com.zalnevan.ui.stationInfo

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.PlayerApp
import com.welnonex.ui.tabbar.TabBarActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.leighton.KZLT.R
import com.prefsstore.AppSettingsDataStoreManager
import com.services.PlayerService
import com.socast.common.currentItem
import com.socast.common.currentPlayerId
import com.socast.common.databinding.FragmentStationInformationBinding
import com.socast.common.enums.TextFontEnum
import com.socast.common.mediaService
import com.socast.common.models.Players
import com.socast.common.objects.SettingsDataManager
import com.socast.common.streamCustomization.PrefsHelper
import com.utils.Util
import com.utils.isValidVastFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StationInformationFragment : Fragment() {

    private lateinit var fragmentStationInformationBinding: FragmentStationInformationBinding
    @JvmField
    var activity: TabBarActivity? = null
    /**
     * Accent color string later passed to Color.parseColor; it is lateinit, so it must be assigned
     * by the settings collector in onCreateView before any read.
     */
    lateinit var mainAccentColorString: String
    /**
     * Font key passed to TextFontEnum.create; it is assigned together with the accent color.
     */
    lateinit var mainHeadingFont: String
    /**
     * Created anew in each onCreateView from the current context.
     */
    private var appSettingsDataStoreManager: AppSettingsDataStoreManager? = null

    override fun onAttach(context: Context) {
        // The cast keeps null as null but throws ClassCastException if the host is an activity of
        // another type.
        activity = getActivity() as TabBarActivity?
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        appSettingsDataStoreManager = AppSettingsDataStoreManager(requireContext())

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        fragmentStationInformationBinding = FragmentStationInformationBinding.inflate(inflater, container, false)
        // The name goes into the layout's data-binding variable; when stationInfo is null the
        // variable keeps its default.
        PlayerService.playerServiceInstance.stationInfo?.let {
            fragmentStationInformationBinding.stationName = it.name
        }

        // The collector stays active for as long as the view, so each new settings emission
        // updates the fields again.
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels the previous block when a newer value arrives, and
            // executePendingBindings then flushes binding expressions at once. The button color
            // and font set below are not reapplied by this loop.
            appSettingsDataStoreManager?.getAppSettingsFromDataStore()?.collectLatest { appSettings ->
                mainAccentColorString = appSettings.mainAccentColor
                mainHeadingFont = appSettings.mainHeadingFont
                fragmentStationInformationBinding.executePendingBindings()
            }
        }

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse.
        fragmentStationInformationBinding.btStart.setBackgroundColor(Color.parseColor(mainAccentColorString))
        fragmentStationInformationBinding.tvTitle1.setTypeface(
            TextFontEnum.create(mainHeadingFont, requireContext()),
            Typeface.BOLD
        )
        // Uses the station logo when non-blank, otherwise the app-wide logo from
        // SettingsDataManager; both requests are sized to 150x150 pixels.
        if (!PlayerService.playerServiceInstance.stationInfo?.logo.isNullOrBlank()) {
            Glide.with(requireContext())
                .load(PlayerService.playerServiceInstance.stationInfo?.logo)
                .override(150, 150)
                .into(fragmentStationInformationBinding.imgStation)
        } else {
            Glide.with(requireContext())
                .load(SettingsDataManager.mainData?.logo)
                .override(150, 150)
                .into(fragmentStationInformationBinding.imgStation)
        }
        // The notice is set only for a station with a non-blank name, which is formatted into the
        // first string resource.
        if (!PlayerService.playerServiceInstance.stationInfo?.name.isNullOrBlank()) {
            setTextWithSpan(
                fragmentStationInformationBinding.textAlert,
                getString(R.string.no_playlist_available,PlayerService.playerServiceInstance.stationInfo?.name),
                getString(R.string.no_playlist_available_sec)
            )
        }
        // The play/pause icon only follows the player when the saved stream is this station
        activity?.mediaServiceConnection?.playbackState?.observe(viewLifecycleOwner) {
            when (it.state) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    val saveStream = PrefsHelper.readString("saved_stream")
                    if (saveStream != null) {
                        // Decodes the JSON that the click listener writes under the same key, then
                        // matches it to the shown station by name.
                        val savedStationInfo = Gson().fromJson(
                            saveStream,
                            Players::class.java
                        )

                        if (savedStationInfo.name.equals(PlayerService.playerServiceInstance.stationInfo?.name)) {
                            fragmentStationInformationBinding.btStart.setIconResource(R.drawable.exo_icon_pause)
                        }
                    }
                }
                PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                    val saveStream = PrefsHelper.readString("saved_stream")
                    if (saveStream != null) {
                        val savedStationInfo = Gson().fromJson(
                            saveStream,
                            Players::class.java
                        )

                        if (savedStationInfo.name.equals(PlayerService.playerServiceInstance.stationInfo?.name)) {
                            fragmentStationInformationBinding.btStart.setIconResource(R.drawable.exo_icon_play)
                        }
                    }
                }
                else -> {
                    // Any other state, such as buffering or none, resets to the play icon whatever
                    // station is saved.
                    fragmentStationInformationBinding.btStart.setIconResource(R.drawable.exo_icon_play)
                }
            }
        }

        // Pauses this station if it is already playing; otherwise starts it, showing the preroll ad once
        fragmentStationInformationBinding.btStart.setOnClickListener {
            // Comparing with true turns a missing service, holder or player into false, so the tap
            // falls through to the start branch.
            val isPlaying = mediaService?.playerHolder?.player?.isPlaying == true
            // While the current item is "Episode Details", the tap starts this station instead of
            // pausing.
            if (isPlaying && currentItem.description.mediaId != "Episode Details") {
                // The station id is turned into a string, so id 42 matches a current player id of
                // "42"; a null stationInfo gives the string "null".
                if (currentPlayerId.value == "${PlayerService.playerServiceInstance.stationInfo?.id}") {
                    mediaService?.playerHolder?.pausePlaying()
                } else {
                    PlayerService.playerServiceInstance.stationInfo?.apply {
                        logo?.let {
                            // The logo save runs in a new IO scope that is not tied to the view
                            // lifecycle, so it can finish after the fragment is gone.
                            CoroutineScope(Dispatchers.IO).launch {
                                activity?.dataStoreManager?.saveLogoToDataStore(it)
                            }
                        }
                    }
                    if (PlayerApp.appInstance.isPrerollDone) {
                        PlayerService.playerServiceInstance.stationInfo?.let { it1 ->
                            activity?.playByMediaId("Radio Details",
                                it1
                            )
                        }
                    } else {
                        // The flag is set before the ad check, so the check runs once per app
                        // instance, even when the VAST file is invalid and playback starts
                        // directly.
                        PlayerApp.appInstance.isPrerollDone = true
                        PlayerService.playerServiceInstance.stationInfo?.let { stationInfo ->
                            CoroutineScope(Dispatchers.IO).launch {
                                // The VAST validity check runs on the IO dispatcher; only the ad
                                // display or the play call is switched back to the main thread.
                                val shouldSetAds = SettingsDataManager.appData?.adSettingsAdUnits?.radioPreroll?.isValidVastFile() == true

                                if (shouldSetAds) {
                                    // On the ad path this listener does not call playByMediaId
                                    // itself; the station is handed to showPrerollGoogleAdd
                                    // instead.
                                    withContext(Dispatchers.Main) {
                                        activity?.let { tabBarActivity ->
                                            Util.svgUtil.showPrerollGoogleAdd(
                                                tabBarActivity,
                                                SettingsDataManager.appData?.adSettingsAdUnits?.radioPreroll,
                                                stationInfo
                                            )
                                        }
                                    }
                                }
                                else {
                                    withContext(Dispatchers.Main) {
                                        PlayerService.playerServiceInstance.stationInfo
                                            ?.let { it1 ->
                                                activity?.playByMediaId(
                                                    "Radio Details",
                                                    it1
                                                )
                                            }
                                    }
                                }
                            }
                        }
                    }
                    // Written right after playback or the ad is launched, before either has
                    // started; the playback observer reads this key to tell whether later state
                    // changes belong to this station.
                    if (PlayerService.playerServiceInstance.stationInfo != null) {
                        val data = Gson().toJson(
                            PlayerService.playerServiceInstance.stationInfo
                        )
                        PrefsHelper.write("saved_stream", data)
                    }
                }
            } else {
                // Start branch, reached when nothing is playing or an episode is current; it
                // repeats the same sequence as starting another station above.
                PlayerService.playerServiceInstance.stationInfo?.apply {
                    logo?.let {
                        CoroutineScope(Dispatchers.IO).launch {
                            activity?.dataStoreManager?.saveLogoToDataStore(it)
                        }
                    }
                }
                if (PlayerApp.appInstance.isPrerollDone) {
                    PlayerService.playerServiceInstance.stationInfo?.let { it1 ->
                            activity?.playByMediaId(
                                "Radio Details",
                                it1
                            )
                    }
                } else {
                    // Same one-time preroll gate as above; later taps in this app instance go
                    // straight to playByMediaId.
                    PlayerApp.appInstance.isPrerollDone = true
                    PlayerService.playerServiceInstance.stationInfo?.let { stationInfo ->
                        CoroutineScope(Dispatchers.IO).launch {
                            val shouldSetAds = SettingsDataManager.appData?.adSettingsAdUnits?.radioPreroll?.isValidVastFile() == true

                            if (shouldSetAds) {
                                withContext(Dispatchers.Main) {
                                    activity?.let { tabBarActivity ->
                                        Util.svgUtil.showPrerollGoogleAdd(
                                            tabBarActivity,
                                            SettingsDataManager.appData?.adSettingsAdUnits?.radioPreroll,
                                            stationInfo
                                        )
                                    }
                                }
                            }
                            else {
                                withContext(Dispatchers.Main) {
                                    PlayerService.playerServiceInstance.stationInfo
                                        ?.let { it1 ->
                                            activity?.playByMediaId(
                                                "Radio Details",
                                                it1
                                            )
                                        }
                                }
                            }
                        }
                    }
                }
                // Saves this station as the current stream so the icon observer can match it.
                if (PlayerService.playerServiceInstance.stationInfo != null) {
                    val data = Gson().toJson(
                        PlayerService.playerServiceInstance.stationInfo
                    )
                    PrefsHelper.write("saved_stream", data)
                }
            }
        }
        // postValue sets the value on the main thread asynchronously, so the search bar hides
        // shortly after this view is returned.
        activity?.tabBarViewModel?.showSearchBar?.postValue(false)
        return fragmentStationInformationBinding.root
    }

    /**
     * Bolds from index subTextOne.length to the end of fullText, not the characters of subTextOne
     * itself. With a 40-character fullText and a 12-character subTextOne, characters 12 to 39
     * become bold. subTextOne must not be longer than fullText, or setSpan throws
     * IndexOutOfBoundsException. INCLUSIVE_INCLUSIVE also bolds text later inserted at either edge
     * of the span.
     */
    private fun setTextWithSpan(textView: TextView, fullText: String, subTextOne: String) {
        // Create a SpannableString with the full custom text
        val spannableString = SpannableStringBuilder(fullText)
        // Make the sub-text bold
        val boldSpan = StyleSpan(Typeface.BOLD)
        spannableString.setSpan(
            boldSpan,
            subTextOne.length,
            fullText.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        textView.text = spannableString
    }

    override fun onDestroyView() {
        // unbind drops the binding's listeners before the view goes away; the lateinit field still
        // refers to the old binding until the next onCreateView.
        fragmentStationInformationBinding.unbind()
        super.onDestroyView()
    }
}
