/*
 * Static helpers that move bytes and text between files, streams, URLs and Base64 strings, plus
 * tools for directories, tailing, comparing and stamping text on images. Most loaders end in a
 * byte array. loadBinFile sizes its buffer from the file length, while the stream and URL readers
 * copy in chunks. Text readers either decode those bytes with the platform charset or go through
 * loadStringInputStream, which joins lines with \n. loadBytesFromUrl follows redirects itself and
 * fills an HttpResult, which loadTextFromUrl then reads to pick a charset. No state is kept
 * between calls.
 */
package telnovo.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class FileUtil {

	
//	Para a gravação e leitura de arquivos binários,
//	foi implementada optou-se pela representação base64 dos bytes.
//	Usar-seá codificação ASCII7, que categoricamente representa
//	qualquer valor.
//	Na impossibilidade de serem utilizados os bytes diretamente,
//	e na necessidade de se trabalhar com representação de
//	pseudotexto, base64 é bastante usada. Utiliza 33% mais espaço.
	
	public static String toBase64(byte[] byts) {
		// Uses the standard alphabet with padding, so every 3 input bytes become 4 characters; a
		// single byte still gives 4 characters ending in "==".
		return Base64.getEncoder().encodeToString(byts);
	}
	
	public static String toBase64(String s) {
		// getBytes uses the platform default charset, so fromBase64String only restores the same
		// text on a JVM with the same default.
		return toBase64(s.getBytes());
	}
	
	public static byte[] fromBase64(String bytesBase64) {
		// The basic decoder throws IllegalArgumentException on any character outside the alphabet,
		// including line breaks.
		return Base64.getDecoder().decode(bytesBase64);
	}

	public static String binFileToStringBase64(String nomeArquivo) throws IOException {
		byte[] bs = loadBinFile(nomeArquivo);
		return toBase64(bs);
	}
	
	public static byte[] loadBinFile(String nomeArquivo) throws IOException {
		File f = new File(nomeArquivo);
		return loadBinFile(f);
	}
	
	public static byte[] loadBinFile(File f) throws IOException {
		// The length is cast to int, so this expects files under 2 GiB. A missing file reports
		// length 0 and then fails in the FileInputStream constructor.
		byte[] buffer = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		try {
			fis.read(buffer);
		} finally {
			// Closing in finally releases the descriptor even when read throws.
			fis.close();
		}
		return buffer;
	}
	
	public static byte[] loadBinUrl(String href) throws IOException {
		// Only spaces are percent-encoded, so "a b.png" becomes "a%20b.png"; every other character
		// is passed through as given.
		URL u = new URL(href.replaceAll(" ", "%20"));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
		InputStream is = null;
		try {
			is = u.openStream();
			byte[] byteChunk = new byte[4096]; // Or whatever size you want to read in at a time.
			int n;
			
			while ( (n = is.read(byteChunk)) > 0 ) {
				baos.write(byteChunk, 0, n);
			}
		} catch (IOException e) {
			// Any IOException while opening or reading, such as a 404 from openStream, yields null
			// rather than an exception, so callers must check for null. A malformed href still
			// throws, because the URL is built before the try.
			return null;	// ex: 404
		}
		finally {
			if (is != null) { is.close(); }
		}
		return baos.toByteArray();
	}

	public static String binInputStreamToStringBase64(InputStream is) throws IOException {
		byte[] bytes = loadBinInputStream(is);
		return toBase64(bytes);
	}
	
	/**
	 * Collects the stream into separate chunk copies while summing their sizes, then concatenates
	 * them. For a 2500-byte stream that is chunks of 1024, 1024 and 452 with totalLen 2500. The
	 * stream is left open for the caller.
	 */
	public static byte[] loadBinInputStream(InputStream is) throws IOException {
		// Copy InputStream to ByteArrayOutputStream
		List<byte[]> buffers = new ArrayList<>();
		byte[] BUFFER1K = new byte[1024];		// 1K buffer
		int len, totalLen = 0;
		while ((len = is.read(BUFFER1K)) > 0) {
			// The copy is needed because BUFFER1K is reused, and the next read would overwrite
			// bytes that were already stored.
			buffers.add(Arrays.copyOfRange(BUFFER1K, 0, len));
			totalLen += len;
		}
		// Transfer bytes from buffers to source
		byte[] result = new byte[totalLen];
		int offSet = 0;
		for (byte[] bb : buffers) 
		for (byte b : bb) result[offSet++] = b;
		return result;
	}

	/**
	 * Unlike loadBinUrl, this encodes no spaces and lets any failure propagate; try-with-resources
	 * closes the stream either way.
	 */
	public static byte[] loadImageFromUrl(String imageUrl) throws Exception {
        URL url = new URL(imageUrl);
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try (InputStream inputStream = url.openStream()) {
            int n = 0;
            byte[] buffer = new byte[1024];
            while (-1 != (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
        }
        return output.toByteArray();
    }
	
	/**
	 * Plain holder filled by loadBytesFromUrl. contentLength is -1 when the server gives none, and
	 * charset stays null without a charset parameter.
	 */
	public static class HttpResult {
		public byte[] bytes;
		public String contentType;
		public String charset;
		public long contentLength;
		public int statusCode;
		public String finalUrl;
	}

	public static HttpResult loadBytesFromUrl(String href) throws Exception {
		URL url = new URL(href);
		HttpURLConnection conn = null;

		HttpResult res = new HttpResult();
		int redirCount = 0;

		// Seguir redirecionamentos manualmente
		while (true) {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Automatic redirects are off so the loop can count them and resolve each Location
			// itself.
			conn.setInstanceFollowRedirects(false);
			// Timeouts razoáveis (ajuste conforme seu cenário)
			conn.setConnectTimeout(7 * 1000);   // ~7s
			conn.setReadTimeout(12 * 1000);      // ~12s

			// getResponseCode sends the request and reads the status line.
			int status = conn.getResponseCode();
			res.statusCode = status;

			// Tratar redirecionamentos 3xx
			if (status >= 300 && status <= 399) {
				// redirCount goes from 0 to 4 across five followed redirects, so a sixth 3xx
				// throws.
				if (redirCount >= 5) throw new IOException("Redirecionamentos excedidos ao acessar: " + href);
				String loc = conn.getHeaderField("Location");
				if (loc == null) throw new IOException("Resposta 3xx sem Location em: " + href);

				// Resolver Location relativo
				url = new URL(url, loc);
				redirCount++;
				continue;
			}

			break; // não é redirecionamento
		}

		// Se não for 200, lança erro
		if (res.statusCode != HttpURLConnection.HTTP_OK) {
			// Any final status other than 200, including 204 or 206, throws. The message names the
			// original href, not the redirected URL.
			throw new IOException("HTTP " + res.statusCode + " ao acessar: " + href);
		}

		// Content-Type (pode estar ausente)
		String ct = conn.getContentType();
		// Se não houver Content-Type, tentar deduzir pela extensão
		if (ct == null || ct.trim().isEmpty()) {
			// The guess uses the original href, so a query string defeats it: "x.png?v=1" gets
			// null.
			ct = getContentTypeFromFilename(href);
		}
		res.contentType = ct;

		if (ct != null) {
			// Extrair charset=... se houver
			for (String part : ct.split(";")) {
				// Lowercasing also lowers the value, so "Charset=ISO-8859-1" is stored as
				// "iso-8859-1"; if several charset parts appear, the last one wins.
				part = part.trim().toLowerCase();
				if (part.startsWith("charset=")) {
					res.charset = part.substring("charset=".length());
				}
			}
		}

		// Content-Length (pode ser -1)
		res.contentLength = conn.getContentLengthLong();
		// URL final (após redirects que não sejam manuais)
		res.finalUrl = conn.getURL().toString();

		// Ler bytes de forma robusta
		try (InputStream in = conn.getInputStream(); ByteArrayOutputStream bos = new ByteArrayOutputStream(
				res.contentLength > 0 ? (int) res.contentLength : 8192)) {
			// The initial capacity only presizes the buffer; the loop reads until -1 whatever
			// length was declared.
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) != -1) {
				bos.write(buf, 0, r);
			}
			res.bytes = bos.toByteArray();
		}

		return res;
	}

	/**
	 * Matches on the suffix of the lowercased string. Text types carry charset=UTF-8 so
	 * loadTextFromUrl decodes them as UTF-8, and unknown suffixes give null.
	 */
	private static String getContentTypeFromFilename(String url) {
		String u = url.toLowerCase();
		if (u.endsWith(".html") || u.endsWith(".htm") || u.endsWith(".jsp")) {
			return "text/html; charset=UTF-8";
		} else if (u.endsWith(".txt")) {
			return "text/plain; charset=UTF-8";
		} else if (u.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		} else if (u.endsWith(".xml")) {
			return "application/xml; charset=UTF-8";
		} else if (u.endsWith(".jpg") || u.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (u.endsWith(".png")) {
			return "image/png";
		} else if (u.endsWith(".gif")) {
			return "image/gif";
		}
		return null; // Desconhecido
	}

	public static String loadTextFromUrl(String href) throws Exception {
		HttpResult hr = loadBytesFromUrl(href);
		byte[] bytes = hr.bytes;

		// Spaces are stripped before splitting, and the first charset parameter wins with its case
		// kept. An unknown name makes new String throw UnsupportedEncodingException.
		String charset = "UTF-8"; // padrão
		if (hr.contentType != null) {
			for (String param : hr.contentType.replace(" ", "").split(";")) {
				if (param.toLowerCase().startsWith("charset=")) {
					charset = param.split("=", 2)[1];
					break;
				}
			}
		}

		return new String(bytes, charset);
	}

	/**
	 * Creates the file or truncates an existing one; the parent folder must already exist.
	 */
	public static File saveBinFile(String nomeArquivo, byte[] bytes) throws IOException {
		File f = new File(nomeArquivo);
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(bytes);
		} finally {
			fos.close();
		}
		return f;
	}
	
	public static void saveTextFile(File f, String s) throws IOException {
		// Always writes UTF-8 whatever the platform default is, and replaces any earlier content.
		OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		try {
			osWriter.write(s);
		} finally {
			osWriter.close();
		}
	}

	/**
	 * Acrescenta "line" ao fim do arquivo, seguida de uma quebra de linha.
	 * @param f
	 * @param line
	 * @throws IOException
	 */
	public static void appendTextFile(File f, String line) throws IOException {
		// The true flag appends, creating the file if it is absent; the separator is the platform
		// one, \r\n or \n.
		OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
		try {
			osWriter.write(line);
			osWriter.write(System.lineSeparator());
		} finally {
			osWriter.close();
		}
	}

	public static void saveTextFile(String nomeArquivo, String s) throws IOException {
		File f = new File(nomeArquivo);
		saveTextFile(f, s);
	}

	public static String tail(File file, int lines) {
	    java.io.RandomAccessFile fileHandler = null;
	    try {
	        fileHandler = new java.io.RandomAccessFile( file, "r" );
	        long fileLength = fileHandler.length() - 1;
	        StringBuilder sb = new StringBuilder();
	        int line = 0;

	        for( long filePointer = fileLength; filePointer != -1; filePointer-- ){
	            fileHandler.seek( filePointer );
	            int readByte = fileHandler.readByte();

	            if( readByte == 0xA ) {
	                // A newline that is the file's last byte ends the last line rather than
	                // starting a new one, so it is neither counted nor kept.
	                if (filePointer == fileLength) {
	                    continue;
	                }
	                line = line + 1;
	                if (line == lines) {
	                    break;
	                }
	            } 
	            else if( readByte == 0xD ) {
	                // This is the \r of a trailing \r\n pair, skipped for the same reason.
	                if (filePointer == fileLength - 1) {
	                    continue;
	                }
	                // Going backwards, a \r\n pair meets its \n first, so the \r is only counted
	                // when it stands alone.
	                if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '\n') { // a \r\n was counted at its \n
	                    line = line + 1;
	                    if (line == lines) {
	                        break;
	                    }
	                }
	            }
	            // Bytes are signed, so any byte above 0x7F becomes a char near 0xFFFF; only ASCII
	            // text comes back unchanged.
	            sb.append( ( char ) readByte );
	        }

	        String lastLine = sb.reverse().toString();
	        return lastLine;
	    } catch( java.io.FileNotFoundException e ) {
	        e.printStackTrace();
	        return null;
	    } catch( java.io.IOException e ) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        if (fileHandler != null )
	            try {
	                fileHandler.close();
	            } catch (IOException e) {
	            }
	    }
	}

	
	/**
	 * Going through loadStringInputStream turns \r\n and \r into \n and drops a final line break.
	 * loadTextFile instead keeps the bytes as they are but decodes with the platform charset.
	 */
	public static String loadTextFileUTF8(File f) throws UnsupportedEncodingException, IOException  {
		FileInputStream fis = new FileInputStream(f);

		try {
			return loadStringInputStream(fis, "UTF-8");
		}
		finally {
			fis.close();
		}
	}
	
	public static String loadTextFile(File f) throws IOException  {
		return new String(loadBinFile(f));
	}
	
	public static String loadTextFile(String nomeArquivo) throws IOException  {
		return new String(loadBinFile(nomeArquivo));
	}
	
	/**
	 * charset usado eh o padrão da plataforma
	 * @param s
	 * @return
	 */
	public static InputStream getInputStreamFromString(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}
	
	public static String loadStringInputStream(InputStream is) throws UnsupportedEncodingException, IOException {
		return loadStringInputStream(is, "UTF-8");
	}
	
	/**
	 * readLine treats \n, \r and \r\n as breaks, and lines are joined with \n and no trailing
	 * break, so "a\r\nb\n" gives "a\nb". An empty stream gives "". The stream is not closed here.
	 */
	public static String loadStringInputStream(InputStream is, String encoding) throws UnsupportedEncodingException, IOException {
		StringBuffer result = new StringBuffer();
		String delim = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(is, encoding));

		String l;
		while ((l = in.readLine()) != null) {
			result.append(delim); result.append(l); delim = "\n";
		}
		return result.toString();
	}
	
	public static List<String> list(String regex)  {
		List<String> result = new ArrayList<String>();
		// Lists only the working directory, without recursion, and String.matches needs the whole
		// name to match, for example ".*\\.txt".
		for (String f : new File(".").list())
			if (f.matches(regex)) result.add(f);
		return result;
	}

	/**
	 * Garante que a pasta exista
	 * @param fullPath
	 */
	public static void ensureDir(String fullPath) {
		File f = new File(fullPath);
		// Returns early for an empty path, a path whose first colon is its last character such as
		// "c:", the bare separator, or a path that already exists; mkdirs also creates missing
		// parents.
		if (fullPath.length() == 0) return;
		if (fullPath.indexOf(':') == fullPath.length() -1) return;	// c:
		if (fullPath.equals(File.separator)) return;
		if (f.exists()) return;
		f.mkdirs();
	}

	/**
	 * Draws on the given image in place and returns the same object. h is the x position and v is
	 * the distance from the bottom edge to the text baseline, so v 150 on a 600-pixel image puts
	 * the baseline at y 450.
	 */
	public static BufferedImage waterMark(BufferedImage image, String s, Font f, Color c, int v, int h) {
		Graphics2D g2 = image.createGraphics();
		g2.setColor(c); g2.setFont(f);
		g2.drawString(s, h, image.getHeight() - v);
		return image;
	}
	
	/**
	 * Stamps the date, the time and "UTC" at x 240 with baselines 150, 110 and 70 pixels above the
	 * bottom, then writes the result as PNG; the format name is the lowercased enum name, "png".
	 */
	public static void main(String[] args) throws IOException {
		byte[] bytes = loadBinFile("c:\\_\\x.png");
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		BufferedImage img = ImageIO.read(in);
		waterMark(img, Datetime.toStr_YYYY_MM_DD(new Date()), new Font("Monospaced", Font.BOLD, 32), Color.RED, 150, 240);
		waterMark(img, Datetime.toStr_HH_MM_SS(new Date()), new Font("Monospaced", Font.BOLD, 32), Color.RED, 110, 240);
		waterMark(img, "UTC",new Font("Monospaced", Font.BOLD, 32), Color.RED, 70, 240);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(img, net.glxn.qrgen.image.ImageType.PNG.name().toLowerCase(), baos);
		saveBinFile("c:\\_\\y.png", baos.toByteArray());
	}

	public static String fromBase64String(String base64) {
		byte[] bytes = fromBase64(base64);
		// Decodes with the platform charset, mirroring toBase64(String).
		return new String(bytes);
	}

	public static void move(String from, String to) throws IOException {
        Path origem = Paths.get(from);
        Path destino = Paths.get(to);
        
        // Garante que a pasta de destino exista
        Path pastaDestino = destino.getParent();
        // getParent is null for a bare file name, and then nothing is created.
        if (pastaDestino != null && Files.notExists(pastaDestino)) {
            Files.createDirectories(pastaDestino);
        }
        // Move o arquivo, substituindo se o alvo já existir
        Files.move(origem, destino, StandardCopyOption.REPLACE_EXISTING);
    }



	public static boolean sameContent(File f1, File f2) throws IOException {
        // Files of different lengths return false without being opened.
        if (f1.length() != f2.length()) return false;

        try (FileInputStream fis1 = new FileInputStream(f1);
             FileInputStream fis2 = new FileInputStream(f2)) {

            byte[] b1 = new byte[8192], b2 = new byte[8192];
            while (true) {
                int r1 = fis1.read(b1), r2 = fis2.read(b2);
                if (r1 != r2) return false;
                if (r1 == -1) return true;
                for (int i = 0; i < r1; i++) if (b1[i] != b2[i]) return false;
            }
        }
    }	
	
}
