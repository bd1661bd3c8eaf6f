/*
 * Shows one fixed-height row per file in PPDataModel.manualsDirFiles, labelled with the file name.
 * Tapping the row asks the parent fragment to show the file in the PDF viewer, and tapping the
 * row's edit button asks it to edit the file. Row height and text size are scaled through Helper
 * once, when a row is created. Rows and item count read the shared list directly, so any change to
 * it must be followed by a notify call.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.data.PPDataModel

/**
 * Base row height before scaling
 */
private const val MANUAL_BASE_HEIGHT = 54.5f

class RecyclerViewAdapterG1Manual(private val mParentFragment: FragmentG1) : RecyclerView.Adapter<RecyclerViewAdapterG1Manual.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_g1_manual, parent, false)

        // The width fills the list, and the height is MANUAL_BASE_HEIGHT passed through
        // Helper.getScaledHeight.
        view.layoutParams = getScaledLayout()

        // Scale the manual name text
        Helper.scaleTextViewSize(view.findViewById(R.id.txt_manual_name))

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Both listeners capture this File object rather than the position, so a tap acts on the
        // file bound last.
        val file = PPDataModel.manualsDirFiles[position]
        holder.mTextView.text = file.name

        holder.mView.apply {

            // Show The PDF Viewer when user clicks on the parent view
            setOnClickListener {
                mParentFragment.showPDFViewer(file)
            }

            // Allow editing the PDF
            findViewById<Button>(R.id.btn_edit_manual).setOnClickListener {
                mParentFragment.editFile(file)
            }
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTextView: TextView = mView.findViewById(R.id.txt_manual_name)
    }

    override fun getItemCount(): Int {
        return PPDataModel.manualsDirFiles.size
    }

    private fun getScaledLayout(): LinearLayout.LayoutParams {
        // toInt truncates, so a scaled height of 81.75 becomes 81 pixels.
        val height = Helper.getScaledHeight(MANUAL_BASE_HEIGHT).toInt()
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        return LinearLayout.LayoutParams(width, height)
    }

}
