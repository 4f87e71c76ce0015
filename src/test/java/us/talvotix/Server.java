package us.talvotix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Talks to the local backend replacement (stubs/backend) directly, to see what the app did there.
 */
public class Server {

    /** Answers "status body" for a request to the backend's API, e.g. ("GET", "users/1", token, null). */
    public static String call(String method, String path, String token, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.BASE_URL_API + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) {
                c.setRequestProperty("Authorization", "Token " + token);
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so error bodies
            // come from the error stream, which can be null when there is no body.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                // Stops at end of stream (-1); a read of 0 can't happen with a non-empty buffer.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The status always comes first, then one space, e.g. "201 {...}"; callers cut the
            // first four characters to get the body.
            return status + " " + body.toString("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The backend's request log: one line per request with its form or JSON body. */
    public static String log() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/backend/target/run/backend.log")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
