/*
 * Turns a JSON action description (name, target, title) into an ActionHomeType, and performs it
 * when fireAction is called with a host activity. Most types simply start an activity and pass the
 * target as an extra or URI, while SHOW_PRODUCT and SHOW_VIDEO first fetch data over the network.
 * The video path is a chain of asynchronous callbacks: getCedemoAccesToken posts client
 * credentials and reads an access_token from the XML reply, getCedemoVideos searches with that
 * token, openVideo reads the chosen video's Url and Logging entries, and launchVideo picks one URL
 * by connection type. The product path shows a loading dialog, which the request's onFinish
 * callback dismisses.
 */
package fr.aldalio.app.model.jsonView

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import fr.aldalio.app.AldalioDatas
import fr.aldalio.app.controller.accueil.WebTVActivity
import fr.aldalio.app.controller.catalogue.CatalogueSearchResultActivity
import fr.aldalio.app.controller.catalogue.AldalioVideoPlayerActivity
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity
import fr.aldalio.app.controller.informations.InfosWebViewActivity
import fr.aldalio.app.helper.JSONHelper
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.AldalioClient
import fr.aldalio.app.helper.AldalioHelper
import fr.aldalio.app.helper.OpenLinkingHelper
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.helper.UrlHelper
import fr.aldalio.app.model.product.Produit
import fr.aldalio.app.view.LoadingDialogFragment
import fr.aldalio.app.view.jsonView.JSONActivity
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.Serializable
import java.util.HashMap
import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 *
 * @param json the JSON representing the Action
 */
class JSONAction @Throws(JSONException::class) constructor(json: JSONObject?) {
    /**
     * Action parameter from the JSON "target" key. Its meaning depends on the type: a page URL, a
     * product reference, a video code, a catalogue query fragment or a JSON page URL.
     */
    private var target: String? = null
    private var title: String? = null
    /**
     * Stays NONE when the constructor receives null JSON, so fireAction then does nothing.
     */
    private var action = ActionHomeType.NONE
    /**
     * Created only when JSON is given; only the product action shows and dismisses it.
     */
    private var loadingView: LoadingDialogFragment? = null

    /**
     * With null JSON every field keeps its default: target and title stay null and the action
     * stays NONE.
     */
    init {
        if (json != null) {
            val actionName = JSONHelper.getString(json, JSONActionConstants.ELEMENT_ACTION_NAME, "")
            this.action = homeActionTypeGet(actionName)
            this.target = JSONHelper.getString(json, JSONActionConstants.ELEMENT_ACTION_TARGET)
            this.title = JSONHelper.getString(json, JSONActionConstants.ELEMENT_ACTION_TITLE)
            this.loadingView = LoadingDialogFragment.newInstance("")
        }
    }

    /**
     * @return the action type of the object
     *
     * @see ActionHomeType
     */
    fun typeGet(): ActionHomeType {
        return action
    }

    fun targetGet(): String? {
        return target
    }

    /**
     * Matches the name exactly and case-sensitively against the JSONActionConstants strings. For
     * example, "showProduct" gives SHOW_PRODUCT, while "ShowProduct" or any unknown name falls
     * through to NONE.
     */
    private fun homeActionTypeGet(actionName: String): ActionHomeType {
        when (actionName) {
            JSONActionConstants.getURL -> return ActionHomeType.GET_URL
            JSONActionConstants.searchCatalogue -> return ActionHomeType.SEARCH_CATALOGUE
            JSONActionConstants.showJSONView -> return ActionHomeType.SHOW_JSON_VIEW
            JSONActionConstants.showProduct -> return ActionHomeType.SHOW_PRODUCT
            JSONActionConstants.showURL -> return ActionHomeType.SHOW_URL
            JSONActionConstants.showVideo -> return ActionHomeType.SHOW_VIDEO
        }
        return ActionHomeType.NONE
    }

    /**
     * Dispatches on the type parsed at construction. parentActivity is the context for every
     * Intent, and the asynchronous actions also capture it in their callbacks to start later
     * activities.
     */
    fun fireAction(parentActivity: AppCompatActivity) {
        when (this.action) {
            ActionHomeType.GET_URL -> getURLAction(parentActivity)
            ActionHomeType.SHOW_PRODUCT -> showProductAction(parentActivity)
            ActionHomeType.SHOW_VIDEO -> showVideoAction(parentActivity)
            ActionHomeType.SHOW_URL -> showURLAction(parentActivity)
            ActionHomeType.SEARCH_CATALOGUE -> searchCatalogueAction(parentActivity)
            ActionHomeType.SHOW_JSON_VIEW -> showJSONViewAction(parentActivity)
            ActionHomeType.NONE -> {
            }
        }//Do nothing
    }

    /**
     * Shows the dialog only when the activity has a fragment manager and a dialog exists, which
     * happens only for an action built from non-null JSON.
     */
    private fun loadingViewShow(parentActivity: AppCompatActivity) {
        val fm = parentActivity.supportFragmentManager
        if (fm != null) {
            if (this.loadingView != null && this.loadingView != null) {
                loadingView!!.show(fm, "")
            }
        }
    }

    /**
     * Called from the product request's onFinish callback so that the dialog shown by
     * loadingViewShow goes away.
     */
    private fun loadingViewHide() {
        if (this.loadingView != null) {
            loadingView!!.dismiss()
        }
    }

    /**
     * Opens the in-app web view and passes the target as the URL extra and the title as the title
     * extra.
     */
    private fun getURLAction(parentActivity: AppCompatActivity) {
        val infosWebView = Intent(parentActivity, InfosWebViewActivity::class.java)
        infosWebView.putExtra("urlWebViewKeyURL", this.target)
        infosWebView.putExtra("urlWebViewKeyTitle", this.title)
        parentActivity.startActivity(infosWebView)
    }

    /**
     * Looks up the product whose reference is the target. The detail page opens only when the
     * reply's error object passes AldalioHelper.isJsonValid and at least one product is returned.
     * Only the first product is used, built together with the editeurs, plateformes and linksDLC
     * arrays of the same reply.
     */
    private fun showProductAction(parentActivity: AppCompatActivity) {
        //Show Loading view
        this.loadingViewShow(parentActivity)

        UrlHelper.with(parentActivity)
                .withProgressDialog("Produit", null)
                .getProductByRef(target, parentActivity.application, object : UrlHelper.UrlHelperListener {
                    override fun onSuccess(json: String) {
                        try {
                            // getJSONObject and getJSONArray throw JSONException when a key is
                            // missing, and the catch below turns that into a printed stack trace
                            // with no navigation.
                            val allProducts = JSONObject(json)
                            if (AldalioHelper.isJsonValid(allProducts.getJSONObject("error"))) {
                                val editeursArray = allProducts.getJSONArray("editeurs")
                                val plateformesArray = allProducts.getJSONArray("plateformes")
                                val dlcArray = allProducts.getJSONArray("linksDLC")
                                val produitsArray = allProducts.getJSONArray("produits")
                                // An empty produits array ends the action without opening
                                // anything.
                                if (produitsArray.length() > 0) {
                                    val produit = Produit(produitsArray.getJSONObject(0), editeursArray, plateformesArray, dlcArray)
                                    val produitDetails = Intent(parentActivity, ProduitDetailActivity::class.java)
                                    val bundle = Bundle()
                                    // putSerializable requires Produit to be Serializable so it
                                    // can travel in the Intent bundle.
                                    bundle.putSerializable("produit", produit)
                                    produitDetails.putExtras(bundle)
                                    parentActivity.startActivity(produitDetails)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onFailure(e: Throwable) {}

                    // Runs once the request ends, so the loading dialog shown at the start of
                    // showProductAction is dismissed.
                    override fun onFinish() {
                        loadingViewHide()
                    }
                })
    }

    /**
     * A null target skips the network requests entirely. Otherwise the target is the video code,
     * which later picks the credential pair, the search mode and the screen that opens.
     */
    private fun showVideoAction(parentActivity: AppCompatActivity) {
        if (target != null) {
            getCedemoAccesToken(parentActivity, target!!)
        }
    }

    /**
     * Hands the target URI to whatever app handles ACTION_VIEW for it, typically a browser.
     */
    private fun showURLAction(parentActivity: AppCompatActivity) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(this.target))
        parentActivity.startActivity(browserIntent)
    }

    /**
     * Builds the search URL by appending "&" and the target to AldalioDatas.getCatalogue, so the
     * target is used as a query-string fragment. For example, the target "q=mario" gives base +
     * "&q=mario".
     */
    private fun searchCatalogueAction(parentActivity: AppCompatActivity) {
        if (target != null) {
            OpenLinkingHelper.rubriqueSet(parentActivity.baseContext, target!!)
        }

        val urlUsed = StringBuilder(AldalioDatas.getCatalogue)
        urlUsed.append("&")
        urlUsed.append(this.target)
        val userLocation = AldalioHelper.getUserLocation()
        // The shop list for the user's location is appended as a maglist parameter only when the
        // helper returns one; otherwise the search runs without it.
        val magList = AldalioHelper.getMagListByLocation("recherche_mot_clef", userLocation, parentActivity.application)
        if (magList != null) {
            urlUsed.append("&maglist=")
            urlUsed.append(magList)
        }

        // The finished URL and the title go to CatalogueSearchResultActivity as the bundle strings
        // "urlUsed" and "title".
        val resultsCatalogue = Intent(parentActivity, CatalogueSearchResultActivity::class.java)
        val bundle = Bundle()
        bundle.putString("urlUsed", urlUsed.toString())
        bundle.putString("title", title)
        resultsCatalogue.putExtras(bundle)
        parentActivity.startActivity(resultsCatalogue)
    }

    /**
     * Opens another JSONActivity on the page whose URL is the target, so JSON pages can lead to
     * further JSON pages.
     */
    private fun showJSONViewAction(parentActivity: AppCompatActivity) {
        val jsonViewIntent = Intent(parentActivity, JSONActivity::class.java)
        jsonViewIntent.putExtra("EXTRA_URL", target)
        parentActivity.startActivity(jsonViewIntent)
    }

    /**
     * getCedemoAccesToken : Get the access Token to request cedemo service
     * @param parentActivity
     * @param codeVideo is code to know if client want to get videos list or video page

     */
    private fun getCedemoAccesToken(parentActivity: AppCompatActivity, codeVideo: String) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        val params = RequestParams()
        // The code "tv" selects the TV credential pair and any other code selects the default
        // pair; getCedemoVideos repeats the same test to choose between playlist and single-video
        // handling.
        params.put("grant_type", "client_credentials")
        params.put("client_id", if (codeVideo == "tv") "YOUR_CEDEMO_TV_CLIENT_ID" else "YOUR_CEDEMO_CLIENT_ID")
        params.put("client_secret", if (codeVideo == "tv") "YOUR_CEDEMO_TV_CLIENT_SECRET" else "YOUR_CEDEMO_CLIENT_SECRET")

        Log.d("URL", "https://api.cedemo.com/get_token")

        // The post is asynchronous and the token exists only inside onSuccess, which is why the
        // video search is started from there.
        AldalioClient.post("https://api.cedemo.com/get_token", params, object : AsyncHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                val serverResponse = String(responseBody)
                try {
                    var stringAccessToken = ""
                    //Recuperation du token d'accès
                    val parserFactory = XmlPullParserFactory.newInstance()
                    val tokenXmlPullParser = parserFactory.newPullParser()
                    tokenXmlPullParser.setInput(ByteArrayInputStream(serverResponse.toByteArray()), "UTF-8")
                    // This first nextTag moves onto the root element, so the loop below walks the
                    // root's child elements.
                    tokenXmlPullParser.nextTag()
                    while (tokenXmlPullParser.nextTag() == XmlPullParser.START_TAG) {
                        if (tokenXmlPullParser.name == "access_token") {
                            stringAccessToken = tokenXmlPullParser.nextText()
                            tokenXmlPullParser.nextTag()
                        }
                        // Stopping at the first non-empty token means any later access_token
                        // element is never read.
                        if (stringAccessToken.isNotEmpty()) {
                            break
                        }
                    }
                    //Appel à getVideo
                    getCedemoVideos(parentActivity, stringAccessToken, codeVideo)
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            // A failed token request only logs the message, so no video screen opens.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                Log.d("token", error.localizedMessage)
            }
        })
    }

    /**
     * getCedemoVideos : Get the list of videos.
     */
    private fun getCedemoVideos(parentActivity: AppCompatActivity, accessToken: String, codeVideo: String) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        var url = "https://api.cedemo.com/video/search?" + "search_mode="
        // "tv" searches a playlist. Other codes longer than six characters are searched as ean and
        // shorter ones as sku: a 13-character code gives ean, a 6-character code gives sku.
        url += if (codeVideo == "tv") "playlist" else if (codeVideo.length > 6) "ean" else "sku"
        url += "&device_id=" + AldalioHelper.getDeviceId(parentActivity)
        url += "&access_token=$accessToken"
        url += "&search_filter=$codeVideo"
        // The token is replaced by *** in the logged URL so its value never reaches the log.
        Log.d("URL", url.replace("&access_token=$accessToken", "&access_token=***"))

        AldalioClient.get(url, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                val serverResponse = String(responseBody)
                try {
                    val parser = XmlPullParserFactory.newInstance().newPullParser()
                    parser.setInput(ByteArrayInputStream(serverResponse.toByteArray()), "UTF-8")
                    // parseVideos turns the reply into a list of string maps, and openVideo later
                    // reads the VideoGet key from one of them.
                    val videos = AldalioHelper.parseVideos(parser)
                    // For "tv" the whole list goes to WebTVActivity as a Serializable extra. For
                    // any other code only the last video in the list is opened, and an empty list
                    // opens nothing.
                    if (codeVideo == "tv") {
                        val intentWebTV = Intent(parentActivity, WebTVActivity::class.java)
                        intentWebTV.putExtra("WebTV", videos as Serializable)
                        parentActivity.startActivity(intentWebTV)
                    } else {
                        if (videos.size > 0) openVideo(parentActivity, videos[videos.size - 1])
                    }
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                if (error != null) {
                    Log.d("videos", "Bug : " + error.localizedMessage)
                }
            }
        })
    }

    /**
     * openVideo : Get the video urls and the logging urls of the video, then launch it.
     */
    private fun openVideo(parentActivity: AppCompatActivity, video: HashMap<String, String>) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        // Fetches the description of the chosen video from its VideoGet URL.
        AldalioClient.get(video["VideoGet"], object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                val serverResponse = String(responseBody)
                try {
                    val parser = XmlPullParserFactory.newInstance().newPullParser()
                    parser.setInput(ByteArrayInputStream(serverResponse.toByteArray()), "UTF-8")

                    val apk = LinkedList<String>()
                    val logging = LinkedList<HashMap<String, String>>()

                    // Each Url element adds one playable URL in document order, and each Logging
                    // element adds one map of tracking URLs. When the reply pairs them,
                    // launchVideo can therefore match a URL and its logging map by index.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if (parser.name == "Url") {
                            apk.add(parser.nextText())
                            // Moves on to the end tag only if nextText did not already leave the
                            // parser there.
                            if (parser.eventType != XmlPullParser.END_TAG) {
                                parser.nextTag()
                            }
                        } else if (parser.name == "Logging") {
                            val loggingUrl = HashMap<String, String>()
                            // Reads each child of Logging: the five known tracking keys are
                            // stored, and the text of any other child is consumed and dropped.
                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                when (parser.name) {
                                    "Start" -> loggingUrl["Start"] = parser.nextText()
                                    "FirstQuartile" -> loggingUrl["FirstQuartile"] = parser.nextText()
                                    "SecondQuartile" -> loggingUrl["SecondQuartile"] = parser.nextText()
                                    "ThirdQuartile" -> loggingUrl["ThirdQuartile"] = parser.nextText()
                                    "Complete" -> loggingUrl["Complete"] = parser.nextText()
                                    else -> parser.nextText()
                                }
                                if (parser.eventType != XmlPullParser.END_TAG) {
                                    parser.nextTag()
                                }
                            }
                            parser.nextTag()
                            logging.add(loggingUrl)
                        }
                    }
                    // The player is launched only when at least one Url element was found.
                    if (apk.size > 0) {
                        launchVideo(parentActivity, apk, logging)
                    }
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable) {
                error.printStackTrace()
            }
        })
    }

    /**
     * launchVideo : Launch video thanks intent
     */
    private fun launchVideo(parentActivity: AppCompatActivity, urls: List<String>, logging: List<HashMap<String, String>>) {
        Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())
        // Nothing starts when the device is offline.
        val videoIntent = Intent(parentActivity, AldalioVideoPlayerActivity::class.java)
        if (AldalioHelper.isOnline(parentActivity)) {
            //On wifi the last url is used, otherwise the first one
            if (AldalioHelper.isConnectedWithWifi(parentActivity)) {
                videoIntent.putExtra("VideoIntent", urls[urls.size - 1])
                logging.getOrNull(urls.size - 1)?.let { videoIntent.putExtra("VideoLogIntent", it) }
            } else {
                videoIntent.putExtra("VideoIntent", urls[0])
                logging.getOrNull(0)?.let { videoIntent.putExtra("VideoLogIntent", it) }
            }
            // Marks the playback as a product video for the player activity.
            videoIntent.putExtra("videoType", "videoProduct")
            parentActivity.startActivity(videoIntent)
        }
    }

}
