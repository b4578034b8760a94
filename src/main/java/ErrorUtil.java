/*
 * Helpers that pair a throwable with a context string, and URL-encode text as UTF-8.
 */
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class ErrorUtil
{
	static final ChainedException wrap(Throwable cause, String context) {
		return new ChainedException(cause, context);
	}

	static final String encode(int key, String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
