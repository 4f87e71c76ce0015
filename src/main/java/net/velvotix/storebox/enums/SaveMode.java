package net.velvotix.storebox.enums;

/**
 * APPLY writes asynchronously (SharedPreferences.Editor.apply), COMMIT synchronously (commit)
 */
public enum SaveMode {
	APPLY,
	COMMIT
}
