/*
 * Keeps named trust stores and maps each thread to one of them, so getForThread returns the trust
 * managers chosen for the calling thread, falling back to the entry registered under DEFAULT.
 * register builds a store only the first time a name is seen and then selects that name for the
 * current thread.
 */
package telnovo.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import telnovo.util.Logger;

public class PerThreadTrustManager {

	private static final Logger LOGGER = Logger.getLogger();
	public static final String DEFAULT = "_default";
	private static Hashtable<String, PerThreadTrustManager>	hashPerName		= new Hashtable<>();
	/**
	 * Keyed by the thread's toString text, which holds its name, priority and group, rather than
	 * by the Thread object.
	 */
	private static Hashtable<String, String>				hashPerThread	= new Hashtable<>();

	private TrustManager[]									trustManagers;

	public static void register(String name, byte[] bytes) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		// A name already registered keeps its first store; bytes passed later under that name are
		// ignored.
		PerThreadTrustManager	x	= hashPerName.get(name);
		if (x == null) {
			x	= new PerThreadTrustManager(bytes);
			hashPerName.put(name, x);
		}
		setForThread(name);
	}

	public static void setForThread(String name) {
		if (name == null)
			hashPerThread.remove(Thread.currentThread().toString());
		else
			hashPerThread.put(Thread.currentThread().toString(), name);
	}

	public static PerThreadTrustManager getForThread() {
		String									name				= hashPerThread.get(Thread.currentThread().toString());
		if (name == null)
			name = DEFAULT;
		PerThreadTrustManager	result				= hashPerName.get(name);
		// An unregistered name also falls back to DEFAULT; with no default either, null is
		// returned after a warning.
		if (result == null) {
			result = hashPerName.get(DEFAULT);
			if (result == null)
				LOGGER.warn("Could not get any Truststore: "+Thread.currentThread().toString()+" or "+DEFAULT);
		}
		return result;
	}

	private PerThreadTrustManager(byte[] bytes) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		KeyStore				ks					= KeyStore.getInstance("JKS");
		InputStream				certificadoInputStream
				= new ByteArrayInputStream(bytes);
		// A null password loads the JKS data without an integrity check.
		ks.load(certificadoInputStream, null);

		TrustManagerFactory		trustManagerFactory	= TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(ks);
		trustManagers								= trustManagerFactory.getTrustManagers();
	}

    public TrustManager[] getTrustManagers() {
           return trustManagers;
    }

}
