// Stand-in for the vendor's TLS provider: offers SSLContext "SSL" by handing on to the platform's TLS.
package com.brarovik.net.ssl.internal.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class Provider extends java.security.Provider {

	public Provider() {
		super("BrarovikSSL", 1.0, "SSLContext SSL/TLS handed on to the platform's TLS");
		for (String algorithm : new String[] { "SSL", "TLS" }) {
			putService(new Service(this, "SSLContext", algorithm, PlatformContext.class.getName(), null, null) {
				@Override
				public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
					return new PlatformContext(SSLContext.getInstance("TLS"));
				}
			});
		}
	}

	/** An SSLContext of this provider: every call goes to the platform's context. */
	static final class PlatformContext extends SSLContextSpi {
		private final SSLContext platform;

		PlatformContext(SSLContext platform) {
			this.platform = platform;
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
			platform.init(km, tm, random);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return platform.getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return platform.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return platform.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return platform.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return platform.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return platform.getClientSessionContext();
		}
	}
}
