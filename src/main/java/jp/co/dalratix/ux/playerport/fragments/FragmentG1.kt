/*
 * Shows a list of manual files with a search button and lets the user open, rename or delete them.
 * The search button finds the instrument whose id matches PPDataModel.topViewInstrumentID and
 * opens ActivityWebView on a support search URL, while showPDFViewer opens the same activity on
 * the bundled pdf.js viewer. editFile shows a menu that leads to renameFile or deleteFile, each
 * with its own dialog. Both change the file on disk and then tell the RecyclerView adapter to
 * refresh, and onResume refreshes the whole list whenever the screen is shown again.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import jp.co.dalratix.ux.playerport.ActivityWebView
import jp.co.dalratix.ux.playerport.AnalyticsAPIAccessor
import jp.co.dalratix.ux.playerport.EventPlayerPort_PageView
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel

/**
 * M-G1 「マニュアル・画像」画面
 *
  */
class FragmentG1 : Fragment() {


    /**
     * アナリティクス
     */
    private var analyticsAPIAccessor = AnalyticsAPIAccessor()

    // 生成
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_g1, container, false)
    }

    //　生成後
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_manual_list)
        // The RecyclerView's own size does not depend on its contents, so adapter changes don't
        // force it to measure its layout again.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // The adapter gets this fragment as its argument.
        recyclerView.adapter = RecyclerViewAdapterG1Manual(this)

        Helper.scaleTextViewSize(requireView().findViewById(R.id.btn_manual_search))
        Helper.scaleTextViewSize(requireView().findViewById(R.id.txt_title_g1))

        // 角丸の半径は既定値のまま
        requireView().findViewById<Button>(R.id.btn_manual_search).background = Helper.run { createCornerRadius(ContextCompat.getColor(activity!!,R.color.ppGreen), radii = null) }
        // The button's background is replaced above before the click handler is set, and a tap
        // runs only the search.
        requireView().findViewById<Button>(R.id.btn_manual_search).setOnClickListener{
            showManualSearchView()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance() = FragmentG1()
    }

    // 再開
    override fun onResume() {

        // 一覧再表示
        val recycler = requireView().findViewById<RecyclerView>(R.id.rv_manual_list)
        // The list is refreshed before super.onResume, so any file change made while another
        // screen was in front shows when the user returns, for example after ActivityWebView
        // closes.
        recycler.adapter?.notifyDataSetChanged()

        super.onResume()
    }

    // 検索実行
    private fun showManualSearchView(){
        // first throws NoSuchElementException if no instrument has the current
        // topViewInstrumentID, so one must be selected before the search runs.
        val instrument = PPDataModel.instrumentList.first { it.id == PPDataModel.topViewInstrumentID }
        // Uri.encode percent-encodes the model number, so spaces or symbols in it can't break the
        // k query parameter.
        val k = Uri.encode(instrument.modelNumber)
        val url = "https://support.example/support/manuals/index.html" + "?l=en&c=&k=$k"
        val intent = Intent(context, ActivityWebView::class.java)
        // ActivityWebView gets the screen id as the enum's name string: G2 for search here, and G7
        // for the PDF viewer below.
        intent.putExtra("screenID", Helper.ScreenID.G2.name)
        intent.putExtra("url", url)
        startActivity(intent)
        // Must follow startActivity: the new screen slides up while this one stays in place.
        this.activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
    }

    // PDF表示
    fun showPDFViewer(file: File){
        // The PDF's path is passed to the local pdf.js viewer page as its file query parameter.
        val url = "file:///android_asset/pdfjs/web/viewer.html?file=${file.path}"
        val intent = Intent(context, ActivityWebView::class.java)
        intent.putExtra("screenID", Helper.ScreenID.G7.name)
        intent.putExtra("url", url)
        startActivity(intent)
        this.activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
    }

    // 編集
    fun editFile(file: File){
        // The order of items sets the indices used in the click handler below: 0 is rename, 1 is
        // delete, 2 is cancel.
        val items = arrayOf(getString(R.string.alert_edit_manual_rename), getString(R.string.alert_edit_manual_delete), getString(R.string.cancel))
        val context = context!!
        val alertDialogBuilder = AlertDialog.Builder(context)

        //アナリティクス
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Docs_EditMenu_open")

        // The dialog can't be dismissed by back or an outside tap, so the user must pick one of
        // the three items.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setItems(items) { di, which ->
            when (which) {
                0 -> {
                    di.dismiss()
                    this.renameFile(file)
                }
                1 -> {
                    di.dismiss()
                    this.deleteFile(file)
                }
                else -> di.dismiss()
            }
        }
        alertDialogBuilder.create().show()
    }

    // リネーム
    private fun renameFile(file: File){
        Log.d(Helper.LOG_TAG, "Rename $file")
        var dialog: AlertDialog? = null
        // 入力ダイアログの作成
        val filenameInput = EditText(this.context)
        // The two flags are added rather than OR-ed, which gives the same value here because their
        // bits don't overlap.
        filenameInput.inputType = InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        filenameInput.hint = getString(R.string.alert_filename_hint)
        filenameInput.isSingleLine = true
        filenameInput.typeface = ResourcesCompat.getFont(context!!, R.font.roboto)
        filenameInput.onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, inFocus: Boolean) {
                if(inFocus) {
                    // The keyboard is forced visible once the field gets focus. dialog is still
                    // null until the end of renameFile, so focus arriving before then does
                    // nothing.
                    dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            }
        }
        val container = FrameLayout(context!!)
        // These are raw pixels, not dp: PADDING_60.toInt() gives 60 px of padding on each side.
        container.setPaddingRelative(Helper.PADDING_60.toInt(), 0, Helper.PADDING_60.toInt(), 0)
        container.addView(filenameInput)
        val context = context!!
        val alertDialogBuilder = AlertDialog.Builder(context)


        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Docs_rename_open")

        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(container)
        alertDialogBuilder.setMessage(R.string.alert_title_filename)
        alertDialogBuilder.setPositiveButton(R.string.ok){ di, _ ->
            val inputFilename = filenameInput.text.toString().trim()
            Log.d(Helper.LOG_TAG, "filenameInput: [$inputFilename]")
            // A blank or spaces-only entry closes the dialog and leaves the file unchanged.
            if(inputFilename.isNotEmpty()) {
                this.resetFilename(file, inputFilename)
            }
        }
        // A null listener means Cancel only closes the dialog.
        alertDialogBuilder.setNegativeButton(R.string.cancel, null)
        val createdDialog = alertDialogBuilder.create()
        createdDialog.show()
        // dialog is set only after show(), and the focus listener above reads it through a safe
        // call.
        dialog = createdDialog
    }

    // ファイル名更新
    private fun resetFilename(file: File, inputFilename: String) {
        // Helper.getManualFilename builds the new name from the user's input. It is placed in
        // PPDataModel.manualsDir with .pdf added, so the file also moves there if it was
        // elsewhere.
        val newFilename = Helper.getManualFilename(inputFilename)
        file.renameTo( File("${PPDataModel.manualsDir}/$newFilename.pdf"))
        val recycler = requireView().findViewById<RecyclerView>(R.id.rv_manual_list)
        // The whole list is refreshed, since a rename can change what any row shows.
        recycler.adapter?.notifyDataSetChanged()
    }

    // 削除
    private fun deleteFile(file: File){
        val context = context!!
        val alertDialogBuilder = AlertDialog.Builder(context)
        analyticsAPIAccessor.trackUserAction(EventPlayerPort_PageView, "Docs_delete_open")
        alertDialogBuilder.setCancelable(false)
        // The delete happens only after this second confirmation; cancelling leaves the file as it
        // is.
        alertDialogBuilder.setMessage(R.string.alert_edit_manual_delete_confirmation )
        alertDialogBuilder.setPositiveButton(R.string.ok){ _, _ ->
            Log.d(Helper.LOG_TAG, "Delete ${file.toString()}")
            // Take the row index before the file is deleted, so it still refers to the row
            // currently shown. indexOf returns -1 when file is not in the list.
            val position = PPDataModel.manualsDirFiles.indexOf(file)

            file.delete()

            val recycler = requireView().findViewById<RecyclerView>(R.id.rv_manual_list)
            // Only the row at the index taken before the delete is reported as removed, so the
            // rows after it shift up by one.
            recycler.adapter?.notifyItemRemoved(position)
        }
        alertDialogBuilder.setNegativeButton(R.string.cancel, null)
        alertDialogBuilder.create().show()
    }
}
