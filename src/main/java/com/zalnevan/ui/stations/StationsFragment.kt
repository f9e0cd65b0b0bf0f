/*
 * Shows a list of stations taken from the app's main settings data, grouped into sections. Above
 * the list is a header with a play/pause button for the current station. Players from
 * SettingsDataManager are sorted by id, split into sections by divideItemsWithSections and passed
 * to StationsAdapter. The shared search query filters the same players. When a row is tapped, the
 * adapter calls selected(), which updates the header, saves the station under saved_stream and
 * posts its id. Playback changes arrive in two ways: property callbacks that reinstall the button
 * listener, and a playback-state observer added in onResume that updates the icon and the
 * highlighted row. Both use the stationSelected index.
 */
package com.zalnevan.ui.stations

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.PlayerApp
import com.welnonex.ui.tabbar.TabBarActivity
import com.adapters.StationsAdapter
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.leighton.KZLT.R
import com.objects.ServiceBuilder
import com.prefsstore.AppSettingsDataStoreManager
import com.services.PlayerService
import com.socast.common.currentItem
import com.socast.common.currentPlayerId
import com.socast.common.mediaService
import com.socast.common.databinding.FragmentStationsBinding
import com.socast.common.enums.TextFontEnum
import com.socast.common.interfaces.APIInterface
import com.socast.common.models.Players
import com.socast.common.models.Podcast
import com.socast.common.models.SectionedModel
import com.socast.common.objects.SettingsDataManager
import com.socast.common.prefsstore.UserPreferencesDataStoreManager
import com.socast.common.streamCustomization.PrefsHelper
import com.socast.socastappv2.SearchViewModel
import com.squareup.picasso.Picasso
import com.utils.Util

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements StationsAdapter.SelectedStation, so the adapters built here report row taps back
 * through selected().
 */
class StationsFragment : Fragment(), StationsAdapter.SelectedStation {
    var showHideOption: String? = null

    init {
        showHideOption = context?.resources?.getString(R.string.showStationHeader)
    }

    /**
     * Assigned in onAttach with a nullable cast. A null host gives null, but a host of any other
     * type makes the cast throw.
     */
    var activity: TabBarActivity? = null

    private var preferences: SharedPreferences? = null
    /**
     * divideItemsWithSections clears, refills and returns this one list on every call. So
     * filteredSectionModels and each list handed to the adapter are this same object, and they
     * change on the next call.
     */
    private var sectionedPlayListModel: MutableList<SectionedModel> = ArrayList()
    /**
     * The station that the play button starts when no preroll has run. It is filled from the saved
     * stream in onViewCreated and replaced by selected().
     */
    var players: Players? = null
    lateinit var binding: FragmentStationsBinding
    private lateinit var searchViewModel: SearchViewModel
    /**
     * The sectioned form of the full player list, rebuilt in stationSelected().
     */
    private var filteredSectionModels: List<SectionedModel> =
        ArrayList()
    /**
     * Holds the full, unfiltered player list from the main data. filterSectionModelData searches
     * it and falls back to it.
     */
    private var filteredPlayLists: MutableList<Players> = ArrayList()
    /**
     * Holds analytics parameters for the play/pause events. It is created in onViewCreated before
     * togglePlayer() installs the listener that uses it.
     */
    private lateinit var bundle: Bundle
    private var adapterFeeds: StationsAdapter? = null
    lateinit var mainAccentColor: String
    lateinit var mainHeadingFont: String
    private val TAG = "FGMTStations"
    private var appSettingsDataStoreManager: AppSettingsDataStoreManager? = null

    /**
     * Index into the id-sorted player list, or -1 for none. It is passed to the adapter as the
     * highlighted row and to playByMediaId.
     */
    var stationSelected = -1
    /**
     * The same callback is added to two observables in onViewCreated, and both are removed in
     * onDestroyView. It only reinstalls the click listener, which reads the player state when
     * clicked.
     */
    private val playerCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            togglePlayer()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = getActivity() as TabBarActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A new manager is created for each view, and the settings flow below is collected from
        // it.
        appSettingsDataStoreManager = AppSettingsDataStoreManager(requireContext())
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_stations,
            container,
            false
        )
        // The button colour is reapplied each time the app settings flow emits while this view
        // lives, and collectLatest drops a pending apply when a newer value arrives.
        viewLifecycleOwner.lifecycleScope.launch{
            val appSettingsSharedPref = appSettingsDataStoreManager?.getAppSettingsFromDataStore()
            appSettingsSharedPref?.collectLatest {
                binding.btStart.setBackgroundColor(Color.parseColor(mainAccentColor))
            }
        }
        // Applied once right away so the colour is set before the flow's first emission.
        // Color.parseColor throws on a string it cannot parse.
        binding.btStart.setBackgroundColor(Color.parseColor(mainAccentColor))
        binding.tvTitle1.setTypeface(TextFontEnum.create(mainHeadingFont, requireContext()), Typeface.BOLD)
        // This adapter is replaced by a fresh one whenever stationSelected() finds a non-empty
        // player list.
        adapterFeeds = activity?.let { StationsAdapter(it, this) }
        return binding.root
    }


    /**
     * The header is restored from the saved stream first, then the button listener is installed,
     * then the list is built. After that, the search is reset and the query observer is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bundle = Bundle()
        val savedStream: String? = PrefsHelper.readString("saved_stream")
        // If the JSON parses to null, neither branch changes visibility, so the layout's default
        // visibility stays.
        if (savedStream?.isNotEmpty() == true) {
            val savedStation = Gson().fromJson(savedStream, Players::class.java)
            if (savedStation != null) {
                showStationHeader(savedStation)
                players = savedStation
            }
        } else {
            hideStationHeader()
        }
        // The button listener is installed now and again whenever play status or the player state
        // changes, until the view is destroyed.
        togglePlayer()
        activity?.playStatus?.addOnPropertyChangedCallback(playerCallback)
        binding.tvStationTitle.setOnClickListener {
        }
        if (activity != null) {
            // A position that cannot be parsed as an integer becomes -1. Either way,
            // stationSelected() may then replace the index with the playing station's index.
            val position = currentItem.getString("position")
            if (position != null) {
                stationSelected = position.toIntOrNull() ?: -1
                stationSelected()
            } else {
                stationSelected = -1
                stationSelected()
            }
        }

        searchViewModel = ViewModelProvider(requireActivity())[SearchViewModel::class.java]
        // Clears the shared query and the host's search view so the list opens unfiltered.
        searchViewModel.setQuery("")
        activity?.searchView?.setQuery("", false);
        activity?.searchView?.clearFocus()
        activity?.searchView?.onActionViewCollapsed()

        // The !! makes a null query emission throw.
        searchViewModel.query.observe(viewLifecycleOwner) { query: String? ->
            filterSectionModelData(query!!)
        }
        PlayerService.playerServiceInstance.isExoplayerOn.addOnPropertyChangedCallback(playerCallback)
        // postValue delivers the change on the main thread later, not right away.
        activity?.tabBarViewModel?.showSearchBar?.postValue(true)

    }


    /**
     * Runs once for each fragment instance, before any view exists, so the request does not depend
     * on the binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callAPI()
    }

    /**
     * Matches station names case-insensitively as substrings, using Locale.ROOT. For example, the
     * query "fm" matches "Kfm Radio". Sections are recomputed from the matches only, so a group's
     * first flagged entry is its first matching station. The row index -1 means no row is
     * highlighted after filtering.
     */
    private fun filterSectionModelData(query: String) {
        if (!TextUtils.isEmpty(query)) {
            Log.e("Executed", "filtered ok")
            val filteredPlayList = filteredPlayLists.filter {
                it.name.lowercase(Locale.ROOT)
                    .contains(query.lowercase(Locale.ROOT))
            }
            if (filteredPlayList.isEmpty()) {
                // When nothing matches, a toast is shown and the full list is restored.
                Toast.makeText(requireContext(), "Not found", Toast.LENGTH_SHORT).show()
                adapterFeeds?.setPlaylistsAdapter(divideItemsWithSections(filteredPlayLists),-1)
                binding.listStations?.adapter = adapterFeeds
                return
            } else {
                val dividedItems = divideItemsWithSections(filteredPlayList)
                if (dividedItems.isNotEmpty()) {
                    adapterFeeds?.setPlaylistsAdapter(dividedItems,-1)
                    binding.listStations?.adapter = adapterFeeds
                }
            }
        } else {
            // An empty query restores the whole list without a highlighted row.
            adapterFeeds?.setPlaylistsAdapter(divideItemsWithSections(filteredPlayLists),-1)
        }
        binding.listStations?.adapter = adapterFeeds
    }

    /**
     * Fills the header from a podcast. The image is loaded only when a URL is present, and the
     * description becomes the duration followed by "ago". Errors are logged.
     */
    private fun setLatestStationData(nowPlaying: Podcast?) {
        if (nowPlaying != null) {
            try {
                if (!TextUtils.isEmpty(nowPlaying.mainImageUrl)) {
                    Picasso.get().load(nowPlaying.mainImageUrl).into(binding.imgStation)
                }
                binding.tvStationTitle.text = nowPlaying.title
                binding.tvDescription.text = "${nowPlaying.duration} ago"
            } catch (e: Exception) {
                Log.e("Crash======> ", e.toString())
            }
        }
    }

    private fun hideStationHeader() {
        binding.imgStation.visibility = View.GONE
        binding.btStart.visibility = View.GONE
        binding.loutNowPlaying.visibility = View.GONE
        binding.tvDescription.visibility = View.GONE
        binding.tvStationTitle.visibility = View.GONE
    }

    /**
     * When the station has no logo, the image is cleared and padded, then the main app logo is
     * loaded instead.
     */
    private fun showStationHeader(player: Players) {
        binding.imgStation.visibility = View.VISIBLE
        binding.btStart.visibility = View.VISIBLE
        binding.loutNowPlaying.visibility = View.VISIBLE
        binding.tvDescription.visibility = View.VISIBLE
        binding.tvStationTitle.visibility = View.VISIBLE
        binding.tvStationTitle.text = player.name
        if (!player.logo.isNullOrEmpty()) {
            Picasso.get().load(player.logo).into(binding.imgStation)
        } else {
            binding.imgStation.setImageResource(0)
            binding.imgStation.setPadding(ptToPx(12), 0, 0, 0)
            Picasso.get().load(SettingsDataManager.getMainData()?.logo).into(binding.imgStation)
        }
    }

    private fun ptToPx(dp: Int): Int {
        return dp * 1
    }

    /**
     * Looks for the service's current station in the id-sorted player list. The index changes only
     * while playback is buffering or playing a "Radio Details" item; otherwise the previous index
     * stays. Each player gives exactly one sectioned row, so the index also points at the adapter
     * row. For example, ids [3,1,2] with station 2 playing sort to [1,2,3] and give index 1. Any
     * exception is logged and the list is left as it was.
     */
    private fun stationSelected() {
        try {
            val mainPlayers = SettingsDataManager.getMainData()?.players
            val filterPlayList = mainPlayers?.toList()
                ?.sortedBy { it.id }

            filterPlayList?.let {
                it.forEachIndexed { index, playlist ->
                    if (playlist == PlayerService.playerServiceInstance.playStation) {
                        val isPlaying = activity?.mediaServiceConnection?.playbackState?.value
                            ?.let { state -> state.state == PlaybackStateCompat.STATE_BUFFERING || state.state == PlaybackStateCompat.STATE_PLAYING }
                            ?: false
                        if (isPlaying && currentItem.description.mediaId=="Radio Details") {
                            stationSelected = index
                            PlayerApp.appInstance.setStationSelected(index)
                            Log.e("Executed","stationSelected $index")
                        }
                    }

                }
            }


            // A null players list becomes an empty list, so search filtering still works.
            filteredPlayLists = if (mainPlayers!=null) mainPlayers else { mutableListOf() }
            filteredSectionModels = divideItemsWithSections(filteredPlayLists)
            // With no players, the layout manager and adapter are not set, and the RecyclerView
            // keeps its previous state.
            if (!filterPlayList.isNullOrEmpty()) {
                binding.listStations?.setHasFixedSize(true)
                val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity)
                binding.listStations?.layoutManager = layoutManager

                activity?.let {
                    Log.e("Executed","ok")
                    adapterFeeds = StationsAdapter(it, this)
                }
                adapterFeeds?.setPlaylistsAdapter(filteredSectionModels, stationSelected)
                binding.listStations.adapter = adapterFeeds
            }

        } catch (ex: Exception) {
            Log.d("CRASH", ex.toString())
        }
    }

    /**
     * true shows the pause icon and false shows the play icon. The listener is not touched.
     */
    private fun togglePlayerButtons(player: Boolean) {
        if (!player) {
            binding.btStart.icon = ContextCompat.getDrawable(requireContext(), R.drawable.exo_icon_play)
        } else {
            binding.btStart.icon =
                ContextCompat.getDrawable(requireContext(), R.drawable.exo_icon_pause)
        }
    }

    /**
     * Sorts by id and flags the first player of each group as true. Later players of a group that
     * was already seen are flagged false, even if they are not next to the others. A player with
     * an empty group is flagged true only when the previous player had a group. For example, ids
     * 1(A), 2(A), 3(""), 4(B), 5(A) give true, false, true, true, false.
     */
    private fun divideItemsWithSections(filterPlayList: List<Players>): List<SectionedModel> {
        val groupMap = HashMap<String, Boolean>()
        sectionedPlayListModel.clear()
        var previousPlayer: Players? = null
        filterPlayList.toList().sortedBy { it.id }.forEach {
            if (it.group.isEmpty() && previousPlayer?.group?.isNotEmpty() == true) {
                groupMap[it.group] = true
                sectionedPlayListModel.add(SectionedModel(it.group, true, it))
            } else if (it.group.isNotEmpty()) {
                if (groupMap.isNotEmpty() && groupMap.containsKey(it.group)) {
                    sectionedPlayListModel.add(SectionedModel(it.group, false, it))
                } else {
                    groupMap[it.group] = true
                    sectionedPlayListModel.add(SectionedModel(it.group, true, it))
                }
            } else {
                sectionedPlayListModel.add(SectionedModel("", false, it))
            }
            previousPlayer = it
        }
        return sectionedPlayListModel
    }

    /**
     * Asks the host to hide its back button when this fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.hideBackButton()
    }

    /**
     * Replaces the click listener. The play/pause choice is made at click time from the player's
     * state. If mediaService or its player is null, the isPlaying == false test fails, so a click
     * takes the pause branch, and pausePlaying is not called.
     */
    private fun togglePlayer() {
        binding.btStart.setOnClickListener {
            if (mediaService?.playerHolder?.player?.isPlaying == false && currentItem.description.mediaId != "Episode Details") {
                bundle.putString("item_id", "button")
                Util.svgUtil.logFirebaseEvent(
                    "stream_play",
                    requireContext(),
                    bundle
                )
                // A fresh bundle is used so the next event does not carry this event's parameters.
                bundle = Bundle()
                // Once a preroll has run, the saved stream's station is played. Otherwise, players
                // is played, and nothing happens while it is null.
                if (PlayerApp.appInstance.isPrerollDone) {
                    val savedStream: String? = PrefsHelper.readString("saved_stream")
                    bundle = Bundle()
                    if (savedStream?.isNotEmpty() == true) {
                        val savedStation = Gson().fromJson(savedStream, Players::class.java)
                        savedStation?.let { activity?.playByMediaId("Radio Details", it, stationSelected) }
                    }
                } else {
                    // True when no radio preroll ad unit is configured
                    val prerollRadio =
                        SettingsDataManager.getAppData()?.adSettingsAdUnits?.radioPreroll?.isBlank()
                            ?: false


                    if (prerollRadio && !PlayerApp.appInstance.isPrerollDone) {
                        players?.let {
                            activity?.playByMediaId(
                                "Radio Details",
                                it,
                                stationSelected
                            )
                        }
                    } else {
                        players?.let {
                            // The IO launch hands playByMediaId to the main thread. It runs after
                            // the click handler returns and is not tied to the fragment's
                            // lifecycle.
                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.Main) {
                                    activity?.playByMediaId("Radio Details", it, stationSelected)
                                }
                            }
                        }
                    }
                }
                // The pause icon is set as soon as play is requested. The playback-state observer
                // in onResume changes it back if playback ends up paused or stopped.
                binding.btStart.icon =
                    ContextCompat.getDrawable(requireContext(), R.drawable.exo_icon_pause)
            } else {
                bundle.putString("item_id", "button")
                Util.svgUtil.logFirebaseEvent(
                    "stream_pause",
                    requireContext(),
                    bundle
                )
                mediaService?.playerHolder?.pausePlaying()
                binding.btStart.icon = ContextCompat.getDrawable(requireContext(), R.drawable.exo_icon_play)
            }
        }
    }

    /**
     * The request uses the ActualID string resource and the id of the first configured player.
     */
    private fun callAPI() {
        val actualAPIID = getString(R.string.ActualID)
        val playerID = SettingsDataManager.getMainData()?.players?.firstOrNull()?.id
        val service = ServiceBuilder.buildService(APIInterface::class.java, 1)
        service.getSongs(
            actualAPIID, playerID.toString()
        )
            .enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    // If the body is not a List, this cast throws inside the callback.
                    val apiModelSongs = response.body() as List<*>?
                    if (apiModelSongs != null) {
                        if (!apiModelSongs.isEmpty()) {
                        }
                    }
                }

                override fun onFailure(call: Call<Any?>, t: Throwable) {
                    // Shows the failure message as a short toast.
                    Toast.makeText(activity, t.message.toString(), Toast.LENGTH_SHORT)
                        .show()
                }


            })
    }

    /**
     * Called by the adapter when a row is tapped. The header is shown with the station's genre as
     * the description and its logo resized to 150 by 150.
     */
    override fun selected(station: Players, position: Int) {
        showStationHeader(station)
        binding.tvStationTitle.text = station.name
        binding.tvDescription.text = station.genre
        Glide.with(requireContext()).load(station.logo)
            .override(150, 150)
            .into(binding.imgStation)
        // Saves the first logo found, in this order: branding-bar logo, station logo, app-bar
        // logo, then main logo. The coroutine is not cancelled with the fragment.
        CoroutineScope(Dispatchers.IO).launch {
            if (!station.logoAppBrandingBar.isNullOrEmpty()) {
                activity?.dataStoreManager?.saveLogoToDataStore(station.logoAppBrandingBar ?: "")
            } else if (station.logo?.isNotEmpty() == true) {
                station.logo?.let { activity?.dataStoreManager?.saveLogoToDataStore(it) }
            } else if (SettingsDataManager.getAppData()?.appBarBarLogo?.isNotEmpty() == true) {
                SettingsDataManager.getAppData()?.appBarBarLogo?.let { activity?.dataStoreManager?.saveLogoToDataStore(it) }
            } else {
                SettingsDataManager.getMainData()?.logo?.let { activity?.dataStoreManager?.saveLogoToDataStore(it) }
            }
        }

        // Save last selected station in DataStore
        lifecycleScope.launch {
            // lifecycleScope here belongs to the fragment, not its view, so the save continues
            // after the view is destroyed.
            UserPreferencesDataStoreManager(requireContext()).saveLastStationSelected(
                Gson().toJson(
                    station
                )
            )
        }


        // Ids are compared as strings. Tapping the station that is already current updates the
        // header only, without saving the stream again or refreshing the song lists.
        if (currentPlayerId.value != station.id.toString()) {
            val feeds = Gson().toJson(station)
            PrefsHelper.write("saved_stream", feeds)
            SettingsDataManager.setPlayerData(station)
            players = station
            currentPlayerId.postValue(station.id.toString())
            activity?.tabBarViewModel?.refreshSongsList(station.id.toString())
            activity?.tabBarViewModel?.updateMusicList()
        }
    }

    override fun onResume() {
        // Observing with viewLifecycleOwner removes the observer when the view goes away; the one
        // added by an earlier resume is removed first.
        activity?.mediaServiceConnection?.playbackState?.removeObservers(viewLifecycleOwner)
        // A paused or stopped non-episode item shows the play icon and clears the index in the
        // fragment and in PlayerApp. stationSelected() then keeps it at -1, because nothing is
        // playing. Buffering and other states are ignored.
        activity?.mediaServiceConnection?.playbackState?.observe(viewLifecycleOwner) { newState: PlaybackStateCompat ->
            val isPaused =
                newState.state == PlaybackStateCompat.STATE_PAUSED || newState.state == PlaybackStateCompat.STATE_STOPPED
            val isPlaying = newState.state == PlaybackStateCompat.STATE_PLAYING
            if (isPaused) {
                if (currentItem.description.mediaId != "Episode Details") {
                    togglePlayerButtons(false)
                    PlayerApp.appInstance.setStationSelected(-1)
                    stationSelected = -1
                    stationSelected()
                }
            }
            else if (isPlaying) {
                if (currentItem.description.mediaId != "Episode Details") {
                    val savedStream: String? = PrefsHelper.readString("saved_stream")
                    // When there is no saved stream, Gson returns null here, and the else branch
                    // clears the app's selection.
                    val players = Gson().fromJson(savedStream, Players::class.java)
                    // The player_id of the current item is used first. If it is absent, the posted
                    // currentPlayerId is used.
                    val currentStation = currentItem.getString("player_id") ?: currentPlayerId.value
                    Log.e("currentStation",currentStation+" -- "+players?.id.toString())
                    if (players != null && currentStation == players.id.toString()) {
                        togglePlayerButtons(true)
                        val playStation = PlayerService.playerServiceInstance.playStation
                        if(playStation!=null) {
                            showStationHeader(playStation)
                        }
                        stationSelected()
                    }
                    else {
                        PlayerApp.appInstance.setStationSelected(-1)
                    }
                }
                else {
                    PlayerApp.appInstance.setStationSelected(-1)
                }
            }
        }
        super.onResume()
    }

    override fun onDestroyView() {
        // The callbacks are removed before unbind so they cannot fire against a binding whose view
        // is gone.
        activity?.playStatus?.removeOnPropertyChangedCallback(playerCallback)
        PlayerService.playerServiceInstance.isExoplayerOn.removeOnPropertyChangedCallback(playerCallback)
        binding.unbind()
        super.onDestroyView()
    }

}
