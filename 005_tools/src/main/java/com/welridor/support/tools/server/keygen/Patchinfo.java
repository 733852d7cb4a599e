/*
 * Immutable description of one file in a patch: its name, the directory it is installed into and
 * the action to take, as serialized into patchinfo.json.
 */
package com.welridor.support.tools.server.keygen;

public class Patchinfo {
	private final String filename;
	private final String install_dir;
	private final String action;
	
	public Patchinfo(String filename, String install_dir, String action) {
		this.filename = filename;
		this.install_dir = install_dir;
		this.action = action;
	}

	public String getFilename() {
		return filename;
	}

	public String getInstall_dir() {
		return install_dir;
	}

	public String getAction() {
		return action;
	}
}
