package fi.dallatra.ape.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Makes TLS 1.2 client sockets from an SSLContext built on the given trust managers. ApeComm uses
 * createSocket(Socket, host, port, autoClose) to start TLS on a socket it has already connected.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

	private static final String[] PROTOCOLS = { "TLSv1.2" };

	private final SSLSocketFactory factory;

	public SSLSocketFactoryEx(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, trustManagers, null);
		factory = sslContext.getSocketFactory();
	}

	private Socket tls12(Socket socket) {
		((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return tls12(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket() throws IOException {
		return tls12(factory.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return tls12(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return tls12(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return tls12(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return tls12(factory.createSocket(address, port, localAddress, localPort));
	}
}
