/*
 * Lists the parent fragment's modelNumberFilter strings as pressable rows. Tapping a row copies
 * its text into the fragment's model number field, drops focus from the field, hides the keyboard
 * and hides the list. The adapter keeps no data of its own, and getItemCount and onBindViewHolder
 * both read the same list, so the parent must notify the adapter after it changes
 * modelNumberFilter.
 */
package jp.co.dalratix.ux.playerport.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R

class RecyclerViewAdapterB3ModelNumber(private val mParentFragment: FragmentB3) : RecyclerView.Adapter<RecyclerViewAdapterB3ModelNumber.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_b3_model_number, parent, false)
        // The background is set once when the row is created, not on each bind, so recycled rows
        // keep their pressed highlight.
        view.background = getSLDBackground()

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val modelName = mParentFragment.modelNumberFilter[position]
        holder.mTextView.text = modelName

        holder.mView.setOnClickListener {
            val modelNumberField = mParentFragment.view!!.findViewById<EditText>(R.id.editText_model_num)
            // The text is read from the holder at tap time, so it matches whatever position the
            // holder was last bound to.
            modelNumberField.setText(holder.mTextView.text)
            modelNumberField.clearFocus()
            Helper.hideKeyboard(mParentFragment.activity)

            val recyclerView = mParentFragment.view!!.findViewById<RecyclerView>(R.id.rv_model_number_list)
            // INVISIBLE keeps the list's layout space, unlike GONE.
            recyclerView.visibility = View.INVISIBLE
        }
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mTextView: TextView = mView.findViewById(R.id.textView)
    }

    override fun getItemCount(): Int {
        return mParentFragment.modelNumberFilter.size
    }

    /**
     * StateListDrawable uses the first state set that matches. The pressed entry must therefore
     * come before the empty set, which matches every state; if the two were swapped, rows would
     * never turn light gray.
     */
    private fun getSLDBackground(): StateListDrawable {
        val context = mParentFragment.context!!
        val listPressedColor = Color.LTGRAY
        val listNormalColor = ContextCompat.getColor(context, R.color.gray3)

        val normalDrawable: Drawable = ColorDrawable(listNormalColor)
        val selectedDrawable: Drawable = ColorDrawable(listPressedColor)

        val sld = StateListDrawable()
        sld.addState(intArrayOf(android.R.attr.state_pressed), selectedDrawable)
        sld.addState(intArrayOf(), normalDrawable)
        return sld
    }
}
