// Stand-in for the platform's JSON helpers, on Jackson.
package kd.bos.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static String toString(Object o) throws IOException {
		return mapper.writeValueAsString(o);
	}
}
