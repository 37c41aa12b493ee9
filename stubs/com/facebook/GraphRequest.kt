/*
 * Stand-in for the Facebook Graph API (not served here): it answers as a graph with no data, so
 * the user has no friends (total_count 0). Answers come at once, on the calling thread.
 */
package com.facebook

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class GraphRequest private constructor(private val graph: JSONObject, private val callback: (GraphResponse) -> Unit) {
    // A graph with no data has no fields to pick
    fun setParameters(parameters: Bundle) {
    }

    fun executeAsync() {
        callback(GraphResponse(graph))
    }

    fun interface GraphJSONArrayCallback {
        fun onCompleted(objects: JSONArray?, response: GraphResponse?)
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(user: JSONObject?, response: GraphResponse?)
    }

    companion object {
        @JvmStatic
        fun newMyFriendsRequest(accessToken: AccessToken?, callback: GraphJSONArrayCallback): GraphRequest {
            val graph = JSONObject().put("data", JSONArray()).put("summary", JSONObject().put("total_count", 0))
            return GraphRequest(graph) { callback.onCompleted(graph.getJSONArray("data"), it) }
        }

        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback): GraphRequest {
            val graph = JSONObject()
            return GraphRequest(graph) { callback.onCompleted(graph, it) }
        }
    }
}

class GraphResponse(val jsonObject: JSONObject?)
