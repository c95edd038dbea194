/*
 * Factory for the main screen's ViewModel. For MainViewModel, or any class it can be assigned to,
 * create builds a new MainDataModel from the given PrefManager and server and wraps it. Any other
 * class throws IllegalArgumentException.
 */
package tw.com.quarotor.gvwelcome.main

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import tw.com.quarotor.gvwelcome.MyWebSocketServer
import tw.com.quarotor.gvwelcome.PrefManager

class MainVMFactory(
    private val application: Application,
    private val pref: PrefManager,
    private val myWebSocketServer: MyWebSocketServer
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            val dataModel = MainDataModel(pref, myWebSocketServer)
            return MainViewModel(application, dataModel) as T
        }
        throw IllegalArgumentException("Unknow ViewModel Class")
    }
}
