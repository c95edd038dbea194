/*
 * Factory for the menu screen's ViewModel. For MenuViewModel, or any class it can be assigned to,
 * create builds a new MenuDataModel from the given PrefManager and server. Any other class throws
 * IllegalArgumentException.
 */
package tw.com.quarotor.gvwelcome.menu

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import tw.com.quarotor.gvwelcome.MyWebSocketServer
import tw.com.quarotor.gvwelcome.PrefManager

class MenuVMFactory(
    private val application: Application,
    private val pref: PrefManager,
    private val myWebSocketServer: MyWebSocketServer
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MenuViewModel::class.java)) {
            // Each ViewModel gets its own data model, and with it its own registration on the
            // server.
            val dataModel = MenuDataModel(pref, myWebSocketServer)
            return MenuViewModel(application, dataModel) as T
        }
        throw IllegalArgumentException("Unknow ViewModel Class")
    }
}
