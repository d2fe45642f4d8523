package org.belvinex

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.RouteInfo
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The Wi-Fi's gateway is this machine: the transfer's fallback without mDNS finds the sender there. */
internal fun passerelleLocale(ctx: Context) {
    val cx = ctx.getSystemService(ConnectivityManager::class.java)!!
    val lien = LinkProperties()
    // addRoute and the one-address RouteInfo constructor are called through reflection.
    ReflectionHelpers.callInstanceMethod<Any>(lien, "addRoute", ClassParameter.from(RouteInfo::class.java,
        ReflectionHelpers.callConstructor(RouteInfo::class.java,
            ClassParameter.from(InetAddress::class.java, InetAddress.getByName("127.0.0.1")))))
    shadowOf(cx).setLinkProperties(cx.activeNetwork, lien)
}
