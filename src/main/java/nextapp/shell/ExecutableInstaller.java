/*
 * Copies bundled executables and shell scripts from the app's assets into a private "Exec"
 * directory and makes them executable. installForArch builds an asset path from the CPU
 * architecture and SDK level, and installShellScript uses a fixed script folder. Both hand off to
 * copyAsset, which streams the bytes and then runs chmod through a user shell.
 */
package nextapp.shell;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import nextapp.sp.hardware.PlatformInfo;
import nextapp.sp.util.DeviceFeatures;

public final class ExecutableInstaller {

	/**
	 * The constructor is private, so only this class raises it.
	 */
	public static class ExecutableException extends Exception {
		private ExecutableException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static File installForArch(Context context, String name) throws ExecutableException {
		PlatformInfo.Architecture architecture = PlatformInfo.architecture;
		architecture = (architecture == null ? PlatformInfo.Architecture.ARM : architecture);
		StringBuilder assetPath = new StringBuilder();
		assetPath.append("bin/");
		String archPath;
		// ARM64 shares the armeabi binaries, and any other architecture throws. For example, X86
		// on SDK 21 with name "foo" gives "bin/x86/pie/foo".
		switch (architecture) {
			case ARM:
			case ARM64:
				archPath = "armeabi/";
				break;
			case X86:
				archPath = "x86/";
				break;
			default:
				throw new ExecutableException("Unsupported CPU architecture", null);
		}
		assetPath.append(archPath);
		// SDK 16 and later take the pie variants; earlier levels take the base variants.
		assetPath.append((DeviceFeatures.sdkVersion >= 16 ? "pie/" : "base/"));
		assetPath.append(name);
		return copyAsset(context, assetPath.toString(), name);
	}

	public static File installShellScript(Context context, String name) throws ExecutableException {
		return copyAsset(context, "bin/sh/" + name, name);
	}

	private static File copyAsset(Context context, String sourceAssetPath, String destinationFileName) throws ExecutableException {
		AssetManager assetManager = context.getAssets();
		// The file is named by destinationFileName alone, so installing the same name again
		// overwrites the earlier copy.
		File destinationFile = new File(context.getDir("Exec", 0)
				, destinationFileName);

		InputStream in;
		try {
			in = assetManager.open(sourceAssetPath);
		} catch (IOException e) {
			throw new ExecutableException("Unable to retrieve executable asset.", e);
		}

		FileOutputStream out = null;

		try {
			byte[] buffer = new byte[4096];
			int count;
			out = new FileOutputStream(destinationFile);
			while (true) {
				count = in.read(buffer);
				if (count == -1) {
					break;
				}
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			throw new ExecutableException("Unable to retrieve executable asset.", e);
		} finally {
			// Both streams are closed even if one close fails. A close failure is thrown and
			// replaces any copy error already propagating.
			IOException ce = null;

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					ce = e;
				}
			}

			try {
				in.close();
			} catch (IOException e) {
				ce = e;
			}

			if (ce != null) {
				throw new ExecutableException("Unable to retrieve executable asset.", ce);
			}
		}

		// Mode 700 gives the owner read, write and execute permission and gives everyone else no
		// access.
		String chmodCommand = "chmod 700 " + ShellUtils.quote(destinationFile.getAbsolutePath());
		try {
			ShellProcess.runAndRead(ShellType.USER, chmodCommand);
		} catch (IOException e) {
			throw new ExecutableException("Unable to chmod installed executable.", e);
		}
		return destinationFile;
	}
}
