/*
 * Class loader that asks the loader of its own class first and hands any name that parent cannot
 * find to ClassResolver, together with the holder passed in.
 */
import java.security.ProtectionDomain;

final class ClientClassLoader extends ClassLoader
{
	StackTraceReporter holder;

	ClientClassLoader(StackTraceReporter holder) {
		super(ClientClassLoader.class.getClassLoader());
		this.holder = holder;
	}

	protected Class findClass(String name) throws ClassNotFoundException {
		// Each class the parent cannot supply reaches this call, with this loader's holder.
		return ClassResolver.loadClass((byte) 14, name, holder);
	}

	final Class loadFallback(String name, int key) throws ClassNotFoundException {
		return findSystemClass(name);
	}

	final Class defineFromBytes(int offset, String name, int length, byte[] bytes, byte key, ProtectionDomain domain) {
		return defineClass(name, bytes, offset, length, domain);
	}
}
