/*
 * Writes bytes to a temporary file created next to the target, forces them to storage and then
 * moves that file over the target. Where the file system supports an atomic move, readers see
 * either the old file or the complete new one. The String overload encodes as UTF-8 and delegates.
 * The move is retried with a fixed pause on some file system errors. On any failure the temporary
 * file is deleted and the original exception is rethrown.
 */
package de.cydalin.stammbaum.data.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Schreibt Dateien atomar: Die Daten landen erst in einer temporären Datei im selben
 * Verzeichnis wie das Ziel und werden danach per (möglichst) atomarem Move an den
 * Zielpfad verschoben.
 */
public final class AtomicFileWriter {

	/**
	 * Counts all tries including the first, so a failing move waits at most four times for 100 ms
	 * each, about 400 ms in total.
	 */
	static final int maxAttempts = 5;
	private static final long retryDelayMillis = 100;

	private AtomicFileWriter() {
	}

	public static void write(Path target, String content) throws IOException {
		write(target, content.getBytes(StandardCharsets.UTF_8));
	}

	public static void write(Path target, byte[] content) throws IOException {
		// Creating the temp file in the target's own directory keeps the move on one file system.
		// Its name begins with the target's file name plus a dot.
		Path temp = Files.createTempFile(target.toAbsolutePath().getParent(),
				target.getFileName().toString() + ".", ".tmp");
		try {
			// createTempFile has already created the empty file, so it is opened without CREATE.
			try (FileChannel channel = FileChannel.open(temp,
					StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
				ByteBuffer buffer = ByteBuffer.wrap(content);
				// A single channel write may take fewer bytes than remain, so this loops until the
				// buffer is drained.
				while (buffer.hasRemaining()) {
					channel.write(buffer);
				}
				// Flushes data and metadata before the move makes the file visible under the
				// target name.
				channel.force(true);
			}
			move(temp, target);
		} catch (IOException | RuntimeException e) {
			// A failed cleanup is attached as suppressed, so the caller still gets the original
			// error.
			try {
				Files.deleteIfExists(temp);
			} catch (IOException cleanupFailure) {
				e.addSuppressed(cleanupFailure);
			}
			throw e;
		}
	}

	private static void move(Path temp, Path target) throws IOException {
		for (int attempt = 1; ; attempt++) {
			try {
				try {
					Files.move(temp, target,
							StandardCopyOption.ATOMIC_MOVE,
							StandardCopyOption.REPLACE_EXISTING);
				} catch (AtomicMoveNotSupportedException e) {
					// z.B. Ziel liegt auf einem anderen Dateisystem
					Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
				}
				return;
			} catch (AccessDeniedException e) {
				// Bis zu maxAttempts Versuche, dazwischen kurz warten.
				if (attempt >= maxAttempts) {
					throw e;
				}
			} catch (FileSystemException e) {
				// AccessDeniedException is a FileSystemException and is caught above, so both
				// kinds are retried. NoSuchFileException fails at once because retrying cannot
				// make the source or directory appear. Other IOExceptions are not caught here and
				// propagate on the first try.
				if (attempt >= maxAttempts || e instanceof NoSuchFileException) {
					throw e;
				}
			}
			try {
				Thread.sleep(retryDelayMillis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and turns the interruption into an IOException, so
				// write's handler still deletes the temp file.
				Thread.currentThread().interrupt();
				throw new IOException("Speichern unterbrochen", e);
			}
		}
	}
}
