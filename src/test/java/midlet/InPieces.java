/*
 * Defines a single named class afresh from the bytes its parent loader holds, so that this loader
 * becomes the class's defining loader and receives its getResourceAsStream calls. Every other
 * class is delegated to the parent. cache() builds the loader, defines the class and calls its
 * public no-argument constructor.
 */
package midlet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Defines one subclass of a version's ResourceCache itself, so that the cache's
 * getClass().getResourceAsStream asks this loader for the packs. Their streams give at most 7
 * bytes a read, as a stream that inflates a jar's entry may give fewer bytes than asked.
 */
public final class InPieces extends ClassLoader {

	private final String name;

	private InPieces(Class<?> cache) {
		super(cache.getClassLoader());
		// The binary name of the one class this loader defines itself.
		name = cache.getName();
	}

	/** A new instance of cache (a public subclass of ResourceCache) whose packs come in pieces. */
	public static Object cache(Class<?> cache) throws Exception {
		return new InPieces(cache).loadClass(cache.getName()).getConstructor().newInstance();
	}

	@Override
	protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
		if (!className.equals(name)) {
			// Every other class, including ResourceCache itself, comes from the parent, so only
			// the subclass differs from the parent's copy.
			return super.loadClass(className, resolve);
		}
		// A second defineClass of the same name in this loader would throw LinkageError, so an
		// already defined class is reused.
		Class<?> c = findLoadedClass(className);
		if (c == null) {
			try (InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class")) {
				byte[] bytes = in.readAllBytes();
				c = defineClass(className, bytes, 0, bytes.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(className, e);
			}
		}
		return c;
	}

	@Override
	public InputStream getResourceAsStream(String resource) {
		return new FilterInputStream(getParent().getResourceAsStream(resource)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// FilterInputStream's read(byte[]) calls this method, so it is capped too, while
				// single-byte read() passes straight through.
				return super.read(b, off, Math.min(len, 7));
			}
		};
	}
}
