/*
 * Supplies TLS sockets to both Apache Commons HttpClient 3 and Apache HttpClient 4, building a new
 * TLSv1.2 SSLContext for each socket from the key and trust managers chosen for the calling
 * thread. getInstance creates one shared instance and registers it as the https protocol on port
 * 443, so later Commons HttpClient requests use it. Every connected or layered socket it returns
 * goes through verificaHost first. PerThreadKeyManager and PerThreadTrustManager must resolve
 * managers for the thread before any socket is made.
 */
package telnovo.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class PerThreadProtocolSocketFactory implements ProtocolSocketFactory, ConnectionSocketFactory, LayeredConnectionSocketFactory {

	private static PerThreadProtocolSocketFactory theInstance	= null;

	/**
	 * Creates the single instance lazily; the first call also replaces the global https protocol
	 * registration of Commons HttpClient.
	 */
	public static PerThreadProtocolSocketFactory getInstance() {
		if	(theInstance == null) {
			theInstance		= new PerThreadProtocolSocketFactory();
			Protocol protocol = new Protocol("https", theInstance, 443);
			Protocol.registerProtocol("https", protocol);
		}
		return theInstance;
	}

	private PerThreadProtocolSocketFactory() {}

	//******************************************************************************************************************** */
	//**														HttpCommons															**//
	//******************************************************************************************************************** */
	
	@Override
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, HttpConnectionParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		// A zero connect timeout uses the factory's connecting createSocket; any other value
		// creates an unconnected socket and connects it with that timeout in milliseconds. Only
		// this timed path limits the socket's enabled protocols to TLSv1.2 explicitly.
		int timeout = params.getConnectionTimeout();
		SocketFactory	socketfactory = getSSLContext().getSocketFactory();
		if (timeout == 0) {
			return verificaHost(socketfactory.createSocket(host, port, clientHost, clientPort));
		} else {
			Socket			socket			= socketfactory.createSocket();
			((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.2"});
			SocketAddress	localaddr		= new InetSocketAddress(clientHost, clientPort);
			SocketAddress	remoteaddr		= new InetSocketAddress(host, port);
			try {
				socket.connect(remoteaddr, timeout);
			} catch (Throwable t) {
				// Any failure during connect, not only a timeout, closes the socket and is
				// reported as ConnectTimeoutException with the cause attached.
				socket.close();
				throw new ConnectTimeoutException("Erro na conexao", t);
			}
			return verificaHost(socket);
		}
	}
	
	//******************************************************************************************************************** */
	//**														Common Http															**//
	//******************************************************************************************************************** */

	@Override																				//HttpCommons
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		throw new RuntimeException("Not Implemented");
	}

	@Override																				//HttpCommons
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
		throw new RuntimeException("Not Implemented");
	}

	@Override																				//Http
	public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
			throws IOException {
		// The socket argument is not used: both branches make a new socket from the calling
		// thread's context.
		SocketFactory	socketfactory = getSSLContext().getSocketFactory();
		if (connectTimeout == 0) {
			if (localAddress == null)
				return verificaHost(socketfactory.createSocket(remoteAddress.getHostName(), remoteAddress.getPort()));
			else
				return verificaHost(socketfactory.createSocket(remoteAddress.getHostName(), remoteAddress.getPort(), localAddress.getAddress(), localAddress.getPort()));
		} else {
			socket			= socketfactory.createSocket();
			((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.2"});
			SocketAddress	localaddr		= localAddress != null ? new InetSocketAddress(localAddress.getHostName(), localAddress.getPort()) : null;
			SocketAddress	remoteaddr		= new InetSocketAddress(remoteAddress.getHostName(), remoteAddress.getPort());
			try {
				socket.connect(remoteaddr, connectTimeout);
			} catch (Throwable t) {
				socket.close();
				throw new ConnectTimeoutException("Erro na conexao", t);
			}
			return verificaHost(socket);
		}
	}

	/**
	 * Builds a new context on each call from the thread's managers, so sockets made in different
	 * threads can present different client certificates and trust different servers. It throws if
	 * either manager is missing, and on an init or algorithm error it prints the error and returns
	 * null.
	 */
	private SSLContext getSSLContext() {
		try {
			PerThreadKeyManager		km																			= PerThreadKeyManager.getForThread();
			PerThreadTrustManager	tm																			= PerThreadTrustManager.getForThread();
			if ((km != null) && (tm != null)) {
				KeyManager[]		keyManagers																	= km.getKeyManagers();
				TrustManager[]		trustManagers																= tm.getTrustManagers();
				
				SSLContext			sslContext																	= SSLContext.getInstance("TLSv1.2");
				sslContext.init(keyManagers, trustManagers, null);
				return sslContext;
			}
			throw new RuntimeException("PerThreadKeyManager/PerThreadTrustManager na thread inexistente. Voce chamou PerThreadKeyManager.register() ?");
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	// o nome do servidor tem de ser o do seu certificado
	private static Socket verificaHost(Socket socket) {
		// The host name check is applied at handshake time, and JSSE starts the handshake on first
		// I/O or on startHandshake, so setting it after the socket is created still takes effect.
		SSLParameters	p	= ((SSLSocket)socket).getSSLParameters();
		p.setEndpointIdentificationAlgorithm("HTTPS");
		((SSLSocket)socket).setSSLParameters(p);
		return socket;
	}

	//******************************************************************************************************************** */
	//**														Only Http															**//
	//******************************************************************************************************************** */

	@Override																				//Http
	public Socket createLayeredSocket(final Socket socket, final String target, final int port, final HttpContext context) throws IOException, UnknownHostException {
		// Wraps an already connected plain socket, such as a proxy tunnel, in TLS for the target
		// host; passing true closes the underlying socket when the TLS socket is closed.
		SSLSocketFactory	socketfactory				= getSSLContext().getSocketFactory();
		Socket sock	= socketfactory.createSocket(socket, target, port, true);
		return verificaHost(sock);
	}

	@Override																				//Http
	public Socket createSocket(HttpContext context) throws IOException {
		SocketFactory	socketfactory	= getSSLContext().getSocketFactory();
		return socketfactory.createSocket(); // not connected: connectSocket opens the connection
	}

}
