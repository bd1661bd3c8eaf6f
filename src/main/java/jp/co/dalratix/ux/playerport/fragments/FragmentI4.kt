/*
 * Shows the data-sending permission screen with a scrollable text and a single switch. On each
 * onStart it scales the text sizes and sets the switch from PPDataModel.useAnalytics. Toggling the
 * switch stores the new value and turns both the analytics accessor and the Adjust SDK accessor on
 * or off to match.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.dalratix.ux.playerport.AdjustSDKAccesor
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel

/**
 * 「データ送信許可」画面
 *
 */
class FragmentI4 : Fragment() {


    /**
     * アナリティクス
     */
    private var analyticsAPIAccessor = AnalyticsAPIAccessor()

    // 生成
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_i4, container, false)
    }


    // 開始
    override fun onStart() {
        // This runs each time the fragment becomes visible, so the switch state and its listener
        // are set again every time.
        super.onStart()

        // 拡縮率
        for(textView in listOf<TextView>(requireView().findViewById(R.id.txt_send_data), requireView().findViewById(R.id.txt_allow_send_data))){
            Helper.scaleTextViewSize(textView)
        }
        // ScrollingMovementMethod lets the TextView scroll long text within its own bounds.
        requireView().findViewById<TextView>(R.id.txt_send_data).movementMethod = ScrollingMovementMethod()


        // 送信許可スイッチ表示
        requireView().findViewById<Switch>(R.id.sw_allow_send_data).isChecked = PPDataModel.useAnalytics
        // AdjustSDKAccesor.instance is read with a safe call, so when it is null only PPDataModel
        // and the analytics accessor are updated.
        requireView().findViewById<Switch>(R.id.sw_allow_send_data).setOnCheckedChangeListener { _, isChecked ->
            PPDataModel.useAnalytics = isChecked
            analyticsAPIAccessor.setEnable(isChecked)
            AdjustSDKAccesor.instance?.setEnable(isChecked)
        }

        // A Setting_open event is recorded on every onStart, not just the first.
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Setting_open")
    }

    companion object {

        @JvmStatic
        fun newInstance() = FragmentI4()
    }
}
