/*
 * Hostname check for TLS connections: passes only when the peer name equals one fixed host,
 * ignoring letter case.
 */
package com.lanredor.Chessboard.data

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/** Accepts only the given host name. */
class SimpleHostNameVerifier(private val host: String) : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean = hostname.equals(host, true)
}
