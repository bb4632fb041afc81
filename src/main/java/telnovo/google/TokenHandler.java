/*
 * Callback that receives UserData right after GDrive stores a refreshed access token.
 */
package telnovo.google;

public interface TokenHandler {

	public void tokenChanged(UserData userData) throws Exception;
}
