/*
 * Lists FAQ questions in fixed-height rows. While isFiltering is true the rows come from the
 * parent fragment's faqFilter, and otherwise from the global faqList; tapping a row passes its id
 * to showFAQDetail. While filtering, the first case-insensitive match of filterText in each
 * question is coloured ppGreen. getItemCount and onBindViewHolder choose the list with the same
 * test, so isFiltering, faqFilter and filterText must all be updated before the parent notifies
 * the adapter; otherwise positions and counts refer to different lists.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.service.faqList

/**
 * Base row height before scaling
 */
private const val FAQ_BASE_HEIGHT = 54.5f

/**
 * Rows show either the parent's faqFilter or the full FAQ list, depending on isFiltering.
 */
class RecyclerViewAdapterJ1FAQ(
    private val mParentFragment: FragmentJ1
) : RecyclerView.Adapter<RecyclerViewAdapterJ1FAQ.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_j1_faq, parent, false)

        view.layoutParams = getScaledLayout()

        // Scale the Question Text
        Helper.scaleTextViewSize(view.findViewById(R.id.faq_question))

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Check if we're dealing with filter
        val faqData = if (mParentFragment.isFiltering) {
            mParentFragment.faqFilter
        } else {
            faqList
        }

        val listItem = faqData[position]
        // The question is trimmed before it is matched and shown, so the span indices refer to the
        // trimmed text.
        val questionText = listItem.q!!.trim()

        if (!mParentFragment.isFiltering) {
            holder.mTextView.text = questionText
        } else {
            // Highlight the filter text within the question
            val filterText = mParentFragment.filterText
            // The match ignores case. For the question "How to connect" and the filter "Conn",
            // start is 7 and end is 11, so "conn" is coloured.
            val start = questionText.indexOf(filterText, 0, true)
            val end = filterText.length + start
            val highlightColor = ContextCompat.getColor(mParentFragment.context!!, R.color.ppGreen)
            val sb: Spannable = SpannableString(questionText)
            val fcs = ForegroundColorSpan(highlightColor)
            sb.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.mTextView.text = sb
        }

        // The captured listItem id is used, not the position at tap time.
        holder.mView.setOnClickListener {
            mParentFragment.showFAQDetail(listItem.id)
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTextView: TextView = mView.findViewById(R.id.faq_question)
    }

    override fun getItemCount(): Int {
        // This must use the same test as onBindViewHolder, or the count and the bound rows will
        // come from different lists.
        val faqData = if (mParentFragment.isFiltering) {
            mParentFragment.faqFilter
        } else {
            faqList
        }

        return faqData.size
    }

    private fun getScaledLayout(): LinearLayout.LayoutParams {
        val height = Helper.getScaledHeight(FAQ_BASE_HEIGHT).toInt()
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        return LinearLayout.LayoutParams(width, height)
    }
}
