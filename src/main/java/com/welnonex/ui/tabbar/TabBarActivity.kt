/*
 * Hosts two tabs, the stations list and the station page, by swapping fragments in one container,
 * with search, logo and snackbar in the app bar. onCreate wires the view models, then starts and
 * binds PlayerService. The media session is followed and the first page shown only once the
 * service connects. Stations are played through playByMediaId, either directly or when the preroll
 * screen returns one.
 */
package com.welnonex.ui.tabbar

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.databinding.ObservableInt
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.PlayerApp
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.leighton.KZLT.R
import com.prefsstore.AppSettingsDataStoreManager
import com.services.MediaServiceConnection
import com.services.PlayerService
import com.socast.common.currentPlayerId
import com.socast.common.models.Players
import com.socast.common.objects.SettingsDataManager
import com.socast.common.streamCustomization.PrefsHelper
import com.socast.socastappv2.SearchViewModel
import com.utils.Util
import com.zalnevan.ui.stationInfo.StationInformationFragment
import com.zalnevan.ui.stations.StationsFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** The launcher: the stations screen and the station page under a tab bar, below an app bar. */
class TabBarActivity : AppCompatActivity() {
    lateinit var tabBarViewModel: TabBarViewModel
    val mediaServiceConnection = MediaServiceConnection()
    val dataStoreManager = AppSettingsDataStoreManager(this)
    lateinit var searchView: SearchView
    /** The session's playback state (PlaybackStateCompat.STATE_*). */
    val playStatus = ObservableInt(PlaybackStateCompat.STATE_NONE)
    private lateinit var tabLayout: TabLayout
    /**
     * The bar on screen, or null; the dismiss callback clears it, so the next request builds a new
     * one.
     */
    private var snackbar: Snackbar? = null
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The service's onCreate runs before the bind connects, so playerServiceInstance and
            // its session token are set here.
            mediaServiceConnection.connect(this@TabBarActivity, PlayerService.playerServiceInstance.mediaSession.sessionToken)
            // Shows a page only when the container is empty, so neither a fragment restored after
            // rotation nor the page open during a reconnect is replaced.
            if (supportFragmentManager.findFragmentById(R.id.container) == null) showTab(tabLayout.selectedTabPosition)
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments read these settings in onCreateView, also when they are restored.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment -> applySettings(fragment) }
        // Registered before super.onCreate, which attaches the restored fragments; a listener
        // added later would miss them.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_bar)
        PlayerApp.appInstance.activity = this
        setSupportActionBar(ViewCompat.requireViewById(window.decorView, R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        tabBarViewModel = ViewModelProvider(this)[TabBarViewModel::class.java]

        val searchViewModel = ViewModelProvider(this)[SearchViewModel::class.java]
        searchView = ViewCompat.requireViewById(window.decorView, R.id.searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling; the text already
            // reaches the view model on every change, with null sent as an empty string.
            override fun onQueryTextSubmit(query: String?) = false

            override fun onQueryTextChange(newText: String?): Boolean {
                searchViewModel.setQuery(newText ?: "")
                return true
            }
        })
        tabBarViewModel.showSearchBar.observe(this) { searchView.visibility = if (it) View.VISIBLE else View.GONE }
        with(tabBarViewModel) {
            // A change to any of these five values reruns updateSnackbar, so the message, colours
            // and icon may be set in any order.
            listOf<LiveData<out Any?>>(showSnackbar, snackbarMessage, itemsColor, backgroundColor, snackbarIcon)
                .forEach { it.observe(this@TabBarActivity, Observer<Any?> { updateSnackbar() }) }
        }
        // Stays STATE_NONE until the service connects and the session reports a state.
        mediaServiceConnection.playbackState.observe(this) { playStatus.set(it.state) }

        val logo: ImageView = ViewCompat.requireViewById(window.decorView, R.id.imgLogo)
        // collectLatest reloads the logo on each emitted value; lifecycleScope cancels the
        // collection when the activity is destroyed.
        lifecycleScope.launch {
            dataStoreManager.getAppSettingsFromDataStore().collectLatest {
                Glide.with(this@TabBarActivity).load(it.logo).into(logo)
            }
        }

        tabLayout = ViewCompat.requireViewById(window.decorView, R.id.tabLayout)
        // Tab 0 is the stations list and tab 1 the station page; showTab depends on this order.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_stations))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_station))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // Started as well as bound, so the service and its player keep running after unbindService
        // in onDestroy.
        startService(Intent(this, PlayerService::class.java))
        bindService(Intent(this, PlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun applySettings(fragment: Fragment) {
        val appData = SettingsDataManager.getAppData() ?: return
        // The two fragment types name the accent field differently, so each is set by its type;
        // any other fragment is left alone.
        if (fragment is StationsFragment) {
            fragment.mainAccentColor = appData.mainAccentColor
            fragment.mainHeadingFont = appData.mainHeadingFont
        } else if (fragment is StationInformationFragment) {
            fragment.mainAccentColorString = appData.mainAccentColor
            fragment.mainHeadingFont = appData.mainHeadingFont
        }
    }

    private fun showTab(position: Int) {
        val fragment = if (position == 0) StationsFragment() else {
            // The page shows the station chosen last, else the saved stream, else the first one.
            PlayerService.playerServiceInstance.stationInfo = SettingsDataManager.playerData
                ?: PrefsHelper.readString("saved_stream")?.let { Gson().fromJson(it, Players::class.java) }
                ?: SettingsDataManager.getMainData()?.players?.firstOrNull()
            StationInformationFragment()
        }
        // Each switch builds a new fragment and replace drops the old one, so no page state
        // carries over; commit runs asynchronously.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    private fun updateSnackbar() {
        val model = tabBarViewModel
        // Acts only while showSnackbar is true; the dismiss callback sets it false, so later
        // changes to the other values do not reopen the bar.
        if (model.showSnackbar.value != true) return
        // Reuses the bar on screen, or else builds one on the container with the dismiss callback
        // and shows it. The text and styling below then go to whichever bar it is, so a new
        // message while a bar is up changes its text without a second show.
        val bar = snackbar ?: Snackbar.make(ViewCompat.requireViewById(window.decorView, R.id.container), "", Snackbar.LENGTH_LONG)
            .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    snackbar = null
                    model.showSnackbar.value = false
                }
            }).also {
                snackbar = it
                it.show()
            }
        bar.setText(model.snackbarMessage.value ?: "")
        // itemsColor and backgroundColor hold colour resource ids, resolved here; a null value
        // keeps the current colour.
        model.itemsColor.value?.let { bar.setTextColor(ContextCompat.getColor(this, it)) }
        model.backgroundColor.value?.let { bar.setBackgroundTint(ContextCompat.getColor(this, it)) }
        bar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            ?.setCompoundDrawablesWithIntrinsicBounds(model.snackbarIcon.value, null, null, null)
    }

    /**
     * Publishes the station id to currentPlayerId before playing and records the station as
     * playStation. The extras are strings, so position -1 and id 7 go as "-1" and "7".
     */
    fun playByMediaId(mediaId: String, players: Players, position: Int = -1) {
        currentPlayerId.value = players.id.toString()
        PlayerService.playerServiceInstance.playStation = players
        PlayerService.playerServiceInstance.play(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, players.name)
                .putString("position", position.toString())
                .putString("player_id", players.id.toString())
                .build(),
            players.streamUrl
        )
    }

    fun hideBackButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    @Deprecated("The preroll screen reports through the activity result.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("DEPRECATION")
        val players = data?.getParcelableExtra<Players>("players")
        // Plays only for the preroll request code with RESULT_OK and a station in the players
        // extra; any other result plays nothing.
        if (requestCode == Util.PREROLL_REQUEST && resultCode == RESULT_OK && players != null) {
            playByMediaId("Radio Details", players)
        }
    }

    override fun onDestroy() {
        unbindService(serviceConnection)
        // Clears the shared reference only when it still points here, so a newer instance that has
        // already registered itself keeps it.
        if (PlayerApp.appInstance.activity == this) PlayerApp.appInstance.activity = null
        super.onDestroy()
    }
}
