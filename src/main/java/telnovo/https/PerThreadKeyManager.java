/*
 * Loads PKCS#12 key material once per name into a static table, and keeps a second table that maps
 * the calling thread, keyed by Thread.toString(), to the name it should use. register loads and
 * stores a name only the first time, then selects that name for the calling thread. getForThread
 * resolves the thread's name and falls back to DEFAULT; when DEFAULT was never registered either,
 * it logs a warning and returns null. Both tables are shared by all threads.
 */
package telnovo.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import telnovo.util.Logger;

public class PerThreadKeyManager {

	private static final Logger LOGGER = Logger.getLogger();
	public static final String DEFAULT = "_default";
	private static Hashtable<String, PerThreadKeyManager>	hashPerName		= new Hashtable<>();
	private static Hashtable<String, String>				hashPerThread	= new Hashtable<>();

	private KeyManager[]									keyManagers;

	public static void register(String name, byte[] pkcs12, String password) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
		// A name already present keeps its first keystore: later bytes and password for it are
		// ignored, though the thread is still switched to that name.
		PerThreadKeyManager	x	= hashPerName.get(name);
		if (x == null) {
			x	= new PerThreadKeyManager(pkcs12, password);
			hashPerName.put(name, x);
		}
		setForThread(name);
	}

	public static void setForThread(String name) {
		// Null drops the thread's entry, so getForThread falls back to DEFAULT.
		if (name == null)
			hashPerThread.remove(Thread.currentThread().toString());
		else
			hashPerThread.put(Thread.currentThread().toString(), name);
	}

	public static PerThreadKeyManager getForThread() {
		String									name				= hashPerThread.get(Thread.currentThread().toString());
		if (name == null)
			name = DEFAULT;
		PerThreadKeyManager	result				= hashPerName.get(name);
		if (result == null) {
			result = hashPerName.get(DEFAULT);
			if (result == null)
				LOGGER.warn("Could not get any Keystore: "+Thread.currentThread().toString()+" or "+DEFAULT);
		}
		return result;
	}

	private PerThreadKeyManager(byte[] pkcs12, String password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException {
		KeyStore				ks					= KeyStore.getInstance("PKCS12");
		InputStream				certificadoInputStream
				= new ByteArrayInputStream(pkcs12);
		// The same password opens the store and then unlocks its keys below; a wrong one makes
		// load or init throw.
		ks.load(certificadoInputStream, password.toCharArray());

		KeyManagerFactory		keyManagerFactory	= KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(ks, password.toCharArray());
		keyManagers									= keyManagerFactory.getKeyManagers();
	}

	public KeyManager[] getKeyManagers() {
		return keyManagers;
	}

}
