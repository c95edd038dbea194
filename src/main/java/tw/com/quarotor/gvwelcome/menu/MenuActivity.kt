/*
 * Runs the menu screen: it binds views, gets a MenuViewModel built from values held by App,
 * observes its LiveData, and then asks it to load the connection, auth code, IP, visibility and
 * background data. Each observer writes its result into text, visibility, colors or the logo
 * image. Pairing status turns the welcome button on or off. A background update sets the date
 * pattern that later time updates format with, so dates use yyyy-MM-dd until one arrives. A
 * default-network callback asks for the IP again on network changes and is unregistered in
 * onDestroy, and goToNextPage opens MainActivity with a layout and orientation picked from the
 * view model's last layout style.
 */
package tw.com.quarotor.gvwelcome.menu

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide

import kotlin.math.min

import tw.com.quarotor.gvwelcome.App
import tw.com.quarotor.gvwelcome.R
import tw.com.quarotor.gvwelcome.main.MainActivity
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import tw.com.quarotor.gvwelcome.request.UpdateTimeRequest
import tw.com.quarotor.gvwelcome.utils.DateTimeUtil

class MenuActivity : AppCompatActivity() {

    private val TAG = javaClass.simpleName
    private lateinit var viewModel: MenuViewModel
    /**
     * Date pattern written by handleUpdateBgRequest and read by handleUpdateTimeRequest; it stays
     * yyyy-MM-dd until a background request is handled.
     */
    private var dateFormat: String = "yyyy-MM-dd"
    /**
     * Kept so onDestroy can unregister it; it stays null below API 24 because setNetworkCallback
     * registers nothing there.
     */
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null

    private lateinit var btn_welcome: Button
    private lateinit var btn_reset: Button
    private lateinit var btn_show_info: Button
    private lateinit var tv_app_name: TextView
    private lateinit var tv_auth_code_title: TextView
    private lateinit var tv_auth_code_value: TextView
    private lateinit var tv_ip: TextView
    private lateinit var tv_fr_name: TextView
    private lateinit var tv_fr_ip: TextView
    private lateinit var tv_date: TextView
    private lateinit var tv_time: TextView
    private lateinit var tv_version_info: TextView
    private lateinit var tv_debug_msg: TextView
    private lateinit var vg_ip: View
    private lateinit var vg_auth_code: View
    private lateinit var vg_fr_server_info: View
    private lateinit var iv_logo_new: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        // Must run before subscribe and the click listeners, since they touch these lateinit
        // views; reading one before assignment throws UninitializedPropertyAccessException.
        initView()
        Log.d(TAG, "aaa_onCreate ${toString()}")

        // ViewModelProviders hands back the same MenuViewModel for this activity across
        // configuration changes; the factory is only used when none exists yet.
        viewModel = ViewModelProviders.of(
            this,
            MenuVMFactory(App.app, App.pref, App.myWebSocketServer)
        ).get(MenuViewModel::class.java)
        // Observers are added before the load calls below; LiveData only delivers to them once the
        // activity is at least started, and a new observer still gets the latest value.
        subscribe()

        // The callbacks call viewModel, so registration has to follow the viewModel assignment
        // above.
        setNetworkCallback()

        // These only start the loads; every result comes back through the observers set up in
        // subscribe.
        viewModel.getConnectedInfo()
        viewModel.getAuthCode()
        viewModel.getMobileIpAddress()
        viewModel.getIsShowConnectInfo()
        viewModel.getBgInfo()


        btn_welcome.setOnClickListener {
            goToNextPage()
        }

        btn_reset.setOnClickListener {
            viewModel.reset()
        }


        btn_show_info.setOnClickListener {
            viewModel.changeIsShowConnectInfo()
        }


        // Version text is the package versionName plus a fixed build tag; if the lookup throws,
        // the stack trace is printed and the text keeps its layout value.
        try {
            packageManager.getPackageInfo(packageName, 0).also { packageInfo ->
                tv_version_info.text =
                    getString(
                        R.string.menu_app_version_info,
                        packageInfo.versionName,
                        "20200206"
                    )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }


    private fun initView() {
        btn_welcome = findViewById(R.id.btn_welcome)
        btn_reset = findViewById(R.id.btn_reset)
        btn_show_info = findViewById(R.id.btn_show_info)
        tv_app_name = findViewById(R.id.tv_app_name)
        tv_auth_code_title = findViewById(R.id.tv_auth_code_title)
        tv_auth_code_value = findViewById(R.id.tv_auth_code_value)
        tv_ip = findViewById(R.id.tv_ip)
        tv_fr_name = findViewById(R.id.tv_fr_name)
        tv_fr_ip = findViewById(R.id.tv_fr_ip)
        tv_date = findViewById(R.id.tv_date)
        tv_time = findViewById(R.id.tv_time)
        tv_version_info = findViewById(R.id.tv_version_info)
        tv_debug_msg = findViewById(R.id.tv_debug_msg)
        vg_ip = findViewById(R.id.vg_ip)
        vg_auth_code = findViewById(R.id.vg_auth_code)
        vg_fr_server_info = findViewById(R.id.vg_fr_server_info)
        iv_logo_new = findViewById(R.id.iv_logo_new)
    }


    override fun onStart() {
        super.onStart()
        Log.d(TAG, "aaa_onStart ${toString()}")

        val screenInfo = this.resources.displayMetrics
        // Smallest width in dp is the shorter side in pixels divided by density, e.g. 1080x1920 at
        // density 3.0 gives 360; it is only logged.
        val sw = min(screenInfo.widthPixels, screenInfo.heightPixels) / screenInfo.density
        Log.d(
            TAG,
            "screenInfo_densityDpi:${screenInfo.densityDpi} ,density:${screenInfo.density}, sw=$sw"
        )

        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The TV check only chooses which log line is written; nothing else depends on it.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d(TAG, "Running on a TV Device")

        } else {
            Log.d(TAG, "Running on a non-TV Device")

        }

    }


    override fun onResume() {
        super.onResume()
        Log.d(TAG, "aaa_onResume ${toString()}")

        // Asked again on every resume, so the debug text is refreshed whenever the screen comes
        // back to the front.
        viewModel.getDebugMsg()
    }


    override fun onStop() {
        super.onStop()
        Log.d(TAG, "aaa_onStop ${toString()}")

    }

    override fun onPause() {
        super.onPause()
        // The view model's debug click counter is reset whenever the screen is paused, so counting
        // starts over on return.
        viewModel.resetGoToDebugClickCounter()
        Log.d(TAG, "aaa_onPause ${toString()}")

    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when nothing was registered, which happens below API 24.
        defaultNetworkCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        Log.d(TAG, "aaa_onDestroy ${toString()}")
    }


    private fun subscribe() {


        viewModel.loginRequest.observe(this, Observer { request ->
            runOnUiThread {

            }
        })

        viewModel.connectionInfoStatus.observe(this, Observer { status ->
            handleConnectionInfo(status)
        })

        // Only a true value navigates; false leaves the screen as it is.
        viewModel.autoGoToNextPage.observe(this, Observer { go ->
            runOnUiThread {
                if (go) {
                    goToNextPage()
                }
            }
        })


        viewModel.getAuthCodeRequest.observe(this, Observer { authCode ->
            runOnUiThread {
                tv_auth_code_value.text = authCode
            }
        })


        viewModel.updateTimeRequest.observe(this, Observer { request ->
            runOnUiThread {
                handleUpdateTimeRequest(request)
            }
        })

        viewModel.updateBgRequest.observe(this, Observer { request ->
            runOnUiThread {
                handleUpdateBgRequest(request)
            }
        })


        viewModel.mobileIpAddressStatus.observe(this, Observer { ip ->
            runOnUiThread {
                tv_ip.text = ip
            }
        })

        // One flag drives three info groups, the reset button's enabled state and the toggle
        // button's background; the app name gets the bigger size while info is hidden. Sizes go in
        // as COMPLEX_UNIT_PX because getDimension already returns scaled pixels, and the default
        // sp unit would scale them again.
        viewModel.isShowConnectInfoStatus.observe(this, Observer { isShow ->
            runOnUiThread {
                if (isShow) {
                    vg_ip.visibility = View.VISIBLE
                    vg_auth_code.visibility = View.VISIBLE
                    vg_fr_server_info.visibility = View.VISIBLE
                    btn_show_info.setBackgroundResource(R.drawable.btn_show_info_on_selector)
                    btn_reset.isEnabled = true
                    tv_app_name.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.menu_app_name_text_size)
                    )

                } else {
                    vg_ip.visibility = View.GONE
                    vg_auth_code.visibility = View.GONE
                    vg_fr_server_info.visibility = View.GONE
                    btn_show_info.setBackgroundResource(R.drawable.btn_show_info_off_selector)
                    btn_reset.isEnabled = false

                    tv_app_name.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        resources.getDimension(R.dimen.menu_app_name_text_size_bigger)
                    )
                }
            }
        })

        // The version line and debug message are shown only in debug mode and take no space
        // otherwise.
        viewModel.isGoToDebugMode.observe(this, Observer { isDebug ->
            runOnUiThread {
                if (isDebug) {
                    tv_version_info.visibility = View.VISIBLE
                    tv_debug_msg.visibility = View.VISIBLE
                } else {
                    tv_version_info.visibility = View.GONE
                    tv_debug_msg.visibility = View.GONE
                }

            }
        })

        viewModel.showDebugMsg.observe(this, Observer { debugInfo ->
            runOnUiThread {
                tv_debug_msg.text = debugInfo
            }

        })
    }


    /**
     * registerDefaultNetworkCallback needs API 24 (N); on older devices no callback exists and the
     * IP is only requested from onCreate.
     */
    private fun setNetworkCallback() {
        val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                // Gaining, losing or being about to lose the default network each ask the view
                // model for the IP again, and so does onUnavailable.
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    Log.i(TAG, "networkCallback_onAvailable: $network")
                    viewModel.getMobileIpAddress()
                }

                override fun onLosing(network: Network, maxMsToLive: Int) {
                    super.onLosing(network, maxMsToLive)
                    Log.i(TAG, "networkCallback_onLosing: $network")
                    viewModel.getMobileIpAddress()
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    Log.i(TAG, "networkCallback_onLost: $network")
                    viewModel.getMobileIpAddress()
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    Log.i(TAG, "networkCallback_onUnavailable: ")
                    viewModel.getMobileIpAddress()
                }

                // Capability and link-property changes are only logged and do not refresh the IP.
                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                    Log.i(TAG, "networkCallback_onCapabilitiesChanged: $network")
                }

                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties
                ) {
                    super.onLinkPropertiesChanged(network, linkProperties)
                    Log.i(TAG, "networkCallback_onLinkPropertiesChanged: $network")
                }
            }
            connManager.registerDefaultNetworkCallback(defaultNetworkCallback)
            this.defaultNetworkCallback = defaultNetworkCallback
        }


    }


    /**
     * PAIRED turns on the welcome button and fills the server name and IP from info, whose second
     * item is shown as the name and first as the IP; an empty first item puts N/A in both. NO_PAIR
     * turns the button off, clears date, time, server text and logo, and gives the auth code its
     * non-pair color.
     */
    @MainThread
    private fun handleConnectionInfo(connectInfo: MenuViewModel.ConnectionInfo) {
        when (connectInfo.pairStatus) {
            MenuViewModel.PairStatus.PAIRED -> {
                btn_welcome.isEnabled = true

                if (connectInfo.info.first.isNotEmpty()) {
                    tv_fr_name.text = connectInfo.info.second
                    tv_fr_ip.text = connectInfo.info.first
                } else {
                    tv_fr_name.text = "N/A"
                    tv_fr_ip.text = "N/A"
                }

                tv_auth_code_value.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.white
                    )
                )
                tv_auth_code_title.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.white
                    )
                )

            }


            MenuViewModel.PairStatus.NO_PAIR -> {
                btn_welcome.isEnabled = false

                clearDateTimeInfo()

                tv_auth_code_value.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.menu_auth_code_non_pair
                    )
                )
                tv_auth_code_title.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.menu_auth_code_non_pair
                    )
                )

            }
        }
    }


    /**
     * Hides and blanks the date and time and also clears server name, IP and logo; a later
     * handleUpdateTimeRequest makes date and time visible again.
     */
    @MainThread
    fun clearDateTimeInfo() {
        tv_time.visibility = View.GONE
        tv_date.visibility = View.GONE

        tv_date.text = ""
        tv_time.text = ""
        tv_fr_name.text = ""
        tv_fr_ip.text = ""
        iv_logo_new.setImageBitmap(null)
    }

    @MainThread
    internal fun handleUpdateBgRequest(request: UpdateBgRequest) {
        // Each format enum maps to one date pattern, e.g. MM_DD_YY gives MM-dd-yy; as an
        // expression over the enum the when must cover every entry.
        val date = request.bgInfo.date
        val logo = request.bgInfo.logo
        dateFormat = when (date.format) {
            UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.YYYY_MM_DD -> "yyyy-MM-dd"
            UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.MM_DD_YYYY -> "MM-dd-yyyy"
            UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.DD_MM_YYYY -> "dd-MM-yyyy"
            UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.YY_MM_DD -> "yy-MM-dd"
            UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.MM_DD_YY -> "MM-dd-yy"
            UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.DD_MM_YY -> "dd-MM-yy"
        }


        //image
        val decodedString: ByteArray = Base64.decode(logo.img, Base64.DEFAULT)
        // logo.img holds Base64 text; the decoded bytes are loaded by Glide as a bitmap into
        // iv_logo_new, and Glide.with(this) ties the load to this activity's lifecycle.
        Glide
            .with(this)
            .asBitmap()
            .load(decodedString)
            .into(iv_logo_new)

    }


    @MainThread
    internal fun handleUpdateTimeRequest(request: UpdateTimeRequest) {
        // runOnUiThread runs the block at once when already on the UI thread, as it is when called
        // from the observer.
        runOnUiThread {
            tv_time.visibility = View.VISIBLE
            tv_date.visibility = View.VISIBLE

            // Both lines are shifted by timeDiffMin, converted from minutes to seconds; e.g.
            // timeDiffMin 480 adds 28800 s, so a timestamp at 00:00 UTC shows 08:00.
            tv_date.text = DateTimeUtil.convertUTCPosixTimeToStringWithFormat(
                dateFormat,
                request.timeInfo.timestamp + request.timeInfo.timeDiffMin * 60
            )

            // Same shifted time as the date line, formatted as hours and minutes only.
            tv_time.text = DateTimeUtil.convertUTCPosixTimeToString_HHmm(
                request.timeInfo.timestamp + request.timeInfo.timeDiffMin * 60
            ) //add timeZone
        }
    }

    /**
     * Opens MainActivity and then locks this activity's orientation: horizontal 16:9 uses
     * activity_main in landscape, vertical 16:9 uses activity_main_portrait in portrait, and
     * vertical 9:16 uses activity_main in portrait. Any other value, null included, is logged,
     * shown in a toast and handled like horizontal with activity_main in landscape.
     */
    internal fun goToNextPage() {
        when (viewModel.lastLayoutOrientation) {
            UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.HORIZONTAL_16_9_LIVE -> {
                startActivity(MainActivity.newIntent(this, R.layout.activity_main))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.VERTICAL_16_9_LIVE -> {
                startActivity(
                    MainActivity.newIntent(
                        this,
                        R.layout.activity_main_portrait
                    )
                )
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.VERTICAL_9_16_LIVE -> {
                startActivity(MainActivity.newIntent(this, R.layout.activity_main))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            else -> {
                Log.w(
                    TAG,
                    "LastLayoutOrientation() is invalid, value is ${viewModel.lastLayoutOrientation}, so use default: SCREEN_ORIENTATION_LANDSCAPE"
                )

                startActivity(MainActivity.newIntent(this, R.layout.activity_main))
                Toast.makeText(
                    this, "LastLayoutOrientation() is invalid, value is ${viewModel.lastLayoutOrientation}, so use default: SCREEN_ORIENTATION_LANDSCAPE",
                    Toast.LENGTH_SHORT
                ).show()
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }


}
