/*
 * Each screen's onCreate, through super, sets up the main-looper handler, the loading dialog, an
 * empty add-hint dialog, the permission dialog and the disconnect hint. These lateinit fields are
 * usable only after super.onCreate. Preference reads and writes go straight to DemoApplication.
 * The companion holds the most recently created screen.
 */
package com.example.hlkradartool.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.hlkradartool.R
import com.example.hlkradartool.view.AreaAddWindowHint
import com.example.hlkradartool.view.AreaGetPermissionWindow
import com.example.hlkradartool.view.LoadingDialog

/**
 * Base of the app's screens: shared dialogs, toast, preferences through DemoApplication. The
 * screens show disconnectStatusHint on "BLEDisconnect" or Bluetooth off; its button leads back to
 * the device list.
 */
open class BaseActivity : AppCompatActivity() {

    companion object {
        private var instance: BaseActivity? = null

        /**
         * Throws if called before any screen's onCreate has run. After that it returns the last
         * screen created.
         */
        fun getInstance(): BaseActivity = instance!!
    }

    lateinit var mContext: Context
    lateinit var mHandler: Handler
    lateinit var loadingDialog: LoadingDialog
    lateinit var disconnectStatusHint: AreaAddWindowHint
    lateinit var areaAddWindowHint: AreaAddWindowHint
    lateinit var areaGetPermissionWindow: AreaGetPermissionWindow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        mContext = this
        mHandler = Handler(Looper.getMainLooper())
        loadingDialog = LoadingDialog(this, R.style.dialog_style)
        areaAddWindowHint = AreaAddWindowHint(this, R.style.dialog_style, "", null, "", false, "", "")
        areaGetPermissionWindow = AreaGetPermissionWindow(this, R.style.dialog_style)
        disconnectStatusHint = AreaAddWindowHint(this, R.style.dialog_style, getString(R.string.lanya_yi_duankai),
            object : AreaAddWindowHint.PeriodListener {
                override fun refreshListener() {
                    // CLEAR_TOP together with SINGLE_TOP returns to an existing device list and
                    // finishes the screens above it, instead of stacking a new list.
                    startActivity(Intent(mContext, BLEListActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }

                override fun cancelListener() {}
            }, "", true, "", getString(R.string.que_ding))
    }

    fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun getStringBySharedPreferences(key: String): String =
        DemoApplication.getInstance().getValueBySharedPreferences(key)

    fun saveValueBySharedPreferences(key: String, value: String) {
        DemoApplication.getInstance().saveValueBySharedPreferences(key, value)
    }

    fun hideSoftInputFromWindow() {
        // Without a focused view there is no window token, so nothing is hidden.
        val view = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }
}
