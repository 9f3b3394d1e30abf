/*
 * Writes objects as XML to UTF-8 files and reads them back, all through one shared XStream
 * instance. File reads go through readObjectFromString, so both read paths use the same setup.
 */
package com.github.dormevel.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

/**
 * Objects to and from XML; the script chooses the types, so all are allowed.
 */
public class XStreamUtil {

	private static final XStream XSTREAM = new XStream();
	static {
		// The permission is added in a static block, so it is in place before any call. With it,
		// XStream will instantiate any class named in the XML.
		XSTREAM.addPermission(AnyTypePermission.ANY);
	}

	public static void writeObjectToFile(Object object, String fullPath) throws IOException {
		// commons-io overwrites the file and creates missing parent folders.
		FileUtils.writeStringToFile(new File(fullPath), XSTREAM.toXML(object), StandardCharsets.UTF_8);
	}

	public static Object readObjectFromFile(String fullPath) throws IOException {
		return readObjectFromString(FileUtils.readFileToString(new File(fullPath), StandardCharsets.UTF_8));
	}

	public static Object readObjectFromString(String xml) {
		return XSTREAM.fromXML(xml);
	}
}
