/*
 * Builds the ProgramFid screen: four fixed entries, each a row with an icon, a title and a
 * subtitle, added one by one to the programfid_ll_items container. onCreate sets the layout first,
 * then initView sets the title and back button, then fillView creates the rows, so the container
 * exists before fillView looks it up. Tapping a row calls loadJson on its ProgramFidDetail, which
 * holds that entry's JSON address.
 */
package fr.aldalio.app.controller.informations

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import fr.aldalio.app.R
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelperKT
import fr.aldalio.app.model.information.ProgramFidDetail

class ProgramFidActivity : BasicAppCompatActivityNotOnTopHierarchyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        setContentView(R.layout.activity_program_fid)
        initView()
        fillView()
    }

    private fun initView() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        title = resources.getString(R.string.program_fid_title)
        onCreateBackButton()
    }

    private fun fillView() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        // Items definition
        val items = ArrayList<ProgramFidDetail>()

        // getText keeps any styling in the status string, while getString returns the subtitle as
        // plain text; the last argument is the JSON address used on click.
        val detailClassic = ProgramFidDetail(R.drawable.ic_fidelite_classic, getText(R.string.megacarte_classic_status), getString(R.string.megacarte_classic_subtitle), "https://static.example/images/fidelite/classic.json")
        items.add(detailClassic)

        val detailStar = ProgramFidDetail(R.drawable.ic_fidelite_star, getText(R.string.megacarte_star_status), getString(R.string.megacarte_star_subtitle), "https://static.example/images/fidelite/star.json")
        items.add(detailStar)

        val detailPremium = ProgramFidDetail(R.drawable.ic_fidelite_premium, getText(R.string.megacarte_premium_status), getString(R.string.megacarte_premium_subtitle), "https://static.example/images/fidelite/premium.json")
        items.add(detailPremium)

        val detailZing = ProgramFidDetail(R.drawable.ic_fidelite_zing, getText(R.string.carte_zinc_status), getString(R.string.carte_zing_subtitle), "https://static.example/images/fidelite/zing.json")
        items.add(detailZing)

        // Items creation
        for (item in items) {
            // Passing the container with attachToRoot false returns the row unattached, so it is
            // added below with its own layout params.
            val view = layoutInflater.inflate(R.layout.list_item_fidelity, findViewById<LinearLayout>(R.id.programfid_ll_items), false)

            val tvTitle = view?.findViewById<View>(R.id.tv_title) as TextView
            val tvText = view.findViewById<View>(R.id.tv_text) as TextView
            val ivIcon = view.findViewById<View>(R.id.iv_icon) as ImageView

            // A null or empty title or text hides its TextView with GONE, so it takes no space in
            // the row.
            if (TextUtils.isEmpty(item.title)) {
                tvTitle.visibility = View.GONE
            } else {
                tvTitle.text = item.title
            }

            if (TextUtils.isEmpty(item.text)) {
                tvText.visibility = View.GONE
            } else {
                tvText.text = item.text
            }

            ivIcon.setImageDrawable(ContextCompat.getDrawable(this, item.icon))

            // The ProgramFidActivity instance is the context given to loadJson.
            view.setOnClickListener { view ->
                item.loadJson(this@ProgramFidActivity)
            }

            // Height 0 with weight 1 gives each row an equal share of the container's height in a
            // vertical LinearLayout; these margins are raw pixels, not dp.
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            layoutParams.bottomMargin = 8
            layoutParams.leftMargin = 20
            layoutParams.rightMargin = 20

            findViewById<LinearLayout>(R.id.programfid_ll_items).addView(view, layoutParams)
        }
    }
}
