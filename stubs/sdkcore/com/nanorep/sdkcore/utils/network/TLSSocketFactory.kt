// A replacement of the outside sdkcore TLSSocketFactory (not the original): the platform's TLS with TLS 1.2 turned on.
package com.nanorep.sdkcore.utils.network

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Wraps the default TLS socket factory, which is built on the platform's default trust manager.
 * For each SSL socket it creates, it adds TLSv1.2 to the enabled protocols and keeps the ones
 * already enabled.
 */
class TLSSocketFactory : SSLSocketFactory() {

    val trustManager: X509TrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()

    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS")
        .apply { init(null, arrayOf(trustManager), null) }.socketFactory

    private fun Socket.tls12(): Socket = apply {
        (this as? SSLSocket)?.let { it.enabledProtocols = (it.enabledProtocols + "TLSv1.2").distinct().toTypedArray() }
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(s, host, port, autoClose).tls12()
    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).tls12()
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).tls12()
    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).tls12()
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).tls12()
}
