package com.garberex.android.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers for skins and documents. A skin package (.Skinz) is a zip file: its entry "key"
 * holds the key that opens it, and the other entries are the skin parts.
 */
public final class SkinFiles {

	private SkinFiles() {
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static long fileSize(String path) {
		return new File(path).length();
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	public static boolean makeDirs(String path) {
		return new File(path).mkdirs();
	}

	/** The path with its extension replaced; an empty extension removes it, dot included. */
	public static String changeExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf(File.separatorChar)) {
			path = path.substring(0, dot);
		}
		return extension.isEmpty() ? path : path + "." + extension;
	}

	public static boolean hasExtension(String path, String extension) {
		return path.endsWith(extension);
	}

	/** The file name of a path, with or without its extension. */
	public static String displayName(String path, boolean withExtension) {
		String name = new File(path).getName();
		return withExtension ? name : changeExtension(name, "");
	}

	public static String readTextFile(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return readText(in);
		} catch (IOException e) {
			return "";
		}
	}

	public static String readAssetText(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return readText(in);
		} catch (IOException e) {
			return "";
		}
	}

	/** 0 when key opens the package, -1 when it does not or the package cannot be read. */
	public static int checkPackageKey(String path, String key) {
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry entry = zip.getEntry("key");
			if (entry == null) {
				return -1;
			}
			return readText(zip.getInputStream(entry)).equals(key) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** An image of the package, or null without the right key. */
	public static Bitmap readPackedBitmap(String path, String name, String key) {
		byte[] bytes = readPacked(path, name, key);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** A text of the package, or "" without the right key. */
	public static String readPackedText(String path, String name, String key) {
		byte[] bytes = readPacked(path, name, key);
		return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
	}

	private static byte[] readPacked(String path, String name, String key) {
		if (checkPackageKey(path, key) < 0) {
			return null;
		}
		try (ZipFile zip = new ZipFile(path)) {
			ZipEntry entry = zip.getEntry(name);
			return entry == null ? null : readBytes(zip.getInputStream(entry));
		} catch (IOException e) {
			return null;
		}
	}

	private static String readText(InputStream in) throws IOException {
		return new String(readBytes(in), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
