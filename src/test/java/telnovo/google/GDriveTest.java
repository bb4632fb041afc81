/*
 * Exercises GDrive's folder, upload and search helpers and its token handling through a real Drive
 * client whose root URL points at a local DriveStandIn. A fresh DriveStandIn is started before
 * each test and stopped after it, so file counts and the indexes into getFiles start from what
 * each test puts there, in creation order. The last tests build a Drive service from stored tokens
 * and check that verifyIdToken refuses ID tokens with the wrong audience or a past expiry.
 */
package telnovo.google;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import telnovo.stubs.DriveStandIn;
import telnovo.util.Datetime;
import telnovo.web.ToInterfaceException;

// GDrive through a Drive client built as a caller builds it, against the Drive stand-in in stubs/java
class GDriveTest {
	GDrive gdrive = new GDrive("app-id.apps.example", "segredo", "Telnovo Teste");
	DriveStandIn standIn;
	Drive drive;

	@BeforeEach
	void start() throws Exception {
		standIn = new DriveStandIn();
		// The client carries an access-token credential made by gdrive, as callers get it; only
		// its root URL is redirected.
		drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), gdrive.createCredentialWithAccessToken("token-1"))
				.setRootUrl(standIn.getRootUrl()).build();
	}

	@AfterEach
	void stop() {
		standIn.stop();
	}

	private static File folder(String id) {
		return new File().setId(id);
	}

	@Test
	void ensureFolderCreatesLevelByLevelOnce() throws Exception {
		// put(name, mimeType, parent, trashed) returns the new id; this Notas is put in the trash.
		String base = standIn.put("Base", DriveStandIn.FOLDER, null, false);
		standIn.put("Notas", DriveStandIn.FOLDER, base, true);
		File f = GDrive.ensureFolder(drive, folder(base), "Notas", "2024", "Março");
		// Base, the trashed Notas, a new Notas, 2024 and Março make five: each missing level is
		// created under the one before it.
		assertEquals(5, standIn.getFiles().size(), "a trashed Notas is not reused");
		// Names differing only in case find the existing folders, so the second call adds nothing
		// and returns the same Março.
		File again = GDrive.ensureFolder(drive, folder(base), "notas", "2024", "MARÇO");
		assertEquals(f.getId(), again.getId());
		assertEquals(5, standIn.getFiles().size());
		JSONObject marco = standIn.getFiles().get(4);
		assertEquals("Março", marco.getString("name"));
		assertEquals(DriveStandIn.FOLDER, marco.getString("mimeType"));
		JSONObject ano = standIn.getFiles().get(3);
		assertEquals(List.of(ano.getString("id")), marco.getJSONArray("parents").toList());
		// With no names, ensureFolder hands back the starting folder.
		assertEquals(folder(base).getId(), GDrive.ensureFolder(drive, folder(base)).getId());
	}

	@Test
	void uploadSearchAndQuotes() throws Exception {
		String pasta = standIn.put("Pasta", DriveStandIn.FOLDER, null, false);
		File a = GDrive.uploadTextFile(drive, folder(pasta), "d'Ávila.csv", "a;b\n1;2", "text/csv");
		assertEquals("d'Ávila.csv", a.getName());
		// Content is stored as sent and read back as UTF-8.
		assertEquals("a;b\n1;2", new String(standIn.getContent(a.getId()), StandardCharsets.UTF_8));
		assertEquals("text/csv", standIn.getFiles().get(1).getString("mimeType"));
		// Uploading under a name that already exists in the folder reuses that file: same id, and
		// still two files (Pasta and the csv).
		File b = GDrive.uploadTextFile(drive, folder(pasta), "d'Ávila.csv", "outro", "text/csv");
		assertEquals(a.getId(), b.getId());
		assertEquals(2, standIn.getFiles().size());

		assertNull(GDrive.searchFile(drive, folder(pasta), "nada.csv"));
		// A trashed file is not found, but a live one of the same name is.
		standIn.put("lixo.txt", "text/plain", pasta, true);
		assertNull(GDrive.searchFile(drive, folder(pasta), "lixo.txt"));
		String vivo = standIn.put("lixo.txt", "text/plain", pasta, false);
		assertEquals(vivo, GDrive.searchFile(drive, folder(pasta), "lixo.txt").getId());
		// A null folder searches without a parent, and the apostrophe in the name still matches.
		assertEquals(a.getId(), GDrive.searchFile(drive, null, "d'Ávila.csv").getId());

		// With no credential DriveStandIn answers 401, which reaches the caller as
		// GoogleJsonResponseException, not as a null result.
		Drive semToken = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null).setRootUrl(standIn.getRootUrl()).build();
		GoogleJsonResponseException e = assertThrows(GoogleJsonResponseException.class, () -> GDrive.searchFile(semToken, null, "x"));
		assertEquals(401, e.getStatusCode());
	}

	@Test
	void driveServiceForAValidToken() throws Exception {
		// The access token expires an hour from now, so getDriveService must use it as it is; the
		// callback fails the test if a refresh is attempted.
		UserData u = new UserData().setUserId("u1").setEMail("u@mail.example").setTokens("refresh", "acesso", Datetime.sumHours(new Date(), 1));
		Drive d = gdrive.getDriveService(u, data -> fail("no refresh"));
		assertEquals("Telnovo Teste", d.getApplicationName());
		assertEquals("acesso", ((GoogleCredential) d.getRequestFactory().getInitializer()).getAccessToken());
		assertEquals("acesso", u.getAccessToken());
	}

	/**
	 * Builds a three-part JWT: an RS256 header, claims with the given audience and an expiry
	 * expSeconds from now (negative for a past one), and a signature of 256 zero bytes.
	 */
	private static String jwt(String aud, long expSeconds) {
		Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
		long now = System.currentTimeMillis() / 1000;
		String payload = new JSONObject().put("iss", "https://accounts.google.com").put("aud", aud).put("sub", "123").put("email", "u@mail.example")
				.put("iat", now - 60).put("exp", now + expSeconds).toString();
		return b.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\",\"typ\":\"JWT\"}".getBytes()) + "." + b.encodeToString(payload.getBytes()) + "."
				+ b.encodeToString(new byte[256]);
	}

	@Test
	void idTokensForAnotherAudienceOrExpiredAreRefused() {
		// A foreign audience and an hour-old expiry give the same message, so the test checks only
		// that each one is refused.
		ToInterfaceException e = assertThrows(ToInterfaceException.class, () -> gdrive.verifyIdToken(jwt("outro-app", 3600)));
		assertEquals("Invalid ID token.", e.getMessage());
		e = assertThrows(ToInterfaceException.class, () -> gdrive.verifyIdToken(jwt("app-id.apps.example", -3600)));
		assertEquals("Invalid ID token.", e.getMessage());
	}
}
