/*
 * Loads a PKCS#12 keystore and keeps the first entry's certificate, chain and private key, then
 * reads fields from the certificate's subject and issuer names. The byte-array and base64
 * constructors both end in the stream constructor. The whole object, private key included, can be
 * turned into Java-serialized bytes or base64 and read back by getInstance, which accepts only
 * this class and classes from the java and javax packages.
 */
package telnovo.https;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import telnovo.util.FileUtil;
import telnovo.web.ToInterfaceException;

public class Certificate implements Serializable{

	private static final long serialVersionUID = 1L;

	private String						alias;
	private X509Certificate				x509cert;
	private PrivateKey					privateKey;
	private java.security.cert.Certificate[]	chain;

	public Certificate(byte[] bytes, String pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		this(new ByteArrayInputStream(bytes), pass);
	}

	public Certificate(InputStream inputStream, String pass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		KeyStore ks = KeyStore.getInstance("pkcs12");
		try {
			// Load failures become ToInterfaceException with a user-facing message; the two
			// specific catches must stay ahead of the general one, which takes every other
			// failure, including the IOException raised for a wrong password.
			ks.load(inputStream, pass.toCharArray());
		} catch (CertificateException e) {
			throw new ToInterfaceException("Certificado e/ou Senha inválidos", e);
		} catch (NoSuchAlgorithmException e) {
			throw new ToInterfaceException("Certificado com criptografia não implementada", e);
		} catch (Exception e) {
			throw new ToInterfaceException("Erro: "+e.getMessage(), e);
		}
		Enumeration<String> e = ks.aliases();
		// Only the first alias is read; if the store has none, every field stays null.
		if (e.hasMoreElements()) {
			alias			= e.nextElement();
			x509cert		= (X509Certificate)ks.getCertificate(alias);
			chain			= ks.getCertificateChain(alias);
			privateKey		= (PrivateKey)ks.getKey(alias, pass.toCharArray());
		} else {
			System.out.println("Tem mais");
		}
	}

	public Certificate(String certBase64, String pass) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		this (FileUtil.fromBase64(certBase64), pass);
	}

	public X509Certificate getX509cert() {
		return x509cert;
	}

	public String getAlias() {
	  return this.alias;
	}

	/**
	 * Splits the subject DN text on commas and then on '=', and returns the value of the first
	 * part whose trimmed name equals key exactly, or null. Example: for CN=ACME, O=Test, get("O")
	 * returns Test.
	 */
	public String get(String key) {
		Principal	subject	= x509cert.getSubjectDN();
		String 		subjectArray[] = subject.toString().split(",");
		for (String s : subjectArray) {
			String[] str = s.trim().split("=");
			if (key.equals(str[0]))
				return str[1];
		}
		return null;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public byte[] getBytes() {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(this);
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getBase64Bytes() {
		return FileUtil.toBase64(getBytes());
	}

	public static Certificate getInstance(String base64String) throws ClassNotFoundException, IOException {
		byte[] bytes = FileUtil.fromBase64(base64String);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		// resolveClass runs for each class descriptor in the stream before that class is loaded,
		// so a disallowed class stops deserialization with InvalidClassException.
		ObjectInputStream in = new ObjectInputStream(bis) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!isSerializedClassAllowed(name))
					throw new InvalidClassException(name, "Unexpected serialized class");
				return super.resolveClass(desc);
			}
		};
		Object result = in.readObject();
		return (Certificate)result;
	}

	/**
	 * Strips array prefixes, lets a single remaining letter pass as a primitive type, and unwraps
	 * L...; object names. Example: [B becomes B and passes, and [Ljava.lang.String; becomes
	 * java.lang.String and passes.
	 */
	private static boolean isSerializedClassAllowed(String name) {
		String	s	= name;
		while (s.startsWith("["))
			s	= s.substring(1);
		if (s.length() == 1)
			return true;
		if (s.startsWith("L") && s.endsWith(";"))
			s	= s.substring(1, s.length() - 1);
		return s.equals(Certificate.class.getName()) || s.startsWith("java.") || s.startsWith("javax.");
	}

	public Date getExpirationDate() {
		return getX509cert().getNotAfter();
	}

	public String getIssuerDN() {
		return getX509cert().getIssuerDN().getName();
	}

	public String getDN() {
		return getX509cert().getSubjectDN().getName();
	}

	public String getCN() {
		return getDNField("CN");
	}

	public String getUF() {
		return getDNField("ST");
	}

	public String getCidade() {
		return getDNField("L");
	}

	/**
	 * Returns the text after the first occurrence of field= in the subject DN, up to the next
	 * comma, or an empty string when it is absent. Example: for the DN CN=ACME:123, L=Town, ST=XX,
	 * field ST gives XX and field L gives Town.
	 */
	public String getDNField(String field) {
		field	+= "=";
		String	s	= getDN();
		if (!s.contains(field))
			return "";
		s	= s.substring(s.indexOf(field)+field.length());
		if (s.indexOf(',') != -1)
			s	= s.substring(0, s.indexOf(','));
		return s;
	}

	/**
	 * Returns the CN up to its first colon, or the whole CN when it has none, while getCNPJ
	 * returns the part after that colon. Example: the CN ACME:123 gives ACME here and 123 from
	 * getCNPJ.
	 */
	public String getRazaoSocial() {
		String	s	= getCN();
		if (s.contains(":"))
			s	= s.substring(0, s.indexOf(':'));
		return s;
	}

	public String getCNPJ() {
		String	s	= getCN();
		if (!s.contains(":"))
			return "";
		s	= s.substring(s.indexOf(':')+1);
		return s;
	}

	public boolean isIcpBrasil() {
		// The comma on both sides means O=ICP-Brasil matches only when it is neither the first nor
		// the last part of the issuer DN.
		return getIssuerDN().contains(", O=ICP-Brasil,");
	}

	/**
	 * Loads a keystore file from a fixed local path with a fixed password and prints the derived
	 * fields.
	 */
	public static void main(String[] args) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		FileInputStream is = new FileInputStream("C:\\Users\\usuario\\Downloads\\certificado_exemplo.p12");
		Certificate c = new Certificate(is, "SENHA_DO_CERTIFICADO");
		System.out.println(c.getCNPJ());
		System.out.println(c.getRazaoSocial());
		System.out.println(c.getCidade());
		System.out.println(c.getUF());
		System.out.println(c.getExpirationDate());
		System.out.println(c.getDN());
		System.out.println(c.getIssuerDN());
		System.out.println(c.isIcpBrasil());
	}
}
