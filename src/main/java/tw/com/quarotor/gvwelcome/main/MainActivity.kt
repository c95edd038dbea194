/*
 * Runs a full-screen welcome display that shows a live camera feed, the date and time, a logo, and
 * three card slots, all driven by MainViewModel. onCreate sets the caller's layout, builds the
 * view model, subscribes to its four LiveData streams, locks the orientation, attaches OneLiveView
 * and starts a Timer. Time updates fill the clock and the server timestamp; background updates set
 * the date pattern, the logo and the camera device that startConnection streams from; card
 * requests are appended to eventFaceLists. Every 300 ms the Timer thread trims and expires cards,
 * then posts to MyShowCardHandler, which redraws on the main thread. The Timer task and the
 * @Synchronized methods all lock the activity itself, so the card list is never touched by both
 * threads at once.
 */
package tw.com.quarotor.gvwelcome.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import tw.com.quarotor.android.GeolibFisheyeObjectKey
import tw.com.quarotor.android.bean.DeviceVideoInfoBaseBean
import tw.com.quarotor.android.bean.MyDeviceInfoBean
import tw.com.quarotor.gvwelcome.App
import tw.com.quarotor.gvwelcome.R
import tw.com.quarotor.gvwelcome.common.MyConstants
import tw.com.quarotor.gvwelcome.request.ShowCardRequest
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import tw.com.quarotor.gvwelcome.request.UpdateTimeRequest
import tw.com.quarotor.gvwelcome.utils.BitmapAndBase64StringToolUtil
import tw.com.quarotor.gvwelcome.utils.DateTimeUtil
import tw.com.quarotor.module.liveview.myview.OneLiveView
import tw.com.quarotor.module.utility.common.Constants
import tw.com.quarotor.module.utility.common.GeoDeviceManagement

class MainActivity : AppCompatActivity() {

    private val TAG = javaClass.simpleName

    private lateinit var viewModel: MainViewModel
    private lateinit var vg_root: ConstraintLayout

    private lateinit var vgOneLiveView: RelativeLayout
    private lateinit var oneLiveViewComponent: OneLiveView

    private lateinit var currentDateView: TextView
    private lateinit var currentTimeView: TextView
    private lateinit var ivEventPictures1: ImageView
    private lateinit var ivEventPictures2: ImageView
    private lateinit var ivEventPictures3: ImageView
    private lateinit var currentLogoIcon: ImageView

    /**
     * Pattern handed to DateTimeUtil for the date line. Only handleUpdateBgRequest replaces it, so
     * a time update that arrives before any background update is shown year first.
     */
    private var dateFormat: String = "yyyy-MM-dd" // default value

    /**
     * Oldest card first, newest appended last. Index 0, 1 and 2 feed slots 1, 2 and 3. The main
     * thread adds, clears and draws it; the Timer thread trims and expires it; each access holds
     * the activity's monitor.
     */
    private var eventFaceLists: MutableList<ShowCardRequest> = mutableListOf()

    /**
     * Created in startTimerTask from onCreate. stopTimerTask in onDestroy relies on both timer
     * fields having been set by then.
     */
    private lateinit var timer: Timer
    private lateinit var timerInitDataTask: TimerTask
    /**
     * Seconds. It starts at device time and is overwritten by each time update, so card expiry
     * uses server time once one arrives. Written on the main thread, read on the Timer thread.
     */
    @Volatile
    private var frServerCurrentTimestamp: Long =
        System.currentTimeMillis() / 1000 // unit: (s), default value is local time

    /**
     * Stays null until the first background update. While it is null, startConnection only closes
     * the loading view and opens no stream.
     */
    private var myDeviceInfoBean: MyDeviceInfoBean? = null

    companion object {
        /**
         * onCreate reads this key with extras!!, so an intent without extras throws there. A
         * missing key reads as 0, which is not a layout id.
         */
        const val BUNDLE_KEY_LAYOUT_RES_ID = "bundle_key_latout_res_id"

        /**
         * The layout passed here must contain every view id that initView and the card methods
         * look up.
         */
        fun newIntent(context: Context, @LayoutRes layoutResID: Int): Intent {
            val intent: Intent = Intent(context, MainActivity::class.java)
            val bundle: Bundle = Bundle()
            bundle.putInt(BUNDLE_KEY_LAYOUT_RES_ID, layoutResID)
            intent.putExtras(bundle)
            return intent
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /* 隱藏statusBar */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            actionBar?.hide();
        }
        /* main layout */
        setContentView(intent.extras!!.getInt(BUNDLE_KEY_LAYOUT_RES_ID))

        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The factory passes the application, the preferences and the websocket server into
        // MainViewModel.
        viewModel = ViewModelProviders.of(
            this,
            MainVMFactory(App.app, App.pref, App.myWebSocketServer)
        )
            .get(MainViewModel::class.java)
        // LiveData calls observers only once the activity is started. So the handlers, which use
        // views bound later in onCreate, cannot run before initView.
        subscribe()
        viewModel.getBgInfo() // 取得UI顯示資訊

        /* screen orientation */
        requestedOrientation = when (viewModel.lastLayoutOrientation) {
            UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.HORIZONTAL_16_9_LIVE ->
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.VERTICAL_16_9_LIVE ->
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.VERTICAL_9_16_LIVE ->
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> {
                Log.d(
                    TAG,
                    "LastLayoutOrientation() is invalid, value is ${viewModel.lastLayoutOrientation}, so use default: SCREEN_ORIENTATION_LANDSCAPE"
                )
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }

        /* init oneLiveViewComponent */
        oneLiveViewComponent = OneLiveView(this)
        setupOneLiveView()

        initView()
        // Started last because the messages it posts redraw card views that initView has just
        // bound.
        startTimerTask()
    }

    private fun initView() {
        vg_root = findViewById(R.id.vg_root)
        vgOneLiveView = findViewById(R.id.vg_one_live_view)
        currentDateView = findViewById(R.id.tv_date)
        currentTimeView = findViewById(R.id.tv_time)
        ivEventPictures1 = findViewById(R.id.iv_event_pictures1)
        ivEventPictures2 = findViewById(R.id.iv_event_pictures2)
        ivEventPictures3 = findViewById(R.id.iv_event_pictures3)
        currentLogoIcon = findViewById(R.id.iv_logo_new)

        vgOneLiveView.addView(oneLiveViewComponent)
    }

    /* ***********************************************************************************
     * TimerTask of InitData
     * 用{@link MyShowCardHandler}的來刷新/更新畫面的原因：
     * 避免在{@link TimerTask}中進行UI任務
     * ********************************************************************************* */

    private fun showCardHandler(msg: Message) {
        // Only message 0 is posted, by the Timer task; any other code is ignored.
        when (msg.what) {
            0 -> {
                updateAllShowCard()
            }
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds it. The field initializer below runs
     * as the activity is built on the main thread, so handleMessage runs there. The weak reference
     * lets the activity be freed, and messages that arrive after that are dropped.
     */
    class MyShowCardHandler(mainActivity: MainActivity) : Handler() {
        private val weakReference = WeakReference<MainActivity>(mainActivity)

        override fun handleMessage(msg: Message) {
            val activity = weakReference.get()
            if (activity != null) {
                activity.showCardHandler(msg)
            }
        }
    }

    private var myShowCardhandler: MyShowCardHandler = MyShowCardHandler(this)

    private fun startTimerTask() {
        timer = Timer()
        initializeTimerTask()
        // schedule the timer, first time 1000ms(1 second = 1000ms) delay and after every 300ms the timer will fire in every 0.3 second.
        timer.schedule(timerInitDataTask, 1000, 300)
    }

    /**
     * Cancels the task and ends the Timer's thread, so no further redraw messages are posted after
     * onDestroy.
     */
    private fun stopTimerTask() {
        timerInitDataTask.cancel()
        timer.cancel()
        Log.d(TAG, "stopTimerTask.")
    }

    private fun initializeTimerTask() {
        timerInitDataTask = object : TimerTask() {
            // The card list is shared with the main thread, which adds, clears and draws it.
            override fun run() = synchronized(this@MainActivity) {
                // An empty list posts nothing. When the last card expires, this tick still posts
                // once, and that redraw blanks all three slots.
                if (eventFaceLists.size > 0) {
                    // Drops cards from the front, the oldest, until the list fits. For example,
                    // with a limit of N and N + 2 cards, the first two are removed.
                    if (eventFaceLists.size > MyConstants.MAX_SHOW_CARD_NUMBER) {
                        do {
                            eventFaceLists.removeAt(0)
                        } while (eventFaceLists.size > MyConstants.MAX_SHOW_CARD_NUMBER)
                    }
                    val iterator = eventFaceLists.iterator()
                    while (iterator.hasNext()) {
                        val showCardRequest: ShowCardRequest = iterator.next()
                        // Card timestamp and duration are compared against the seconds clock. With
                        // timestamp 1000 and duration 10, the card stays at 1010 and is removed at
                        // 1011, because the test is a strict greater-than.
                        if (frServerCurrentTimestamp - showCardRequest.card.timestamp > showCardRequest.card.duration) {
                            iterator.remove()
                        }
                    }
                    // Views may only be changed on the main thread, so the redraw is posted. It
                    // runs in updateAllShowCard, which waits for this lock to be released.
                    myShowCardhandler.sendEmptyMessage(0);
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reopens the stream after a pause once a device is known. A background update calls this
        // too.
        startConnection()
    }

    override fun onPause() {
        super.onPause()
        oneLiveViewComponent.onPause() //(關閉live、斷線)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the Timer thread would keep posting redraws for a destroyed activity.
        stopTimerTask()
    }

    private fun subscribe() {
        // LiveData already calls observers on the main thread. There, runOnUiThread runs the block
        // at once instead of queuing it.
        viewModel.updateTimeRequest.observe(this, Observer {
            runOnUiThread {
                handleUpdateTimeRequest(it)
            }
        })
        viewModel.updateBgRequest.observe(this, Observer {
            runOnUiThread {
                handleUpdateBgRequest(it)
            }
        })
        viewModel.showCardRequest.observe(this, Observer {
            runOnUiThread {
                handleShowCardRequest(it)
            }
        })
        viewModel.onCloseStatus.observe(this, Observer {
            runOnUiThread {
                // A close signal from the view model is handled as a back press, which leaves this
                // screen.
                onBackPressed()
            }
        })
    }

    @MainThread
    private fun handleUpdateTimeRequest(updateTimeRequest: UpdateTimeRequest) {
        // Blanks both lines before writing them.
        clearAllTextView()
        // Both lines apply the offset: timeDiffMin is in minutes, so 480 adds 28800 seconds to the
        // timestamp.
        currentDateView.text =
            DateTimeUtil.convertUTCPosixTimeToStringWithFormat(
                dateFormat, updateTimeRequest.timeInfo.timestamp + updateTimeRequest.timeInfo.timeDiffMin * 60
            )
        // For example, timestamp 1600000000 with timeDiffMin 480 is formatted from 1600028800.
        currentTimeView.text =
            DateTimeUtil.convertUTCPosixTimeToString_HHmm(
                updateTimeRequest.timeInfo.timestamp + updateTimeRequest.timeInfo.timeDiffMin * 60
            )
        // Stores the timestamp without the display offset, and the Timer's expiry check uses this
        // value.
        frServerCurrentTimestamp = updateTimeRequest.timeInfo.timestamp
    }

    @MainThread
    private fun handleUpdateBgRequest(updateBgRequest: UpdateBgRequest) {
        // Already on the main thread, so this block runs at once.
        runOnUiThread {
            updateBgRequest.bgInfo.layoutStyle // TODO: layout style
            updateBgRequest.bgInfo.date.let {
                // All six enum values map to a pattern, so the when needs no else.
                dateFormat = when (it.format) {
                    UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.YYYY_MM_DD -> "yyyy-MM-dd"
                    UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.MM_DD_YYYY -> "MM-dd-yyyy"
                    UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.DD_MM_YYYY -> "dd-MM-yyyy"
                    UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.YY_MM_DD -> "yy-MM-dd"
                    UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.MM_DD_YY -> "MM-dd-yy"
                    UpdateBgRequest.BgInfo.DATE_FORMAT_ENUM.DD_MM_YY -> "dd-MM-yy"
                }
            }
            updateBgRequest.bgInfo.logo.let {
                // The logo arrives as Base64 text; malformed text makes decode throw. Glide then
                // loads the decoded bytes as a bitmap.
                val b64: ByteArray = Base64.decode(it.img, Base64.DEFAULT)
                // Glide rejects an activity that has been destroyed, so the logo is loaded only
                // while this one is alive.
                if (!isDestroy(this@MainActivity)) {
                    Glide.with(this@MainActivity).asBitmap()
                        .load(b64)
                        .into(currentLogoIcon)
                }
            }
            updateBgRequest.bgInfo.live.let {
                // Replaces the current device, and the single-entry list in GeoDeviceManagement,
                // then reopens the stream with it.
                myDeviceInfoBean = createDevice(
                    it.ip,
                    it.port,
                    it.camIdx,
                    it.username,
                    it.password
                )
                startConnection()
            }
            // The clock stays blank until the next time update. All cards are dropped and every
            // slot reset.
            clearAllTextView()
            clearAllShowCard()
        }
    }

    @MainThread
    @Synchronized
    private fun handleShowCardRequest(showCardRequest: ShowCardRequest) {
        // Appended at the end; the Timer task trims from the front. The lock keeps this add from
        // overlapping a Timer pass or a redraw.
        eventFaceLists.add(showCardRequest)
    }

    @MainThread
    private fun clearAllTextView() {
        currentDateView.text = ""
        currentTimeView.text = ""
    }

    @MainThread
    @Synchronized
    private fun clearAllShowCard() {
        // Resets to self-maker mode with all three slots hidden and blank. Clearing the face tags
        // makes setSelfCard redraw the next picture even if it matches. The monitor is reentrant,
        // so updateAllShowCard can call this while it holds the lock.
        eventFaceLists.clear()

        findViewById<ConstraintLayout>(R.id.vg_self_maker_mode).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.vg_image_mode).visibility = View.GONE

        ivEventPictures1.visibility = View.GONE
        ivEventPictures2.visibility = View.GONE
        ivEventPictures3.visibility = View.GONE

        findViewById<ConstraintLayout>(R.id.vg_event1).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.vg_event2).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.vg_event3).visibility = View.GONE

        findViewById<TextView>(R.id.tv_card_group1).text = ""
        findViewById<TextView>(R.id.tv_card_text1_1).text = ""
        findViewById<TextView>(R.id.tv_card_text2_1).text = ""
        findViewById<ImageView>(R.id.iv_card_face1).setImageBitmap(null)
        findViewById<ImageView>(R.id.iv_card_face1).tag = null

        findViewById<TextView>(R.id.tv_card_group2).text = ""
        findViewById<TextView>(R.id.tv_card_text1_2).text = ""
        findViewById<TextView>(R.id.tv_card_text2_2).text = ""
        findViewById<ImageView>(R.id.iv_card_face2).setImageBitmap(null)
        findViewById<ImageView>(R.id.iv_card_face2).tag = null

        findViewById<TextView>(R.id.tv_card_group3).text = ""
        findViewById<TextView>(R.id.tv_card_text1_3).text = ""
        findViewById<TextView>(R.id.tv_card_text2_3).text = ""
        findViewById<ImageView>(R.id.iv_card_face3).setImageBitmap(null)
        findViewById<ImageView>(R.id.iv_card_face3).tag = null
    }

    @MainThread
    @Synchronized
    private fun updateAllShowCard() {
        // The first card picks the mode. An empty list, or a first card with cardDetail, gives
        // self-maker mode with text cards. A first card without cardDetail gives image mode with
        // pictures.
        if (eventFaceLists.isEmpty() || eventFaceLists[0].cardDetail != null) {
            findViewById<ConstraintLayout>(R.id.vg_self_maker_mode).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.vg_image_mode).visibility = View.GONE

            // event 1
            eventFaceLists.getOrNull(0)?.let {
                setSelfCard(
                    it.cardDetail,
                    findViewById<ConstraintLayout>(R.id.vg_event1),
                    findViewById<TextView>(R.id.tv_card_group1),
                    findViewById<TextView>(R.id.tv_card_text1_1),
                    findViewById<TextView>(R.id.tv_card_text2_1),
                    findViewById<ConstraintLayout>(R.id.vg_card_face1),
                    findViewById<ImageView>(R.id.iv_card_face1),
                    findViewById<TextView>(R.id.tv_welcome1)
                )
            } ?: run {
                findViewById<ConstraintLayout>(R.id.vg_event1).visibility = View.GONE
                findViewById<TextView>(R.id.tv_card_group1).text = ""
                findViewById<TextView>(R.id.tv_card_text1_1).text = ""
                findViewById<TextView>(R.id.tv_card_text2_1).text = ""
                findViewById<TextView>(R.id.tv_welcome1).text = ""
                findViewById<ImageView>(R.id.iv_card_face1).setImageBitmap(null)
                findViewById<ImageView>(R.id.iv_card_face1).tag = null
            }

            // event 2
            eventFaceLists.getOrNull(1)?.let {
                setSelfCard(
                    it.cardDetail,
                    findViewById<ConstraintLayout>(R.id.vg_event2),
                    findViewById<TextView>(R.id.tv_card_group2),
                    findViewById<TextView>(R.id.tv_card_text1_2),
                    findViewById<TextView>(R.id.tv_card_text2_2),
                    findViewById<ConstraintLayout>(R.id.vg_card_face2),
                    findViewById<ImageView>(R.id.iv_card_face2),
                    findViewById<TextView>(R.id.tv_welcome2)
                )
            } ?: run {
                findViewById<ConstraintLayout>(R.id.vg_event2).visibility = View.GONE
                findViewById<TextView>(R.id.tv_card_group2).text = ""
                findViewById<TextView>(R.id.tv_card_text1_2).text = ""
                findViewById<TextView>(R.id.tv_card_text2_2).text = ""
                findViewById<TextView>(R.id.tv_welcome2).text = ""
                findViewById<ImageView>(R.id.iv_card_face2).setImageBitmap(null)
                findViewById<ImageView>(R.id.iv_card_face2).tag = null
            }

            // event 3
            eventFaceLists.getOrNull(2)?.let {
                setSelfCard(
                    it.cardDetail,
                    findViewById<ConstraintLayout>(R.id.vg_event3),
                    findViewById<TextView>(R.id.tv_card_group3),
                    findViewById<TextView>(R.id.tv_card_text1_3),
                    findViewById<TextView>(R.id.tv_card_text2_3),
                    findViewById<ConstraintLayout>(R.id.vg_card_face3),
                    findViewById<ImageView>(R.id.iv_card_face3),
                    findViewById<TextView>(R.id.tv_welcome3)
                )
            } ?: run {
                findViewById<ConstraintLayout>(R.id.vg_event3).visibility = View.GONE
                findViewById<TextView>(R.id.tv_card_group3).text = ""
                findViewById<TextView>(R.id.tv_card_text1_3).text = ""
                findViewById<TextView>(R.id.tv_card_text2_3).text = ""
                findViewById<TextView>(R.id.tv_welcome3).text = ""
                findViewById<ImageView>(R.id.iv_card_face3).setImageBitmap(null)
                findViewById<ImageView>(R.id.iv_card_face3).tag = null
            }
        } else {
            // Image mode uses only the card's img string; cardDetail is not read.
            findViewById<ConstraintLayout>(R.id.vg_self_maker_mode).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.vg_image_mode).visibility = View.VISIBLE

            // Branches on the card count: at least the maximum shows three pictures, the median
            // count shows two, the minimum count shows one, and any other count resets everything.
            // A card whose img is empty leaves that picture view unchanged.
            when {
                eventFaceLists.size >= MyConstants.MAX_SHOW_CARD_NUMBER -> {
                    eventFaceLists[0].card?.let {
                        if (it.img.isNotEmpty()) {
                            val bitmap = BitmapAndBase64StringToolUtil.convertStringToBitmap(it.img)
                            ivEventPictures1.setImageBitmap(bitmap)
                            ivEventPictures1.visibility = View.VISIBLE
                        }
                    }
                    eventFaceLists[1].card?.let {
                        if (it.img.isNotEmpty()) {
                            val bitmap = BitmapAndBase64StringToolUtil.convertStringToBitmap(it.img)
                            ivEventPictures2.setImageBitmap(bitmap)
                            ivEventPictures2.visibility = View.VISIBLE
                        }
                    }
                    eventFaceLists[2].card?.let {
                        if (it.img.isNotEmpty()) {
                            val bitmap = BitmapAndBase64StringToolUtil.convertStringToBitmap(it.img)
                            ivEventPictures3.setImageBitmap(bitmap)
                            ivEventPictures3.visibility = View.VISIBLE
                        }
                    }
                }
                eventFaceLists.size == MyConstants.MEDIAN_SHOW_CARD_NUMBER -> {
                    eventFaceLists[0].card?.let {
                        if (it.img.isNotEmpty()) {
                            val bitmap = BitmapAndBase64StringToolUtil.convertStringToBitmap(it.img)
                            ivEventPictures1.setImageBitmap(bitmap)
                            ivEventPictures1.visibility = View.VISIBLE
                        }
                    }
                    eventFaceLists[1].card?.let {
                        if (it.img.isNotEmpty()) {
                            val bitmap = BitmapAndBase64StringToolUtil.convertStringToBitmap(it.img)
                            ivEventPictures2.setImageBitmap(bitmap)
                            ivEventPictures2.visibility = View.VISIBLE
                        }
                    }
                    ivEventPictures3.visibility = View.GONE
                }
                eventFaceLists.size == MyConstants.MIN_SHOW_CARD_NUMBER -> {
                    eventFaceLists[0].card?.let {
                        if (it.img.isNotEmpty()) {
                            val bitmap = BitmapAndBase64StringToolUtil.convertStringToBitmap(it.img)
                            ivEventPictures1.setImageBitmap(bitmap)
                            ivEventPictures1.visibility = View.VISIBLE
                        }
                    }
                    ivEventPictures2.visibility = View.GONE
                    ivEventPictures3.visibility = View.GONE
                }
                else -> {
                    // This also empties eventFaceLists and switches back to self-maker mode.
                    clearAllShowCard()
                }
            }
        }
    }

    /**
     * With no device, only the loading view is closed. Otherwise the loading view opens, the
     * stream resumes, buffering is reset and a decoder is chosen. With isUseFfmpegWithMediacodec
     * false and isHardWareDecode true, the else branch runs: raw-data decoding drawn with
     * HARD_WARE_DECODE.
     */
    private fun startConnection() {
        if (myDeviceInfoBean != null) {
            oneLiveViewComponent.setLoadingViewOpen()
            oneLiveViewComponent.onResume(myDeviceInfoBean, true, false, isUseFfmpegWithMediacodec)
            oneLiveViewComponent.sendChangeAvBufferingCommand(false) // 重設可以切換decoder
            if (isUseFfmpegWithMediacodec || !isHardWareDecode) {
                oneLiveViewComponent.sendChangeDecoderCommand_YUV()
                /* liveview implement */
                setLiveViewImplement(OneLiveView.LIVE_VIEW_DRAWING_TYPE.ORDINNARY)
            } else {
                oneLiveViewComponent.sendChangeDecoderCommand_RawData()
                /* liveview implement */
                setLiveViewImplement(OneLiveView.LIVE_VIEW_DRAWING_TYPE.HARD_WARE_DECODE)
            }
        } else {
            oneLiveViewComponent.setLoadingViewClose()
        }
    }

    /* 是否使用FFmpeg+Mediacodec */
    val isUseFfmpegWithMediacodec: Boolean = false

    /* Liveview是否使用硬體解碼 */
    val isHardWareDecode: Boolean = true

    /* oneLiveViewComponent base setting */
    private fun setupOneLiveView() {
        //設定是否有行動偵測
        oneLiveViewComponent.setLiveViewImgMotionAndFpsParameter(false, false)

        // On every connect result, whatever its status, buffering is reset and the decoder command
        // is sent again by isHardWareDecode alone. This branch does not check
        // isUseFfmpegWithMediacodec the way startConnection does.
        oneLiveViewComponent.setOneViewCallBackFunction(object : OneLiveView.OneViewCallBackFunction {
            override fun showConnectResult(connectStatus: Constants.DEVICE_CONNECT_STATUS) {
                oneLiveViewComponent.sendChangeAvBufferingCommand(false) // 重設可以切換decoder
                if (isHardWareDecode) {
                    oneLiveViewComponent.sendChangeDecoderCommand_RawData()
                } else {
                    oneLiveViewComponent.sendChangeDecoderCommand_YUV()
                }
            }

            // This screen does not use the remaining callbacks, so they are left empty.
            override fun reFreshDockPanelFunction() {}

            override fun getEmailStatusCommandCallback(requestId: Int, isEnable: Boolean) {}

            override fun changeCV2StatusCommandCallback(requestId: Int, settingValue: Boolean, isSuccess: Boolean) {}

            override fun changeStreamCommandCallback(requestId: Int, isStream1: Boolean, commandResult: Boolean) {}

            override fun fisheye_changeStatus(viewMode: GeolibFisheyeObjectKey.GEO_FISHEYE_VIEW_MODE, mountType: GeolibFisheyeObjectKey.GEO_FISHEYE_MOUNT_TYPE) {}

            override fun alarmSpeakerCommandCallback(requestId: Int, isEnable: Boolean, isSuccess: Boolean) {}

            override fun changeDeviceTime(timeStamp: Long) {}

            override fun getMonitorStatusCommandCallback(requestId: Int, commandResult: Boolean) {}

            override fun hdFailed_decodeTimeout() {}

            override fun getIoTriggerCallback() {}

            override fun changeDecoderCommandCallback(requestId: Int, isSoftwareDecoder: Boolean, commandResult: Boolean) {}

            override fun getCV2StatusCommandCallback(requestId: Int, isEnable: Boolean) {}

            override fun hdFailed_decodeCreateBufferError() {}

            override fun twoWayAudioCommandCallback(requestId: Int, isON: Boolean, commandResult: Boolean) {}

            override fun hdFailed_decodeError() {}

            override fun changeMonitorStatusCommandCallback(requestId: Int, commandResult: Boolean) {}

            override fun twoWayAudioCommandArcDegreeCallback(arcDegreeValue: Int) {}

            override fun linceseExpired() {}

            override fun showTextOverlapInfos(textOverlapInfos: List<DeviceVideoInfoBaseBean.TextOverlapInfo>) {}

            override fun changeEmailStatusCommandCallback(requestId: Int, settingValue: Boolean, isSuccess: Boolean) {}

        })
    }

    /**
     * Builds an IP-camera device with web port fixed at "80", and the numeric values stored as
     * strings. It then replaces GeoDeviceManagement's whole device list with this one device, so
     * any earlier device is dropped.
     */
    private fun createDevice(
        ip: String,
        commandPort: Int,
        cameraIndex: Int,
        account: String,
        password: String
    ): MyDeviceInfoBean {

        var myDeviceInfoBean: MyDeviceInfoBean = MyDeviceInfoBean()
        myDeviceInfoBean.setIp(ip)
        myDeviceInfoBean.setCameraIndex("" + cameraIndex)
        myDeviceInfoBean.setWebPort("80")
        myDeviceInfoBean.setCommandPort("" + commandPort)
        myDeviceInfoBean.setUsername(account)
        myDeviceInfoBean.setPassword(password)
        myDeviceInfoBean.setConnectType(Constants.DEVICE_CONNECT_TYPE.DEVICE_CONNECT_TYPE_IPCAM)
        GeoDeviceManagement.clearDeviceList()
        var myDeviceInfoBeanLists: MutableList<MyDeviceInfoBean> = mutableListOf()
        myDeviceInfoBeanLists.add(myDeviceInfoBean)

        GeoDeviceManagement.setDeviceList(myDeviceInfoBeanLists)

        return myDeviceInfoBean
    }

    /* setup the liveview implement */
    private fun setLiveViewImplement(type: OneLiveView.LIVE_VIEW_DRAWING_TYPE) {
        // Debug mode turns on the first and fourth flags of setLiveViewParameter; the other four
        // are always false.
        val isImEngineer = App.isEnableDebugMode
        oneLiveViewComponent.setLiveViewParameter(
            isImEngineer,
            false,
            false,
            isImEngineer,
            false,
            false
        )

        //設定是否有行動偵測
        oneLiveViewComponent.setLiveViewImgMotionAndFpsParameter(false, false)

        //設定[drawimage]/[simple draw]動作
        oneLiveViewComponent.setLiveViewImplement(type)
    }

    /**
     * True for null, for a finishing activity, or for a destroyed one. The destroyed check runs
     * only from API 17, where isDestroyed exists.
     */
    private fun isDestroy(activity: Activity?): Boolean {
        return (activity == null || activity.isFinishing
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed))
    }

    /**
     * Fills one card slot. The texts, the colours and the backgrounds are always rewritten. The
     * face picture is redrawn only when its last 16 characters differ from the tag kept on the
     * ImageView. The slot ends hidden when selfCard is null or the face string cannot be decoded.
     */
    private fun setSelfCard(
        selfCard: ShowCardRequest.CardDetail?,
        rootViewGroup: ViewGroup,
        groupTxt: TextView,
        text1: TextView,
        text2: TextView,
        cardImageParent: ViewGroup,
        cardImage: ImageView,
        welcomeTxt: TextView
    ) {
        var isSuccessSetCard: Boolean
        selfCard?.let {
            rootViewGroup.visibility = View.VISIBLE
            // A group "VIP" is shown as "【 VIP 】".
            groupTxt.text = "【 " + it.group + " 】"
            text1.text = it.text1
            text2.text = it.text2
            welcomeTxt.text = it.welcome

            // Types 1 to 4 pick the VIP, employee, blacklist and unknown styles. Any other value,
            // 0 included, gets the visitor style.
            val multiComponent = when (it.bgColorType) {
                1 -> createResData(
                    R.drawable.card_vip_card,
                    R.drawable.card_vip_face,
                    R.color.card_vip
                )
                2 -> createResData(
                    R.drawable.card_employee_card,
                    R.drawable.card_employee_face,
                    R.color.card_employee
                )
                3 -> createResData(
                    R.drawable.card_blacklist_card,
                    R.drawable.card_blacklist_face,
                    R.color.card_blacklist
                )
                4 -> createResData(
                    R.drawable.card_unknown_card,
                    R.drawable.card_unknown_face,
                    R.color.card_unknown
                )
                else -> createResData(
                    R.drawable.card_visitor_card,
                    R.drawable.card_visitor_face,
                    R.color.card_visitor
                )
            }
            // Uses createResData's order: first the root background, second the face background,
            // third the group text colour.
            cardImageParent.setBackgroundResource(multiComponent.second)
            rootViewGroup.setBackgroundResource(multiComponent.first)
            groupTxt.setTextColor(ContextCompat.getColor(this, multiComponent.third))

            // compare the last 16 characters of the face image to skip redrawing the same picture
            val oldImgStr = cardImage.tag ?: ""
            // Tags written below hold at most 16 characters, so a stored tag comes back unchanged
            // here. Both the under-16 and exactly-16 cases return the whole string. A missing or
            // non-String tag gives "".
            val oldImageDigitString = let {
                if (oldImgStr is String) {
                    if (oldImgStr.length < 16) {
                        oldImgStr.substring(0, oldImgStr.length)
                    } else {
                        oldImgStr.substring(
                            oldImgStr.length - 16,
                            16
                        )
                    }
                } else {
                    ""
                }
            }

            // A 100-character face string yields characters 84 to 99; a shorter string is used
            // whole.
            val currentImageDigitString = run {
                if (it.faceImage.length < 16) {
                    it.faceImage.substring(0, it.faceImage.length)
                } else {
                    it.faceImage.substring(it.faceImage.length - 16, it.faceImage.length)
                }
            }

            // Both keys must be non-empty, so a blank tag or an empty face string never skips.
            // Returning here keeps the slot visible, with the text already refreshed above.
            if (oldImageDigitString.isNotEmpty() && currentImageDigitString.isNotEmpty()
                && oldImageDigitString == currentImageDigitString
            ) {
                return
            }

            // A string that cannot be turned into a bitmap gives false, and the slot is then
            // hidden below.
            isSuccessSetCard = if (it.faceImage.isNotEmpty()) {
                val bitmap = BitmapAndBase64StringToolUtil.convertStringToBitmap(it.faceImage)
                if (bitmap != null) {
                    val roundedBitmapDrawable: RoundedBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(
                            this.resources,
                            bitmap
                        )
                    // Crops the face to a circle inside its coloured frame.
                    roundedBitmapDrawable.isCircular = true
                    roundedBitmapDrawable.setAntiAlias(true)
                    cardImage.setImageDrawable(roundedBitmapDrawable)
                    // Stored so the next call with the same picture skips decoding.
                    cardImage.tag = currentImageDigitString
                    true
                } else {
                    false
                }
            } else {
                Log.w(TAG, "it.faceImage value is empty!!!!")
                // An empty face string clears the picture and tag but still counts as success, so
                // the card stays visible without a face.
                cardImage.setImageBitmap(null)
                cardImage.tag = null
                true
            }

            if (isSuccessSetCard) {
                return
            }
        }
        // Reached when selfCard is null or the face failed to decode; only the group text, first
        // text and picture are blanked here.
        rootViewGroup.visibility = View.GONE
        groupTxt.text = ""
        text1.text = ""
        cardImage.setImageBitmap(null)
    }

    private fun createResData(
        @DrawableRes rootBgDrawableId: Int,
        @DrawableRes faceBgDrawableId: Int,
        @ColorRes groupTextColorId: Int,
    ): Triple<Int, Int, Int> {
        // Returned in the order setSelfCard reads: first the root drawable, then the face
        // drawable, then the text colour.
        return Triple(rootBgDrawableId, faceBgDrawableId, groupTextColorId)
    }

    data class MultiComponent(val w: Int, val x: Int, val y: Int, val z: Int)
}
