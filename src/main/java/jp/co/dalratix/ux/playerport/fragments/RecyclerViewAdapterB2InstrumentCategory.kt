/*
 * Fills one of two RecyclerViews from the activity's model prediction list. The view with id
 * rv_category1 lists the top-level predictions, and any other view lists the children of the
 * prediction at the activity's modelKindIndex. Either list is capped at five rows. When there is
 * nothing to show, getItemCount reports a single row and sets mNoResult, which onBindViewHolder
 * reads to show the "no result" text, so binding depends on the count having been taken first.
 * Each row rounds its outer ends and shows prev/next buttons that smooth-scroll the attached
 * RecyclerView to the neighbouring row.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.dalratix.ux.playerport.ActivitySceneB
import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.service.ModelPredictionInfo

// private Variables
private const val RV_MAX_ITEMS: Int = 5

/** [RecyclerView.Adapter] that can display a [ModelPredictionInfo] category. */
internal class RecyclerViewAdapterB2InstrumentCategory(
    private val mParentActivity: ActivitySceneB
) : RecyclerView.Adapter<RecyclerViewAdapterB2InstrumentCategory.ViewHolder>() {

    /**
     * This list is fetched from the activity once, at construction.
     */
    private val mValues: List<ModelPredictionInfo> = mParentActivity.modelPredictionResult
    /**
     * Set on attach; getItemCount and onBindViewHolder read its id to pick the mode, so the
     * adapter must be attached before a non-empty list is counted.
     */
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Written only by getItemCount.
     */
    private var mNoResult: Boolean = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_b2_instrument_category, parent, false)
        // category text size
        val txtCategory = view.findViewById<TextView>(R.id.txt_category)
        Helper.scaleTextViewSize(txtCategory)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        // Mode is chosen by which RecyclerView this adapter is attached to, not by the data.
        val isRvHighestRank = mRecyclerView.id == R.id.rv_category1
        var item: ModelPredictionInfo? = null
        when {
            mNoResult -> {
                // No Result for item.
            }
            isRvHighestRank -> {
                item = mValues[position]
            }
            else -> {
                item = mValues[mParentActivity.modelKindIndex].children[position]
            }
        }
        val isFirstItem = position == 0
        val isLastItem = position == itemCount - 1
        val cornerRadius = Helper.getScaledHeight(Helper.CORNER_RADIUS_8)
        if (isFirstItem || isLastItem) {
            // The first and last rows split the single-row radii between them. In the highest-rank
            // view, the first row rounds values 1–2 and the last row rounds 3–4. In the other
            // view, the first row rounds 7–8 and the last row rounds 5–6.
            val corners: FloatArray = when {
                itemCount == 1 -> {
                    // Only item
                    if (isRvHighestRank) {
                        // Highest Rank
                        floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0F, 0F, 0F, 0F)
                    } else {
                        // Instrument Type
                        floatArrayOf(0F, 0F, 0F, 0F, cornerRadius, cornerRadius, cornerRadius, cornerRadius)
                    }
                }
                isRvHighestRank -> {
                    // Highest Rank
                    if (isFirstItem) {
                        // isFirstItem
                        floatArrayOf(cornerRadius, cornerRadius, 0F, 0F, 0F, 0F, 0F, 0F)
                    } else {
                        // isLastItem
                        floatArrayOf(0F, 0F, cornerRadius, cornerRadius, 0F, 0F, 0F, 0F)
                    }
                }
                else -> {
                    // Instrument Type
                    if (isFirstItem) {
                        // isFirstItem
                        floatArrayOf(0F, 0F, 0F, 0F, 0F, 0F, cornerRadius, cornerRadius)
                    } else {
                        // isLastItem
                        floatArrayOf(0F, 0F, 0F, 0F, cornerRadius, cornerRadius, 0F, 0F)
                    }
                }
            }
            holder.mLeftView.background = Helper.createCornerRadius(Color.WHITE, radii = corners)
            // Example: with 3 rows, position 0 hides prev and position 2 hides next and the right
            // view; with 1 row, both are hidden. INVISIBLE keeps the space, so text stays aligned.
            holder.mPrevImg.visibility = if (isFirstItem) View.INVISIBLE else View.VISIBLE
            holder.mPrevBtn.visibility = holder.mPrevImg.visibility
            holder.mNextImg.visibility = if (isLastItem) View.INVISIBLE else View.VISIBLE
            holder.mNextBtn.visibility = holder.mNextImg.visibility
            holder.mRightView.visibility = holder.mNextImg.visibility
        } else {
            // Middle rows pass 0F and no radii array.
            holder.mLeftView.background = Helper.createCornerRadius(Color.WHITE, 0F, null)
            holder.mPrevImg.visibility = View.VISIBLE
            holder.mPrevBtn.visibility = holder.mPrevImg.visibility
            holder.mNextImg.visibility = holder.mPrevImg.visibility
            holder.mNextBtn.visibility = holder.mPrevImg.visibility
            holder.mRightView.visibility = holder.mPrevImg.visibility
        }
        // item stays null only in the no-result case, which falls back to the string resource.
        holder.mTextView.text =
            item?.name ?: mParentActivity.resources.getString(R.string.txt_no_result)
        // Prev Cell
        holder.mPrevBtn.setOnClickListener {
            // position is the one captured at bind, so the buttons target the row's neighbours as
            // they were then. The hidden buttons on the ends are the ones that would point past
            // the list.
            mRecyclerView.smoothScrollToPosition(position - 1)
        }
        // Next Cell
        holder.mNextBtn.setOnClickListener {
            mRecyclerView.smoothScrollToPosition(position + 1)
        }
    }

    override fun getItemCount(): Int {
        // Model list size
        var numItems: Int = when {
            mValues.isEmpty() -> {
                mNoResult = true
                1
            }
            else -> {
                mNoResult = false
                val isRvHighestRank: Boolean = mRecyclerView.id == R.id.rv_category1
                // modelKindIndex must be a valid index into mValues here and in onBindViewHolder.
                if (isRvHighestRank) mValues.size else mValues[mParentActivity.modelKindIndex].children.size
            }
        }
        // No category: show a single "no result" item
        if (numItems == 0) {
            numItems = 1
            mNoResult = true
        }
        // Display at most 5 items
        if (RV_MAX_ITEMS <= numItems) numItems = RV_MAX_ITEMS
        return numItems
    }

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val mTextView: TextView = mView.findViewById(R.id.txt_category)
        val mPrevImg: ImageView = mView.findViewById(R.id.img_prev_category)
        val mNextImg: ImageView = mView.findViewById(R.id.img_next_category)
        val mPrevBtn: Button = mView.findViewById(R.id.btn_prev_category)
        val mNextBtn: Button = mView.findViewById(R.id.btn_next_category)
        val mLeftView: View = mView.findViewById(R.id.view_left)
        val mRightView: View = mView.findViewById(R.id.view_right)
    }
}
