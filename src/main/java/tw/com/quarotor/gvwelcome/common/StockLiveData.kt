package tw.com.quarotor.gvwelcome.common

import android.util.Log
import androidx.lifecycle.LiveData

/**
 * A string LiveData whose activity changes are only logged.
 */
class StockLiveData: LiveData<String>() {

    private val listener: (String) -> Unit = {price ->
        setValue(price)
    }

    override fun onActive() {
        Log.d("TAG", "bbb_onActive")
    }

    override fun onInactive() {
        Log.d("TAG", "bbb_onInactive")
    }

    fun changeValue(str:String) {
        // Can be called from any thread; observers get the value later on the main thread.
        postValue(str)
    }


}
