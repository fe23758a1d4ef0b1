/*
 * Hosts the basket screen: it sets the title and back button, picks the fragment instance to use,
 * calls fromProduitSet(true) on it, inflates the layout and attaches the fragment only on first
 * creation. refreshFragment then rebuilds that same fragment's view without replacing the
 * instance.
 */
package fr.aldalio.app.controller.panier.produits.controllers

import android.os.Bundle

import fr.aldalio.app.R
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelperKT

class PanierActivity : BasicAppCompatActivityNotOnTopHierarchyActivity() {

    /**
     * The activity creates one fragment instance up front, or takes the restored one after
     * recreation, so refreshFragment can detach and reattach that same object.
     */
    private var fragment: PanierFragment = PanierFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        setTitle(R.string.menu_bottom_5_basket)
        onCreateBackButton()
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored a fragment into
            // R.id.panier_fragment; adopting it makes refreshFragment act on the displayed
            // instance, with the pre-built one as fallback if none or another type is found.
            fragment = supportFragmentManager.findFragmentById(R.id.panier_fragment) as? PanierFragment ?: fragment
        }
        fragment.fromProduitSet(true)
        setContentView(R.layout.activity_panier)

        // Only on first creation; on recreation the restored fragment is already in place and
        // replacing it would swap in the unused fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.panier_fragment, fragment)
                    .commit()
        }
    }

    fun refreshFragment() {
        // Blocks the calling thread for 50 ms before the transaction is built.
        Thread.sleep(50)
        val ft = supportFragmentManager.beginTransaction()
        // Detaching and reattaching in one transaction tears down and recreates the fragment's
        // view while keeping the same fragment object and its state.
        ft.detach(fragment).attach(fragment).commit()
    }
}
