/*
 * Tracks every activity of the app to tell when the app as a whole comes back from the background,
 * then runs a basket call through the basket manager held by the Aldalio application. A counter
 * rises in onActivityStarted and falls in onActivityStopped, so a start seen while it is zero
 * marks a return. When the user was on the basket, the current screen is then refreshed or
 * replaced by MainActivityKT.
 */
package fr.aldalio.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import com.journeyapps.barcodescanner.CaptureActivity

import fr.aldalio.app.controller.MainActivityKT
import fr.aldalio.app.controller.panier.produits.controllers.PanierActivity
import fr.aldalio.app.helper.BasketManager
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.model.basket.BasketLoaderNicolas

/*
 * This class allow us to manage what we have to do when an app goes back in foreground.
 * */
class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Count of activities started and not yet stopped; zero means every activity has been stopped.
     */
    private var numStarted = 0
    /**
     * True until the first start, so the cold launch is not taken for a return from the
     * background.
     */
    private var firstLaunch = true

    /**
     * Each MainActivityKT is passed to the Aldalio application as soon as it is created; other
     * activities are ignored.
     */
    override fun onActivityCreated(activity: Activity?, bundle: Bundle?) {
        if (activity is MainActivityKT) {
            val context = activity.getApplication() as Aldalio
            context.mainActivityKTWeakReferenceSet(activity)
        }
    }

    override fun onActivityStarted(activity: Activity?) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        // Only a start from a zero count counts as a return. Example: launch sets firstLaunch to
        // false and the count to 1, Home drops it to 0, and reopening then finds 0 and runs the
        // basket step.
        if (numStarted == 0) {
            // A CaptureActivity start from a zero count is not treated as a return, and it clears
            // firstLaunch too.
            if (firstLaunch || activity is CaptureActivity) {
                firstLaunch = false
            } else {
                Log.d("Background", "App went to foreground")
                backFromBackgroundOnTheBasket(activity)
            }
        }
        // Incremented after the check, so the check sees the count from before this start.
        numStarted++
    }

    override fun onActivityResumed(activity: Activity?) {}

    override fun onActivityPaused(activity: Activity?) {}

    override fun onActivityStopped(activity: Activity?) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        numStarted--
        if (numStarted == 0) {
            Log.d("Background", "Go to background")
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, bundle: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity?) {}

    private fun backFromBackgroundOnTheBasket(activity: Activity?) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        if (activity == null) {
            return
        }

        // The basket flag is read once here and captured by the callbacks, so they act on where
        // the user was at the moment of return.
        val userIsInTheBasket: Boolean
        val app = activity.application as Aldalio
        val basketManager = app.basketManagerGet()
        userIsInTheBasket = app.userIsOnTheBasketGet()
        val userIsPaying = app.userIsOnTheBasketAndPayingGet()

        // Nothing happens without a basket manager or while the user is paying.
        if (basketManager != null && !userIsPaying) {
            if (app.userIsConnected()) {
                basketManager.synchPanier(object : BasketLoaderNicolas {
                    override fun success() {
                        if (userIsInTheBasket) {
                            killAllParentActivities(activity)
                        }
                    }

                    override fun failure() {
                        if (userIsInTheBasket) {
                            killAllParentActivities(activity)
                        }
                    }
                })
            } else {
                // Without a connected user, ajoutPanier runs only when the local basket holds at
                // least one product.
                val products = basketManager.productsGet()

                if (products.size == 0) return

                basketManager.ajoutPanier(object : BasketLoaderNicolas {
                    override fun success() {
                        if (userIsInTheBasket) {
                            killAllParentActivities(activity)
                        }
                    }

                    override fun failure() {
                        if (userIsInTheBasket) {
                            killAllParentActivities(activity)
                        }
                    }
                })
            }
        }
    }

    private fun killAllParentActivities(activity: Activity?) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        if (activity == null) {
            return
        }
        // PanierActivity and MainActivityKT refresh their current fragment; any other activity
        // starts MainActivityKT with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above an
        // existing MainActivityKT in the task.
        if (activity is PanierActivity) {
            (activity as PanierActivity).refreshFragment()
        } else if (activity is MainActivityKT) {
            (activity as MainActivityKT).refreshCurrentFragment()
        } else {
            val intent = Intent(activity, MainActivityKT::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
        }
    }
}
