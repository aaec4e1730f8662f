/*
 * Each test gets a fresh MainActivity from start and tears it down in end, then works on its
 * SkinRenderer. The tests check that the bundled skin matches its PNG except for marks in the type
 * 10 item, and that a plain .Skin file with JPEG art loads and a numbered .Part replaces it. They
 * also check that part 0 restores the bundled resource and variant, that a locked .Skinz is
 * refused without touching the current skin, and that indexAt maps points to key indexes.
 * writeJpeg and write build the test files in the cache directory.
 */
package com.garberex.android.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tools.photo.video.apps.realpiano.R;

/** Bundled, plain-file and locked-package skins, and touches on the keyboard item. */
@RunWith(RobolectricTestRunner.class)
public class SkinRendererTest {
	/**
	 * Set again before every test by start, so no state carries between tests.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SkinRenderer skin;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		skin = activity.skin;
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
	}

	@Test
	public void bundledSkinIsShownWithItsPixelsAndBakedMarks() {
		// The PNG is rescaled with filtering to the shown bitmap's size so the two can be compared
		// pixel by pixel.
		Bitmap shown = ((BitmapDrawable) activity.view.getDrawable()).getBitmap();
		Bitmap png = BitmapFactory.decodeResource(activity.getResources(), R.drawable.skin);
		Bitmap art = Bitmap.createScaledBitmap(png, shown.getWidth(), shown.getHeight(), true);
		// The item of type 10 is the only region where the drawn skin may differ from the art.
		SkinItem marked = skin.findItemByType(10);
		int same = 0, marks = 0;
		for (int x = 0; x < shown.getWidth(); x++) {
			for (int y = 0; y < shown.getHeight(); y++) {
				int pixel = shown.getPixel(x, y);
				if (pixel == art.getPixel(x, y)) {
					same++;
				} else {
					// A differing pixel must lie within the item's left and right edges and no
					// lower than its bottom; its top is not checked.
					assertTrue("only marks differ", x >= marked.pixelLeft && x <= marked.pixelRight && y <= marked.pixelBottom);
					// Marks use just these two opaque greys.
					assertTrue(pixel == 0xFF303030 || pixel == 0xFFA0A0A0);
					marks++;
				}
			}
		}
		// More than 90% must match exactly; integer maths, so for 480 by 256 that is more than
		// 110592 pixels.
		assertTrue(same > shown.getWidth() * shown.getHeight() * 9 / 10);
		// At least one marked pixel per cell of the item.
		assertTrue("the type 10 item's cells are marked", marks >= marked.count);
	}

	@Test
	public void plainSkinFileLoadsAndItsPartReplacesIt() throws IOException {
		File dir = activity.getCacheDir();
		writeJpeg(new File(dir, "plain.jpg"), Color.RED);
		// The part's text differs from the skin's, apart from its title, only where several 15s
		// become 10, and the counts asserted below follow that change.
		write(new File(dir, "plain.Skin"), "Plain\n15 6 2 1 50 80 15\n60 15 1 1 15 0 6 15 8 1\n");
		writeJpeg(new File(dir, "plain#1.jpg"), Color.BLUE);
		write(new File(dir, "plain#1.Part"), "Part 1\n10 6 2 1 50 80 15\n60 10 1 1 10 0 6 10 8 1\n");

		assertTrue(skin.loadSkin(activity, new File(dir, "plain.Skin").getPath()));
		skin.drawSkin();
		// JPEG compression shifts colours slightly, so the checks use thresholds rather than exact
		// red or blue.
		int pixel = skin.canvasBitmap.getPixel(5, 5);
		assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);
		assertEquals(15, skin.keyboardItem.count);

		// Part 1's blue art and layout replace the plain skin's, so the pixel turns blue and both
		// counts drop to 10.
		skin.loadPart(activity, 1);
		skin.drawSkin();
		pixel = skin.canvasBitmap.getPixel(5, 5);
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
		assertEquals(10, skin.columns);
		assertEquals(10, skin.keyboardItem.count);
	}

	@Test
	public void theBundledSkinComesBackFromAPartWithItsResourceAndVariant() {
		// Variant 7 rather than a default lets the test see whether loadPart(0) keeps it.
		skin.loadSkinResource(activity, "skin.Skin", R.drawable.skin, 7);
		skin.skinPath = "skin#1.Part"; // as after part 1 was shown
		// Part 0 must lead back to the base skin, restoring its path, resource id and variant
		// together.
		skin.loadPart(activity, 0);
		assertEquals("skin.Skin", skin.skinPath);
		assertEquals(R.drawable.skin, skin.resourceId);
		assertEquals(7, skin.resourceVariant);
	}

	@Test
	public void lockedPackageIsRefusedAndTheSkinStays() throws IOException {
		File file = new File(activity.getCacheDir(), "locked.Skinz");
		// The package holds a single entry named "key"; loadSkin is expected to refuse it as
		// locked.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("key"));
			zip.write("0000000000000000000000000000000000000000000000000000000000000000".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		// Kept to check that the refused load leaves this bitmap in place and not recycled.
		Bitmap before = skin.skinBitmap;

		assertFalse(skin.loadSkin(activity, file.getPath()));
		// The refusal is shown as an alert dialog.
		CharSequence message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		assertTrue(message.toString().startsWith("This file is locked"));
		assertSame(before, skin.skinBitmap);
		assertFalse(before.isRecycled());
		// skinPath still names the bundled skin loaded at startup.
		assertEquals("skin.Skin", skin.skinPath);
	}

	@Test
	public void touchInTheThirdKeyGivesItsIndexAndOutsideGivesZero() {
		SkinItem keys = skin.keyboardItem;
		float y = keys.pixelTop + keys.cellHeight / 2;
		// indexAt gives firstIndex plus the cell number, so 2.5 cell widths in lands in cell 2; a
		// point halfway above the keyboard's top is outside it and gives 0.
		assertEquals(keys.firstIndex + 2, skin.indexAt(keys.pixelLeft + keys.cellWidth * 2.5f, y, keys));
		assertEquals(0, skin.indexAt(keys.pixelLeft + keys.cellWidth * 2.5f, keys.pixelTop / 2, keys));

		// Dispatched in raw coordinates; the point is expected to hit no key, so pressedKey must
		// be -1.
		activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, keys.pixelTop / 2, 0));
		assertEquals("no key for a touch outside the keyboard", -1, activity.pressedKey);
	}

	private static void writeJpeg(File file, int color) throws IOException {
		// A 240 by 128 bitmap of one colour, saved as JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(240, 128, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static void write(File file, String text) throws IOException {
		// Writes the text as UTF-8 bytes, replacing any existing file.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
