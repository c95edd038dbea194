/*
 * Turns MainDataModel's callbacks into LiveData for the main screen. The init block makes this
 * object the data model's listener, and onCleared unregisters the data model from the server. Each
 * callback uses postValue, which may be called from any thread and delivers on the main thread. If
 * several posts land before delivery, observers see only the latest one.
 */
package tw.com.quarotor.gvwelcome.main

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import tw.com.quarotor.gvwelcome.common.SingleLiveEvent
import tw.com.quarotor.gvwelcome.request.LoginRequest
import tw.com.quarotor.gvwelcome.request.ShowCardRequest
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import tw.com.quarotor.gvwelcome.request.UpdateTimeRequest
import tw.com.quarotor.gvwelcome.response.ResponseBase

class MainViewModel(
    application: Application,
    private val dataModel: MainDataModel
) :
    AndroidViewModel(application),
    MainDataModel.OnDataReadyCallback {

    val TAG = this::class.java.simpleName

    // FIXME: need to check whether these can be re-used??
    val errorState = SingleLiveEvent<Throwable>()

    // Requests received through the WebSocket server.
    val loginRequest: MutableLiveData<LoginRequest> = MutableLiveData()
    val updateTimeRequest: MutableLiveData<UpdateTimeRequest> = MutableLiveData()
    val updateBgRequest: MutableLiveData<UpdateBgRequest> = MutableLiveData()
    val showCardRequest: MutableLiveData<ShowCardRequest> = MutableLiveData()
    val onCloseStatus= MutableLiveData<Unit>()

    init {
        // Replaces any listener set earlier, since dataReadyCallback holds just one.
        dataModel.dataReadyCallback = this
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("TAG", "aaa_MainViewModel_onCleared")
        // Undoes the server registration that the data model made when it was built.
        dataModel.clearMyWebSocketServerCallback()
    }

    override fun onLogin(request: LoginRequest, response: ResponseBase) {
        // The response argument is not passed on; only the request reaches observers.
        loginRequest.postValue(request)
    }

    override fun onUpdateTime(request: UpdateTimeRequest) {
        updateTimeRequest.postValue(request)
    }

    override fun onUpdateBg(request: UpdateBgRequest) {
        updateBgRequest.postValue(request)
    }

    override fun onShowCard(request: ShowCardRequest) {
        showCardRequest.postValue(request)
    }

    override fun onClose() {
        onCloseStatus.postValue(Unit)
    }

    /**
     * Pushes the server's last background into updateBgRequest as if it had just arrived. When the
     * server holds none, nothing is posted.
     */
    fun getBgInfo() {
        dataModel.getBgInfo()?.let {
            updateBgRequest.postValue(it)
        }
    }

    /**
     * Read again on each access. It is never null, because the data model falls back to
     * HORIZONTAL_16_9_LIVE.
     */
    val lastLayoutOrientation: UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM?
        get() = dataModel.getLastLayoutOrientation()
}
