/*
 * Stand-in for the Facebook share models (not served here): a link to share, with a quote and a
 * hashtag.
 */
package com.facebook.share.model

import android.net.Uri

class ShareHashtag private constructor(val hashtag: String?) {
    class Builder {
        private var hashtag: String? = null

        fun setHashtag(hashtag: String) = apply { this.hashtag = hashtag }
        fun build() = ShareHashtag(hashtag)
    }
}

class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?, val shareHashtag: ShareHashtag?) {
    class Builder {
        private var contentUrl: Uri? = null
        private var quote: String? = null
        private var shareHashtag: ShareHashtag? = null

        fun setContentUrl(contentUrl: Uri) = apply { this.contentUrl = contentUrl }
        fun setQuote(quote: String) = apply { this.quote = quote }
        fun setShareHashtag(shareHashtag: ShareHashtag) = apply { this.shareHashtag = shareHashtag }
        fun build() = ShareLinkContent(contentUrl, quote, shareHashtag)
    }
}
