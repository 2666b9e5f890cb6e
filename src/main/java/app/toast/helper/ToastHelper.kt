/*
 * App-wide toast: shows a short toast of a text or a string resource on the main thread, using the
 * application context handed to init once at start.
 */
package app.toast.helper

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {

    private lateinit var application: Application
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun init(application: Application) {
        this.application = application
    }

    fun showText(text: CharSequence) {
        mainHandler.post { Toast.makeText(application, text, Toast.LENGTH_SHORT).show() }
    }

    fun showStringRes(@StringRes resId: Int) {
        showText(application.getString(resId))
    }
}
