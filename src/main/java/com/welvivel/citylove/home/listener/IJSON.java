/*
 * Contract for objects that serialise themselves with Gson streaming readers and writers.
 */
package com.welvivel.citylove.home.listener;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public interface IJSON {
	public void writeToJson(JsonWriter writer);

	/**
	 * Reads the field called name from the reader; the boolean result is left to implementations.
	 */
	public boolean readFromJson(JsonReader reader, String name)
			throws IOException;
}
