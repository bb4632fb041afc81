/*
 * Wraps the Google API client to check a Google sign-in ID token against this app's client id,
 * build a Drive client for a user, and find or create folders and text files in Drive.
 * getDriveService refreshes the stored access token shortly before it expires, writes the new
 * token into the caller's UserData and reports it to an optional TokenHandler. The Drive handle it
 * returns is passed to the static helpers, which query files.list and create an entry only when no
 * live match is found. One HTTP transport and one JSON factory, built once per class load, are
 * shared by all instances.
 */
package telnovo.google;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import telnovo.util.Datetime;
import telnovo.util.Logger;
import telnovo.web.ToInterfaceException;

public class GDrive {

	private static final Logger LOGGER = Logger.getLogger();
	private String	appId;
	private String	appSecret;
	private String	appName;

	private static final JsonFactory	JSON_FACTORY		= JacksonFactory.getDefaultInstance();
	private static HttpTransport		HTTP_TRANSPORT;
	static {
		// If the trusted transport cannot be created, the class prints the error and ends the JVM
		// with exit code 1, so no instance ever runs with a null HTTP_TRANSPORT.
		try {
			HTTP_TRANSPORT	= GoogleNetHttpTransport.newTrustedTransport();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	public GDrive(String appId, String appSecret, String appName) {
		this.appId		= appId;
		this.appSecret	= appSecret;
		this.appName	= appName;
	}

	public UserData verifyIdToken(String idTokenString) throws GeneralSecurityException, IOException {
		// The verifier accepts a token only when its audience equals appId; verify returns null
		// when the token fails verification, which ends in the ToInterfaceException below.
		GoogleIdTokenVerifier verifier = new GoogleIdTokenVerifier.Builder(HTTP_TRANSPORT, JSON_FACTORY)
				.setAudience(Collections.singletonList(appId))
				.build();

		GoogleIdToken	idToken	= verifier.verify(idTokenString);
		if (idToken != null) {
			GoogleIdToken.Payload	payload			= idToken.getPayload();
			String		userId			= payload.getSubject();

			// Get profile information from payload
			String		email			= payload.getEmail();

			UserData	result			= new UserData();
			result
					.setEMail(email)
					.setUserId(userId);
			return result;
		}
		throw new ToInterfaceException("Invalid ID token.");
	}

	public Drive getDriveService(UserData userData, TokenHandler tokenHandler) throws Exception {
		GoogleCredential	credential	= createCredential(userData, tokenHandler);
		return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
				.setApplicationName(appName)
				.build();
	}

	private GoogleCredential createCredential(UserData userData, TokenHandler tokenHandler) throws Exception {
		String				accessToken	= userData.getAccessToken();
		String				refreshToken= userData.getRefreshToken();
		Date				expire		= userData.getExpire();

		// Refresh the access token when it expires within the next 10 minutes
		if (new Date().compareTo(Datetime.sumMinutes(expire, -10L)) > 0) {
			// Example: an expire of 12:00 gives a threshold of 11:50; at 11:52 now is later, so
			// the token is refreshed, while at 11:45 the stored token is reused.
			TokenResponse	tokenResponse = createCredentialWithRefreshToken(refreshToken);

			accessToken	= tokenResponse.getAccessToken();
			expire			= Datetime.sumSeconds(new Date(), tokenResponse.getExpiresInSeconds());
			userData.setAccessToken(accessToken, expire);

			if (tokenHandler != null)
				tokenHandler.tokenChanged(userData);
		}
		return createCredentialWithAccessToken(accessToken);
	}

	public TokenResponse createCredentialWithRefreshToken(String refreshToken) throws IOException{
		return new GoogleRefreshTokenRequest(HTTP_TRANSPORT, JSON_FACTORY,
				refreshToken, appId, appSecret).execute();
	}

	public GoogleCredential createCredentialWithAccessToken(String accessToken){
		return new GoogleCredential().setAccessToken(accessToken);
	}

	/**
	 * Walks a folder path one name per level, going into an existing folder when one is found and
	 * creating the rest of the path at the first missing level; a null parent searches and creates
	 * without a parent restriction. Example: for path a/b/c where only a exists, it recurses into
	 * a with [b, c], finds no b, then creates b under a and c under b, and returns c.
	 */
	public static File ensureFolder(Drive drive, File parentFolder, String... folderTree) throws IOException {
		// An empty path returns the parent unchanged, which is how the recursion ends.
		if (folderTree.length == 0)
			return parentFolder;								// encontrado

		String	query = "mimeType = 'application/vnd.google-apps.folder'";
		if (parentFolder != null)
			query+= " and '"+parentFolder.getId()+"' in parents";
		query+= " and name = '"+escapeQuery(folderTree[0])+"'";
		query+= " and trashed = false";	// files.list does not answer the trashed field unless asked

		FileList	files = drive.files().list().setQ(query).execute();
		// Names are compared case-insensitively here, so a folder named A is reused for a if the
		// query returns it; the first match wins when several exist.
		for (File current : files.getFiles())
			if (folderTree[0].equalsIgnoreCase(current.getName()) && !Boolean.TRUE.equals(current.getTrashed()))
				return ensureFolder(drive, current, Arrays.copyOfRange(folderTree, 1, folderTree.length));

		for (String folderName : folderTree)
			parentFolder	= createFolder(drive, parentFolder, folderName);
		return parentFolder;
	}

	private static File createFolder(Drive drive, File parent, String folderName) throws IOException {
		File	newFolder	= new File().setName(folderName).setMimeType("application/vnd.google-apps.folder");
		if (parent != null)
			newFolder.setParents(Collections.singletonList(parent.getId()));
		newFolder	= drive.files().create(newFolder).execute();
		return newFolder;
	}

	/**
	 * Returns the existing file when one with the same name is already in the folder, leaving its
	 * content untouched; otherwise it uploads fileBody as a new file. folder must be non-null on
	 * the upload path because its id is read.
	 */
	public static File uploadTextFile(Drive drive, File folder, String filename, String fileBody, String contentType) throws IOException {
		File	result	= searchFile(drive, folder, filename);
		if (result == null) {
			ByteArrayContent fileContent = ByteArrayContent.fromString(contentType, fileBody);
			File			file = new File();
			file.setName(filename);
			file.setParents(Collections.singletonList(folder.getId()));
		
			result	= drive.files().create(file, fileContent).execute();
			LOGGER.debug("upload:"+filename+" pasta:"+folder);
		}
		return result;
	}

	public static File searchFile(Drive drive, File folder, String filename) throws IOException {
		String	query = "name = '"+escapeQuery(filename)+"'";
		if (folder != null)
			query+= " and '"+folder.getId()+"' in parents";
		query+= " and trashed = false";	// files.list does not answer the trashed field unless asked
		FileList	files = drive.files().list().setQ(query).execute();
		if (files.getFiles().size() > 0) {
			for(int i = 0; i < files.getFiles().size();i++){
				File file = files.getFiles().get(i);
				if (!Boolean.TRUE.equals(file.getTrashed())){
					return file;
				}
			}
			return null;
		} else
			return null;
	}

	// Escapes backslashes and single quotes for use inside a quoted Drive query value
	private static String escapeQuery(String value) {
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
