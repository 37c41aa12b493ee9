/*
 * Stand-in for the Facebook share dialog (not rebuilt): what it would show is logged under the tag
 * ShareDialog.
 */
package com.facebook.share.widget

import android.app.Activity
import android.util.Log
import com.facebook.share.model.ShareLinkContent

object ShareDialog {
    @JvmStatic
    fun show(activity: Activity, content: ShareLinkContent) {
        Log.i("ShareDialog", "${content.contentUrl} \"${content.quote}\" ${content.shareHashtag?.hashtag}")
    }
}
