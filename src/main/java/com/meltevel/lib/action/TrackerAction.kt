/*
 * Records analytics through methods exposed to WebView JavaScript by @JavascriptInterface: screen
 * views, user properties, user IDs and events go to Firebase Analytics. Selected events also go to
 * AppsFlyer. An event string carries a name and optional JSON, which str2json parses; json2bundle
 * or json2map then convert it into the shape each SDK accepts. Purchases are priced from a fixed
 * table indexed by costCode and reported to AppsFlyer as af_purchase. Other names are forwarded
 * only when allows lists them. trackAdBrixPurchase and json2attr build AdBrix purchase and
 * attribute data in the same style.
 */
package com.meltevel.lib.action

import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.igaworks.v2.abxExtensionApi.AbxCommon
import com.igaworks.v2.core.AdBrixRm
import com.meltevel.lib.activity.CallActivity
import org.json.JSONException
import org.json.JSONObject

class TrackerAction(private val activity: CallActivity) : Action() {

    protected val TAG = "TRACKER"
    val analytics: FirebaseAnalytics
    /**
     * Event names forwarded to AppsFlyer unchanged. Each event call splits this string again and
     * requires an exact match. "purchase" never reaches that check, because it takes its own
     * branch first.
     */
    val allows: String = "login,register,end_tutorial,join_alliance,purchase,user_link_wallet"

    init {
        analytics = FirebaseAnalytics.getInstance(activity)
    }

    @JavascriptInterface
    fun view(name: String) {
        // setCurrentScreen must be called on the main thread, so the call is posted there. The
        // name serves as both the screen name and the class override.
        activity.runOnUiThread { analytics.setCurrentScreen(activity, name, name) }
    }

    // data is "name" or "name:{json}"
    @JavascriptInterface
    @Throws(JSONException::class)
    fun event(data: String) {
        var name = data
        var json: JSONObject? = null
        // Only the first colon splits: "login:{"a":1}" gives name "login" and JSON text {"a":1},
        // and colons inside the JSON stay intact.
        val i = data.indexOf(':')
        if (i >= 0) {
            name = data.substring(0, i)
            val str = data.substring(i + 1)
            json = str2json(str)
        }

        // Firebase always receives the event, with an empty Bundle when there is no JSON.
        val param = json2bundle(json)
        analytics.logEvent(name, param)
        if (name.equals("purchase")) {
            // Purchase JSON needs product_id and an integer costCode. getString and getInt throw
            // JSONException when either is absent, and the exception propagates to the caller.
            val pkgId = json!!.getString("product_id")
            val costCode = json.getInt("costCode")
            val costs = floatArrayOf(0f, .99f, 4.99f, 9.99f, 19.99f, 49.99f, 99.99f, 199.99f, 299.99f, 499.99f)
            // costCode indexes the price table directly: costCode 3 gives 9.99 as af_revenue in
            // USD, and a code outside 0..9 throws.
            val cost = costs[costCode]

            val params: MutableMap<String, Any> =  HashMap()
            params.put("af_revenue", cost)
            params.put("af_content_type", "Package")
            params.put("af_content_id", pkgId)
            params.put("af_currency", "USD")
            trackAppsFlyer("af_purchase", params)

        } else if (allows.split(",").indexOf(name) >= 0) {
            val params = json2map(json)
            trackAppsFlyer(name, params)
        }
    }

    fun trackAdBrixPurchase(pkgId: String, cost: Double) {
        try {
            val model = AdBrixRm.CommerceProductModel()
                .setProductID(pkgId)
                .setCurrency(AdBrixRm.Currency.US_USD)
                .setPrice(cost)
                .setQuantity(1)

            val list = ArrayList<AdBrixRm.CommerceProductModel>()
            list.add(model)

            // pkgId is passed as the first argument and as the product ID of the single model, and
            // cost is both the model price and an argument here.
            AbxCommon.purchase(pkgId, list, cost, 0.0, 0.0, AdBrixRm.CommercePaymentMethod.MobilePayment)
        } catch (ignored: Exception) {
        }

    }

    /**
     * SDK failures are swallowed, so tracking never breaks the caller.
     */
    fun trackAppsFlyer(name: String, map: Map<String, Any>) {
        try {
            AppsFlyerLib.getInstance().trackEvent(activity.applicationContext, name, map)
        } catch (ignored: Exception) {
        }

    }

    @JavascriptInterface
    fun property(name: String, value: String) {
        analytics.setUserProperty(name, value)
    }

    @JavascriptInterface
    fun id(value: String) {
        analytics.setUserId(value)
    }

    fun str2json(str: String): JSONObject? {
        try {
            // Only text starting with '{' is parsed. Anything else, or malformed JSON, yields
            // null, which the converters treat as no parameters.
            if (str.isNotEmpty() && str[0] == '{')
                return JSONObject(str)
        } catch (e: JSONException) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e)
        }

        return null
    }

    @Throws(JSONException::class)
    fun json2attr(json: JSONObject?): AdBrixRm.AttrModel {
        val attr = AdBrixRm.AttrModel()
        if (json == null)
            return attr

        val keys = json.keys()

        var value: Any?
        while (keys.hasNext()) {
            val key = keys.next()
            // Only String, Int and Double values are copied; booleans, longs, nested objects and
            // arrays are skipped.
            value = json.get(key)
            if (value is String)
            {
                attr.setAttrs(key, value)
            }
            else if (value is Int)
            {
                attr.setAttrs(key, value)
            }
            else if (value is Double)
            {
                attr.setAttrs(key, value)
            }
        }

        return attr
    }

    @Throws(JSONException::class)
    fun json2map(json: JSONObject?): Map<String, Any> {
        val map = HashMap<String, Any>()
        if (json == null)
            return map

        val keys = json.keys()

        var value: Any?
        while (keys.hasNext()) {
            val key = keys.next()
            value = json.get(key)
            // Unlike json2bundle and json2attr, this copies every value type as is, including
            // nested JSON objects.
            map[key] = value
        }

        return map
    }

    @Throws(JSONException::class)
    fun json2bundle(json: JSONObject?): Bundle {
        val param = Bundle()
        if (json == null)
            return param

        val keys = json.keys()

        var value: Any?
        while (keys.hasNext()) {
            val key = keys.next()
            // A value of 5 arrives as Int and is stored with putInt, and 5.5 arrives as Double;
            // any other type is dropped from the Bundle.
            value = json.get(key)
            if (value is String)
            {
                param.putString(key, value)
            }
            else if (value is Int)
            {
                param.putInt(key, value)
            }
            else if (value is Double)
            {
                param.putDouble(key, value)
            }
        }

        return param
    }
}
