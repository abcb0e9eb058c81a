package de.cydalin.stammbaum.data.io;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

/**
 * Exception for situations where IO fails. It retains the type name and, for JSON errors, the location of the
 * causing exception.
 */
public class DataIoException extends IOException {

	public DataIoException(Exception e) {
		super(describeException(e));
		// The cause's stack trace is copied so the trace points to the failure. The cause itself
		// is not attached.
		this.setStackTrace(e.getStackTrace());
	}

	public DataIoException(String message) {
		super(message);
	}

	private static String describeException(Exception e) {
		StringBuilder sb = new StringBuilder(e.getClass().getSimpleName());

		// JSON errors add their location, e.g. "JsonParseException at line 3, column 7".
		if (e instanceof JsonProcessingException jpe) {
			JsonLocation loc = jpe.getLocation();
			if (loc != null) {
				sb.append(" at line ").append(loc.getLineNr())
						.append(", column ").append(loc.getColumnNr());
			}
		}

		if (e instanceof JsonMappingException jme) {
			// The field path is appended only when the mapping error has one.
			if (!jme.getPath().isEmpty()) {
				sb.append(", field ").append(jme.getPathReference());
			}
		}

		return sb.toString();
	}
}
