/**
 * Holds one static identifier string, which stays null until assigned.
 */
final class SessionInfo
{
	static String identifier;
}
