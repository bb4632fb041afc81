/*
 * Tests the per-thread TLS client pieces. PerThreadKeyManager and PerThreadTrustManager hold key
 * and trust stores registered under names, and each thread picks its pair with register or
 * setForThread. PerThreadProtocolSocketFactory makes the sockets used by commons-httpclient 3, by
 * HttpClient 4 and by a raw layered socket. Before all tests, keytool builds a server key for
 * localhost, a trust store holding it, a client key signed by a test CA and a self-signed client
 * key. The server echoes the client's subject, so each response shows which key the thread sent.
 * The last two tests read fields from Certificate and run its main.
 */
package telnovo.https;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import telnovo.web.ToInterfaceException;

// A local HTTPS server on 127.0.0.1:443 that needs a client certificate and answers with its subject;
// keys and certificates made with the JDK's keytool
class HttpsTest {
	/**
	 * Store password of every keystore that keytool makes in dir.
	 */
	static final String SENHA = "senha123";
	static Path dir;
	static HttpsServer server;
	/**
	 * Keystore bytes read once: trust.jks holds the server certificate, icp.p12 the CA-signed
	 * client key with its chain, and outra.p12 a self-signed client key.
	 */
	static byte[] trust, icp, outra;

	/**
	 * Runs the JDK's own keytool with dir as its working directory, so bare file names land there;
	 * stderr is merged so the assertion message shows keytool's output when the exit code is not
	 * 0.
	 */
	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	/**
	 * Makes an RSA key pair valid for 30 days in a PKCS12 store; when ext is given, only its first
	 * value is passed, as -ext.
	 */
	static void pair(String file, String alias, String dname, String... ext) throws Exception {
		String[] args = { "-genkeypair", "-keyalg", "RSA", "-validity", "30", "-alias", alias, "-dname", dname, "-keystore", file, "-storetype", "PKCS12", "-storepass", SENHA };
		if (ext.length > 0)
			args = java.util.stream.Stream.concat(java.util.Arrays.stream(args), java.util.Arrays.stream(new String[] { "-ext", ext[0] })).toArray(String[]::new);
		keytool(args);
	}

	@BeforeAll
	static void keysAndServer(@TempDir Path tmp) throws Exception {
		// dir is static so that keytool and pair can reach it; a @TempDir parameter of a
		// @BeforeAll method lasts for the whole class.
		dir = tmp;
		pair("server.p12", "server", "CN=localhost");
		// The server certificate is exported and imported into a new JKS store, so the trust store
		// holds only the key the server presents.
		keytool("-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", SENHA, "-file", "server.cer");
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "trust.jks", "-storetype", "JKS", "-storepass", SENHA);
		trust = Files.readAllBytes(dir.resolve("trust.jks"));

		// bc:c marks the CA key as a certificate authority, so the client certificate it signs
		// forms a valid chain.
		pair("ca.p12", "ca", "CN=AC Teste, OU=Testes, O=ICP-Brasil, C=BR", "bc:c");
		pair("icp.p12", "cli", "CN=EMPRESA EXEMPLO LTDA:12345678000199, L=Recife, ST=PE, C=BR");
		keytool("-certreq", "-alias", "cli", "-keystore", "icp.p12", "-storepass", SENHA, "-file", "cli.csr");
		// The CA signs the client's request; importing client certificate plus CA certificate
		// under the client's alias then replaces its self-signed certificate with the
		// two-certificate chain.
		keytool("-gencert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", SENHA, "-infile", "cli.csr", "-outfile", "cli.pem");
		keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca.p12", "-storepass", SENHA, "-file", "ca.pem");
		Files.writeString(dir.resolve("chain.pem"), Files.readString(dir.resolve("cli.pem")) + Files.readString(dir.resolve("ca.pem")));
		keytool("-importcert", "-noprompt", "-alias", "cli", "-file", "chain.pem", "-keystore", "icp.p12", "-storepass", SENHA);
		icp = Files.readAllBytes(dir.resolve("icp.p12"));
		pair("outra.p12", "outra", "CN=OUTRA EMPRESA, L=Natal, ST=RN, C=BR");
		outra = Files.readAllBytes(dir.resolve("outra.p12"));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(dir.resolve("server.p12")), SENHA.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, SENHA.toCharArray());
		// The server accepts any client chain, so both the CA-signed and the self-signed client
		// keys get through and only the choices made on the client side are tested.
		TrustManager anyClient = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), new TrustManager[] { anyClient }, null);
		// Port 443 is the default for https URLs, so the tests' URLs carry no port.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			@Override
			public void configure(HttpsParameters params) {
				// Client authentication is required, so a thread without a selected key cannot
				// complete the handshake; TLSv1.2 is fixed on both the context and the parameters.
				SSLParameters p = ctx.getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				p.setProtocols(new String[] { "TLSv1.2" });
				params.setSSLParameters(p);
			}
		});
		server.createContext("/", x -> {
			// Replies with the subject of the first peer certificate in RFC 2253 form, with no
			// spaces after the commas, which is the form the tests compare.
			byte[] b = ((X509Certificate) ((HttpsExchange) x).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal().getName().getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	// runs on a thread of its own, as a program's worker thread would
	static <T> T onThread(Callable<T> c) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			// get wraps a failure from the callable in ExecutionException, so the tests read the
			// real error from getCause.
			return ex.submit(c).get();
		} finally {
			ex.shutdown();
		}
	}

	static String get3(int timeout) throws Exception {
		return get3(timeout, "localhost");
	}

	static String get3(int timeout, String host) throws Exception {
		// Called for its effect before the client is built; the returned instance is not used
		// here.
		PerThreadProtocolSocketFactory.getInstance();
		HttpClient client = new HttpClient();
		// The tests use both 0 and a positive timeout, so each way of connecting goes through the
		// per-thread sockets.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
		GetMethod get = new GetMethod("https://" + host + "/");
		assertEquals(200, client.executeMethod(get));
		return get.getResponseBodyAsString();
	}

	@Test
	void commonsHttpClient3WithTheThreadsCertificate() throws Exception {
		String subject = "CN=EMPRESA EXEMPLO LTDA:12345678000199,L=Recife,ST=PE,C=BR";
		assertEquals(subject, onThread(() -> {
			// Registering names the key and trust stores and also selects them for this thread.
			PerThreadKeyManager.register("icp", icp, SENHA);
			PerThreadTrustManager.register("t", trust);
			return get3(0);
		}));
		assertEquals(subject, onThread(() -> {
			// A new thread selects by name the stores registered on an earlier one, so
			// registrations outlive the thread that made them.
			PerThreadKeyManager.setForThread("icp");
			PerThreadTrustManager.setForThread("t");
			return get3(5000);
		}));
		// A thread that selected nothing fails, and the message points to
		// PerThreadKeyManager.register().
		Exception e = assertThrows(Exception.class, () -> onThread(() -> get3(0)));
		assertTrue(e.getCause().getMessage().contains("PerThreadKeyManager.register()"), e.getCause().getMessage());
		for (int timeout : new int[] { 0, 5000 }) {
			e = assertThrows(Exception.class, () -> onThread(() -> {
				PerThreadKeyManager.setForThread("icp");
				PerThreadTrustManager.setForThread("t");
				return get3(timeout, "127.0.0.1");
			}));
			assertInstanceOf(javax.net.ssl.SSLHandshakeException.class, e.getCause(), "the server's certificate is for localhost");
		}
	}

	@Test
	void twoThreadsTwoCertificates() throws Exception {
		Callable<String> a = () -> {
			PerThreadKeyManager.register("a", icp, SENHA);
			PerThreadTrustManager.register("t", trust);
			// The pause lets both threads register before either connects, so the right subject on
			// each response shows that the key is chosen per thread and not by the last
			// registration.
			Thread.sleep(100);
			return get3(0);
		};
		Callable<String> b = () -> {
			PerThreadKeyManager.register("b", outra, SENHA);
			// Registering t again, with the same bytes and from a second thread, is accepted.
			PerThreadTrustManager.register("t", trust);
			Thread.sleep(100);
			return get3(0);
		};
		ExecutorService ex = Executors.newFixedThreadPool(2);
		try {
			var fa = ex.submit(a);
			var fb = ex.submit(b);
			assertTrue(fa.get().startsWith("CN=EMPRESA EXEMPLO"));
			assertTrue(fb.get().startsWith("CN=OUTRA EMPRESA"));
		} finally {
			ex.shutdown();
		}
	}

	@Test
	void httpClient4WithTheFactoryForHttps() throws Exception {
		String body = onThread(() -> {
			PerThreadKeyManager.register("icp4", icp, SENHA);
			PerThreadTrustManager.register("t", trust);
			// HttpClient 4 takes the same factory for https through its socket factory registry.
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create().register("https", PerThreadProtocolSocketFactory.getInstance()).build());
			try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(cm).build()) {
				// The host-name check holds here too: on the same client the IP URL fails the
				// handshake and the localhost one succeeds.
				assertThrows(javax.net.ssl.SSLHandshakeException.class, () -> client.execute(new HttpGet("https://127.0.0.1/")));
				return EntityUtils.toString(client.execute(new HttpGet("https://localhost/")).getEntity());
			}
		});
		assertTrue(body.startsWith("CN=EMPRESA EXEMPLO LTDA:12345678000199"), body);

		// a proxy's tunnel: TLS goes over the socket it hands on
		java.net.Socket tunnel = new java.net.Socket("127.0.0.1", 443);
		// The plain socket was opened on the test thread; TLS is layered over it on a worker
		// thread that has selected the keys.
		body = onThread(() -> {
			PerThreadKeyManager.setForThread("icp4");
			PerThreadTrustManager.setForThread("t");
			// localhost is the name checked against the server's certificate; a null context is
			// accepted.
			try (java.net.Socket s = PerThreadProtocolSocketFactory.getInstance().createLayeredSocket(tunnel, "localhost", 443, null)) {
				// HTTP/1.0 makes the server close after its reply, so readAllBytes ends; the body
				// follows the headers, hence the endsWith check.
				s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
				return new String(s.getInputStream().readAllBytes());
			}
		});
		assertTrue(body.endsWith("CN=EMPRESA EXEMPLO LTDA:12345678000199,L=Recife,ST=PE,C=BR"), body);
		// Closing the layered socket also closed the socket beneath it.
		assertTrue(tunnel.isClosed());
	}

	@Test
	void certificateFields() throws Exception {
		// Fields come from the subject: the CN split at its colon gives the name and the CNPJ, L
		// gives the city and ST the state.
		Certificate c = new Certificate(icp, SENHA);
		assertEquals("12345678000199", c.getCNPJ());
		assertEquals("EMPRESA EXEMPLO LTDA", c.getRazaoSocial());
		assertEquals("Recife", c.getCidade());
		assertEquals("PE", c.getUF());
		assertTrue(c.isIcpBrasil());
		// Unlike the server's reply, getIssuerDN keeps the spaces after the commas.
		assertEquals("CN=AC Teste, OU=Testes, O=ICP-Brasil, C=BR", c.getIssuerDN());
		assertTrue(c.getExpirationDate().after(new java.util.Date()));
		assertEquals("BR", c.get("C"));
		assertNotNull(c.getPrivateKey());

		// The constructor also takes the keystore as a Base64 string. A CN with no colon gives an
		// empty CNPJ and the whole CN as the name, and the self-signed key is not isIcpBrasil.
		Certificate o = new Certificate(java.util.Base64.getEncoder().encodeToString(outra), SENHA);
		assertFalse(o.isIcpBrasil());
		assertEquals("", o.getCNPJ());
		assertEquals("OUTRA EMPRESA", o.getRazaoSocial());

		// getBase64Bytes and getInstance round-trip a Certificate with the same DN and private
		// key.
		Certificate back = Certificate.getInstance(c.getBase64Bytes());
		assertEquals(c.getDN(), back.getDN());
		assertEquals(c.getPrivateKey(), back.getPrivateKey());

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new ObjectOutputStream(bos).writeObject(new org.apache.commons.lang3.tuple.MutablePair<>("a", "b"));
		// A Base64 serialized object of another class is refused with InvalidClassException rather
		// than returned.
		assertThrows(java.io.InvalidClassException.class, () -> Certificate.getInstance(java.util.Base64.getEncoder().encodeToString(bos.toByteArray())));

		// A wrong password surfaces as ToInterfaceException.
		assertThrows(ToInterfaceException.class, () -> new Certificate(icp, "errada"));
	}

	@Test
	void certificateMain(@TempDir Path work) throws Exception {
		// Copies icp.p12 into work under the file name and store password that Certificate's main
		// opens; where backslash is not a separator, that name is one file inside work.
		keytool("-importkeystore", "-srckeystore", "icp.p12", "-srcstorepass", SENHA, "-destkeystore", work.resolve("C:\\Users\\usuario\\Downloads\\certificado_exemplo.p12").toString(),
				"-deststoretype", "PKCS12", "-deststorepass", "SENHA_DO_CERTIFICADO");
		// main runs in a child JVM on this test's class path with work as its directory, so a
		// relative name resolves inside work.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), Certificate.class.getName())
				.directory(work.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// main prints the CNPJ, the name, the city and the state on its first four lines, and ends
		// with true.
		assertTrue(out.startsWith("12345678000199\nEMPRESA EXEMPLO LTDA\nRecife\nPE\n"), out);
		assertTrue(out.endsWith("true\n"), out);
		assertTrue(new File(work.toFile(), "C:\\Users\\usuario\\Downloads\\certificado_exemplo.p12").exists());
	}
}
