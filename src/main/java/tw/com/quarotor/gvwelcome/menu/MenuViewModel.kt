/*
 * Turns callbacks from MenuDataModel and calls from the menu screen into LiveData values that the
 * screen observes. The init block registers this instance as the data model's callback, and
 * onCleared asks the data model to clear its server callback. Callbacks publish with postValue, so
 * they can arrive off the main thread. Screen-driven methods query the data model and publish the
 * result. Those that use setValue must be called on the main thread.
 */
package tw.com.quarotor.gvwelcome.menu

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import tw.com.quarotor.gvwelcome.common.SingleLiveEvent
import tw.com.quarotor.gvwelcome.request.LoginRequest
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import tw.com.quarotor.gvwelcome.request.UpdateTimeRequest
import tw.com.quarotor.gvwelcome.response.ResponseBase
import tw.com.quarotor.gvwelcome.response.ResponseErrorCode
import tw.com.quarotor.gvwelcome.utils.WifModuleUtil

class MenuViewModel(private val myApplication: Application, private val dataModel: MenuDataModel): AndroidViewModel(myApplication),
    MenuDataModel.OnDataReadyCallback {

    /**
     * Registering here means data model events reach this instance from construction until
     * onCleared.
     */
    init {
        Log.d("TAG", "aaa_MenuViewModel_init")
        dataModel.dataReadyCallback = this
    }

    val TAG = javaClass.simpleName

    /**
     * Plain flag flipped by changeIsShowConnectInfo; isShowConnectInfoStatus only mirrors it when
     * getIsShowConnectInfo runs.
     */
    var isShowConnectInfo = false

    val loginRequest = MutableLiveData<LoginRequest>()
    val getAuthCodeRequest = MutableLiveData<String>()
    val updateTimeRequest = MutableLiveData<UpdateTimeRequest>()
    val updateBgRequest = MutableLiveData<UpdateBgRequest>()        // 背景

    val isShowConnectInfoStatus = MutableLiveData<Boolean>()       // 狀態顯示 or not
    val mobileIpAddressStatus = MutableLiveData<String>()           // mobile 的 ip address
    val connectionInfoStatus = MutableLiveData<ConnectionInfo>()    // 連線配對資訊
    val autoGoToNextPage = SingleLiveEvent<Boolean>()               // 收到 bg info 後觸發
    val isGoToDebugMode = MutableLiveData<Boolean>()
    val showDebugMsg = SingleLiveEvent<String>()


    enum class PairStatus {
        PAIRED, NO_PAIR
    }


    override fun onCleared() {
        Log.d(TAG, "aaa_MenuViewModel_onCleared")
        super.onCleared()
        dataModel.clearMyWebSocketServerCallback()
    }

    /**
     * Only an OK error code publishes PAIRED; a failure is only logged, so observers keep whatever
     * connection state they last had.
     */
    override fun onLogin(request: LoginRequest, response: ResponseBase) {
        if (ResponseErrorCode.OK == response.error) {
            connectionInfoStatus.postValue(ConnectionInfo(PairStatus.PAIRED, dataModel.getConnectedInfo()))
        } else {
            Log.d(TAG, "pair 失敗!!")
        }
    }

    /**
     * Time updates are dropped rather than held when nothing is actively observing.
     */
    override fun onUpdateTime(request: UpdateTimeRequest) {
        if (updateTimeRequest.hasActiveObservers()) {
            updateTimeRequest.postValue(request)
        }
    }

    /**
     * Background info both updates observers and fires a one-shot event for moving to the next
     * page.
     */
    override fun onUpdateBg(request: UpdateBgRequest) {
        updateBgRequest.postValue(request)

        Log.d(TAG, "   aaa_autoGoToNextPage")
        autoGoToNextPage.postValue(true)
    }

    override fun onClose() {
        connectionInfoStatus.postValue(ConnectionInfo(PairStatus.NO_PAIR, dataModel.getConnectedInfo()))
    }

    override fun showDebugMsg(debugMsg: String) {
        showDebugMsg.postValue(debugMsg)
    }

    /**
     * The auth code goes out with setValue, so this runs on the main thread; connection info is
     * then posted as NO_PAIR.
     */
    fun reset() {
        dataModel.resetSetting()
        getAuthCodeRequest.setValue(dataModel.getAuthCode())
        connectionInfoStatus.postValue(ConnectionInfo(PairStatus.NO_PAIR, dataModel.getConnectedInfo()))
    }

    fun getAuthCode() {
        getAuthCodeRequest.setValue(dataModel.getAuthCode())
    }

    /**
     * Pair status comes from isConnected, while the details always come from getConnectedInfo.
     */
    fun getConnectedInfo() {
        if (dataModel.isConnected()) {
            connectionInfoStatus.postValue(ConnectionInfo(PairStatus.PAIRED, dataModel.getConnectedInfo()))
        } else {
            connectionInfoStatus.postValue(ConnectionInfo(PairStatus.NO_PAIR, dataModel.getConnectedInfo()))
        }
    }

    /**
     * A null result leaves updateBgRequest unchanged.
     */
    fun getBgInfo() {
        val bgInfo = dataModel.getBgInfo()
        if (bgInfo != null) {
            updateBgRequest.postValue(bgInfo)
        }
    }

    val lastLayoutOrientation : UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM?
        get() = dataModel.getLastLayoutOrientation()

    /**
     * Adds the second lookup's address to the collection from the first and posts them joined by
     * ", ", so two addresses become "first, second".
     */
    fun getMobileIpAddress() {
        val localIpAddressSet = WifModuleUtil.getLocalIpAddress()
        localIpAddressSet.add(WifModuleUtil.getLocalIpAddress_new(myApplication))
        mobileIpAddressStatus.postValue(localIpAddressSet.joinToString(", "))
    }

    /**
     * Each call also bumps the debug click counter; its boolean result drives isGoToDebugMode
     * until resetGoToDebugClickCounter starts the count over.
     */
    fun getIsShowConnectInfo() {
        isShowConnectInfoStatus.setValue(isShowConnectInfo)
        isGoToDebugMode.setValue(dataModel.addGoToDebugClickCounter())
    }

    fun resetGoToDebugClickCounter() {
        dataModel.resetGoToDebugClickCounter()
    }

    /**
     * Toggling republishes through getIsShowConnectInfo, so every toggle also counts toward debug
     * mode.
     */
    fun changeIsShowConnectInfo() {
        isShowConnectInfo = !isShowConnectInfo
        getIsShowConnectInfo()
    }

    /**
     * Routed through the callback method so the message goes out as a one-shot event.
     */
    fun getDebugMsg() {
        showDebugMsg(dataModel.getDebugMsg())
    }

    data class ConnectionInfo(val pairStatus: PairStatus, val info: Pair<String, String>)
}
