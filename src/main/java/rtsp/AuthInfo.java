/*
 * Holds the scheme and the parameters of a challenge and builds the matching Authorization value.
 * BASIC sends base64 of user:password. Every other scheme gets a Digest answer that uses MD5 with
 * no qop or cnonce.
 */
package rtsp;

import android.net.Uri;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// The challenge of a 401 response, and the Authorization value that answers it.
public class AuthInfo {
    public static final int BASIC = 1;
    public static final int DIGEST = 2;

    public final int scheme;
    public final String realm;
    public final String nonce;
    public final String opaque;

    public AuthInfo(int scheme, String realm, String nonce, String opaque) {
        this.scheme = scheme;
        this.realm = realm;
        this.nonce = nonce;
        this.opaque = opaque;
    }

    // userInfo is {user, password}.
    public String authorization(String[] userInfo, int method, Uri uri) {
        // Any scheme other than BASIC takes the digest path below, not only DIGEST.
        if (scheme == BASIC) {
            byte[] credentials = (userInfo[0] + ":" + userInfo[1]).getBytes(StandardCharsets.UTF_8);
            // NO_WRAP keeps the base64 text on one line, as a header value requires.
            return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
        }
        // HA1 is MD5 of user:realm:password and HA2 is MD5 of method:uri. The response is then MD5
        // of HA1:nonce:HA2.
        String ha1 = md5(userInfo[0] + ":" + realm + ":" + userInfo[1]);
        String ha2 = md5(RtspPatterns.methodName(method) + ":" + uri);
        String value = "Digest username=\"" + userInfo[0] + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\""
                + uri + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
        // opaque is echoed back only when the challenge carried one.
        return opaque == null ? value : value + ", opaque=\"" + opaque + "\"";
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, so the 16-byte digest becomes 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
