package jp.co.dalratix.ux.playerport.fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import jp.co.dalratix.ux.playerport.Helper
import jp.co.dalratix.ux.playerport.R
import jp.co.dalratix.ux.playerport.service.faqList

import kotlinx.android.synthetic.main.fragment_j2.view.*

private const val ARG_FAQ_ID = "param1"

/**
 * A simple [Fragment] subclass.
 *
 */
class FragmentJ2 : Fragment() {
    /**
     * Stays null when no arguments were given; otherwise set in onCreate.
     */
    private var faqID: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is missing.
            faqID = it.getInt(ARG_FAQ_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_j2, container, false)
    }

    override fun  onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Helper.scaleTextViewSize(requireView().txt_faq_question)
        Helper.scaleTextViewSize(requireView().txt_faq_answer)


        // 長い回答文章が対応できるように、スクロールできるのを設定
        requireView().txt_faq_answer.setMovementMethod(ScrollingMovementMethod())



        if (faqID != null) {
            // The texts stay empty when faqList is not loaded or lacks this id.
            val faq = faqList.firstOrNull { it.id == faqID } ?: return
            // Only the question is trimmed; the answer is shown as received.
            requireView().txt_faq_question.text = faq.q.trim()

            requireView().txt_faq_answer.text = faq.a


        }

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param faqID id of the FAQ entry to show.
         * @return A new instance of fragment FragmentJ2.
         */
        @JvmStatic
        fun newInstance(faqID: Int) =
            FragmentJ2().apply {
                // Stored under the key that onCreate reads back.
                arguments = Bundle().apply {
                    putInt(ARG_FAQ_ID, faqID)
                }
            }

    }
}
