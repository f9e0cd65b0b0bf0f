package com.utils

import android.util.Xml
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/** True when this URL serves a VAST document that holds an ad. It blocks: call it on IO. */
fun String.isValidVastFile(): Boolean {
    try {
        // Uses a new client on each call; the response closes after the scan.
        OkHttpClient().newCall(Request.Builder().url(this).build()).execute().use { response ->
            if (!response.isSuccessful) return false
            val parser = Xml.newPullParser()
            parser.setInput(response.body()!!.charStream())
            var isVast = false
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Depth 1 is the root element, so Ad counts only under a root named VAST. For
                // example, <VAST><Ad/></VAST> gives true and <VAST/> gives false.
                if (parser.depth == 1) isVast = parser.name == "VAST"
                else if (isVast && parser.name == "Ad") return true
            }
            return false
        }
    } catch (e: Exception) {
        // Any failure, whether a bad URL, the network or the parse, counts as no ad.
        return false
    }
}
