/*
 * Builds a fixed list of title and description pairs from two parallel arrays once, at
 * construction, and shows each pair as one row with two text views.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.model.SignUpStrings

class SignUpViewAdapter(context: Context, titleList: Array<String>, descriptionList: Array<String>) : RecyclerView.Adapter<SignUpViewAdapter.SignUpListViewHolder>() {

    private var signUpStrings: List<SignUpStrings>? = null
    private var layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    init {
        signUpStrings = getStrings(titleList, descriptionList)
    }

    /**
     * Pairs entries by index while walking the title array, so descriptionList must be at least as
     * long as titleList or an ArrayIndexOutOfBoundsException is thrown; for example, 3 titles with
     * 4 descriptions give 3 rows and the fourth description is ignored.
     */
    private fun getStrings(titleList: Array<String>, descriptionList: Array<String>): ArrayList<SignUpStrings>{
        val signUpStringsList: ArrayList<SignUpStrings> = ArrayList()
        for(i in 0 until titleList.size){
            var str = SignUpStrings()
            str.title = titleList[i]
            str.description = descriptionList[i]
            signUpStringsList.add(str)
        }
        return signUpStringsList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignUpListViewHolder {
        val view = layoutInflater.inflate(R.layout.list_item_sign_up_view, parent, false)
        return SignUpListViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The list is filled in init, so the null fallback to 0 rows does not apply after
        // construction.
        return signUpStrings?.size ?: 0
    }

    override fun onBindViewHolder(holder: SignUpListViewHolder, position: Int) {
        holder.fillData(signUpStrings?.get(position))
    }

    class SignUpListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var tvTitle: TextView = itemView.findViewById(R.id.sign_up_view_list_item_title_tv)
        private var tvDescription: TextView = itemView.findViewById(R.id.sign_up_view_list_item_description_tv)

        /**
         * Null-safe, so a null entry clears both the title and the description.
         */
        fun fillData(signUpStrings: SignUpStrings?){
            tvTitle.text = signUpStrings?.title
            tvDescription.text = signUpStrings?.description
        }
    }
}
