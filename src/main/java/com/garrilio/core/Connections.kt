/*
 * Configures an OkHttp builder so older Android versions negotiate TLS 1.2 through a custom socket
 * factory.
 */
package com.garrilio.core

import android.os.Build
import com.nanorep.sdkcore.utils.network.TLSSocketFactory
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

// Pre-Lollipop devices need TLS 1.2 enabled explicitly
fun OkHttpClient.Builder.enableTLS(){
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val sslSocketFactory = TLSSocketFactory()
        this.sslSocketFactory(sslSocketFactory, sslSocketFactory.trustManager)
        val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build()
        // Cleartext and compatible specs stay listed, so plain HTTP and servers on older TLS
        // versions can still connect.
        connectionSpecs(listOf(ConnectionSpec.CLEARTEXT, cs, ConnectionSpec.COMPATIBLE_TLS))
    }
}
