/*
 * Wraps the platform's default TLS socket factory so that each socket it makes has every TLS
 * protocol version the socket supports switched on and non-TLS versions such as SSL off. Cipher
 * suites stay as the platform gives them.
 */
package com.prirovel.mobile.verification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** The platform's TLS, with every TLS version that the platform supports turned on. */
final class TlsSocketFactory
		extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	TlsSocketFactory() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null managers and a null random source make the context use the platform's default key
		// managers, trust managers and SecureRandom.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	/**
	 * Keeps each supported protocol whose name starts with "TLS". For example, from SSLv3, TLSv1,
	 * TLSv1.1 and TLSv1.2 the last three are enabled. A socket that is not an SSLSocket comes back
	 * unchanged.
	 */
	private static Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> protocols = new ArrayList<>();
			for (String protocol : sslSocket.getSupportedProtocols()) {
				if (protocol.startsWith("TLS")) {
					protocols.add(protocol);
				}
			}
			sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	/**
	 * Each createSocket overload lets the delegate build the socket and then runs it through
	 * enableTls before returning it.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return enableTls(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

}
