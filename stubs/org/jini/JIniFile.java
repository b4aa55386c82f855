/*
 * Stand-in for the JIniFile INI library, which no package registry serves. It hands on to
 * org.ini4j and has only the members that the app calls.
 */
package org.jini;

import java.io.File;
import java.io.IOException;

import org.ini4j.Ini;

public class JIniFile
{
	private final Ini ini = new Ini();

	/** Reads the INI file at path; a missing or unreadable file reads as empty. */
	public JIniFile(String path)
	{
		File file = new File(path);
		if (file.isFile()) {
			try {
				ini.load(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The value of key in section, or def when there is none. */
	public String ReadString(String section, String key, String def)
	{
		String value = ini.get(section, key);
		return value == null ? def : value;
	}
}
