/*
 * Global applet reference and counter that ErrorReporter reads when it builds reports.
 */
import java.applet.Applet;

final class AppletHolder
{
	static int activeCount;
	static Applet applet;
}
