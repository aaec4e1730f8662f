/*
 * Loads a skin image and a text layout from a plain file, a key-checked package or a bundled
 * resource, scales the image to targetWidth, and parses the layout into SkinItem boxes measured in
 * both skin pixels and display pixels. parseLayout is the hub, and each loader replaces skinBitmap
 * before calling it. parseLayout rebuilds canvasBitmap when the size changes, bakes grey cell
 * marks into skinBitmap and resizes the cached icon, LED, joystick and knob bitmaps. The draw
 * methods then copy skin regions and paint notes, labels and bitmaps onto canvas. The touch
 * methods turn display coordinates back into item indices and values, and both groups share the
 * grid fields with scrollOffset and scrollMode.
 */
package com.garberex.android.musicstudio3;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garberex.android.io.SkinFiles;
import com.garberex.android.tools3.DialogUtil;

import java.util.ArrayList;

import tools.photo.video.apps.realpiano.R;

//******************************************************************************
//*
//* SkinRenderer - skin parsing and skin drawing:
//*
//*   - loading skin images and layout files (from file, key-protected package or bundled resource)
//*   - parsing the layout into typed items with grid geometry
//*   - pre-rendering cell marks onto the skin bitmap
//*   - cached scaled bitmaps: joystick (joyBitmap/joyVipBitmap), blackBitmap, loopBitmap,
//*     ledBitmaps, sliderBitmaps, iconBitmaps
//*   - the drawing primitives used on the canvas bitmap
//*
//**

final class SkinRenderer {

	/**
	 * Size of canvasBitmap, which parseLayout keeps equal to the size of skinBitmap.
	 */
	int canvasWidth, canvasHeight;
	int headerHeight;
	/**
	 * Size of one layout grid unit in skin pixels; the grid has columns units across and
	 * headerRows + rowSpacing*laneCount units down.
	 */
	float cellWidth, cellHeight;
	/**
	 * The same grid measured in display pixels for a width of targetWidth; the touch-mapping
	 * methods use these values.
	 */
	int scaledCanvasHeight, scaledHeaderHeight, scaledHeaderPlus;
	float scaledCellWidth, scaledCellHeight;
	/**
	 * Fractions of a cell that place note marks; the offsetX and offsetY values come from the
	 * layout percentages.
	 */
	float offsetX, offsetY, offsetStep, offsetShift;
	/**
	 * Set from the pixel at the centre of the handle item (type 30 or 31) while parsing.
	 */
	boolean darkBackground;
	int sizeLarge, sizeMedium, sizeSmall;

	/**
	 * Drawing target behind canvas; it is only recreated when the skin size changes.
	 */
	Bitmap canvasBitmap = null;
	/**
	 * Scaled skin image; parseLayout bakes grey marks into it, so drawSkin and drawRegion copy
	 * those marks too.
	 */
	Bitmap skinBitmap = null;
	/**
	 * Items of special types, cleared on every parse; when a type appears twice, the later line
	 * wins.
	 */
	SkinItem handleItem, keyboardItem, sliderItem, panelItem, knobItem, faderItem;
	Bitmap joyBitmap = null, joyVipBitmap = null;
	Bitmap blackBitmap = null, loopBitmap = null;
	/**
	 * Index 0 is drawn for note state 1 and index 1 for state 2.
	 */
	Bitmap[] ledBitmaps = new Bitmap[2];
	Bitmap[] sliderBitmaps = new Bitmap[2];
	/**
	 * The order of this array fixes the index of each icon in iconBitmaps.
	 */
	int[] iconResIds = {R.drawable.icm_save, R.drawable.icm_open, R.drawable.icm_info, R.drawable.icm_mp3,
			R.drawable.icm_filter, R.drawable.icm_more, R.drawable.icm_record, R.drawable.icm_play,
			R.drawable.icm_first, R.drawable.icm_end, R.drawable.icm_ff, R.drawable.icm_rew, R.drawable.icm_pause,
			R.drawable.icm_stop, R.drawable.icm_midi0, R.drawable.icm_midi1, R.drawable.icm_mic0, R.drawable.icm_mic1,
			R.drawable.icm_metronome0, R.drawable.icm_metronome1, R.drawable.icm_metronome2, R.drawable.icm_setting,
			R.drawable.icm_skin, R.drawable.icm_menu, R.drawable.icm_exit, R.drawable.icm_back, R.drawable.icm_default,
			R.drawable.icm_cancel, R.drawable.icm_prev, R.drawable.icm_next, R.drawable.icm_begin, R.drawable.icm_plus,
			R.drawable.icm_minus, R.drawable.icm_inst0, R.drawable.icm_inst1, R.drawable.icm_inst2,
			R.drawable.icm_inst3, R.drawable.icm_inst4, R.drawable.icm_inst5, R.drawable.icm_inst6, R.drawable.icm_1,
			R.drawable.icm_2, R.drawable.icm_back_save};
	Bitmap[] iconBitmaps = new Bitmap[iconResIds.length];

	/**
	 * skinIsPackage and resourceId record where the current skin came from, so loadPart can fetch
	 * other parts from the same source; resourceId 0 means a plain file.
	 */
	boolean skinIsPackage = false;
	int resourceId, resourceVariant;

	int columns = 15;
	/**
	 * lastKey is the key that opened the current package and is reused for its parts.
	 */
	String skinPath, lastKey = "";

	/**
	 * Set at the start of parseLayout, before any line is parsed.
	 */
	public boolean loaded = false;
	Resources resources;
	/**
	 * Reused by drawRegion and drawScaledRegion, so drawing does not allocate new rectangles.
	 */
	Rect srcRect = new Rect(), dstRect = new Rect();
	/**
	 * Defaults that apply until the first parsed layout line overrides them.
	 */
	int headerRows = 6;
	int rowSpacing = 2, laneCount = 1;
	int noteXPercent = 50, noteYPercent = 80;
	int noteSizePercent = 15;
	Paint paint;
	/**
	 * canvas draws onto canvasBitmap; bakeCanvas draws onto skinBitmap and is only non-null while
	 * parseLayout runs.
	 */
	Canvas canvas, bakeCanvas;

	/**
	 * Width that every skin image is scaled to; it is also used as the display width for the
	 * scaled geometry.
	 */
	int targetWidth;
	ArrayList<SkinItem> items = new ArrayList<>();


	/**
	 * scrollOffset picks the shown lane and is clamped by parseLayout; scrollMode 1 shifts rows
	 * below the header by lanes, and scrollMode 2 makes isVisible show every item.
	 */
	int scrollOffset = 0, scrollMode = 0;

	public SkinRenderer(Activity activity, int targetWidth) {
		resources = activity.getResources();
		// canvas stays null until parseLayout runs, so draw methods need a loaded skin first.
		canvas	= null;
		paint = new Paint();
		this.targetWidth = targetWidth;
	}

	/** Begin tracking a finger position for a {@link SkinItem}:
	 *  records the start point (x, y) and the start value so later moves recompute the value. */
	public static void setItemAnchor(float x, float y, int startValue, SkinItem r) {
		// dragItemValue treats these as the previous finger point and advances them on each move,
		// so value accumulates from startValue.
		r.touchX = x;
		r.touchY = y;
		r.value = startValue;
	}

	/** Draws a small filled rectangle with a grey outline into one grid cell of the skin bitmap. */
	private void drawCell(int index, float startX, float startY, SkinItem a) {
		// index arrives absolute and becomes relative to the item; indices outside
		// firstIndex..firstIndex+count-1 draw nothing.
		index -= a.firstIndex;
		if (index<0 || index>=a.count) return;
		// Adds the cell column and row to the in-cell fraction; with 4 item columns, relative
		// index 6 is column 2, row 1, so offsetX 0.5 gives x = 2.5 cells.
		startX += index % a.columns;
		startY += index / a.columns;
		paint.setColor(0xFF303030);
		int w,h;
		// w and h are half-sizes; noteSizePercent 15 with a cell width of 100 px gives w = 7 (7.5
		// truncated), and h is cellHeight/21.
		w = (int)(noteSizePercent*a.cellWidth/200.f);
		h = (int)((a.cellHeight) / 21.f);
		// The fill is inset by 1 px so that the grey outline drawn next frames it.
		bakeCanvas.drawRect(a.pixelLeft+a.cellWidth*startX-w+1, a.pixelTop+a.cellHeight*startY-h+1, a.pixelLeft+a.cellWidth*startX+w-1, a.pixelTop+a.cellHeight*startY+h-1, paint);
		paint.setColor(0xFFA0A0A0);
		paint.setStyle(Paint.Style.STROKE);
		bakeCanvas.drawRect(a.pixelLeft+a.cellWidth*startX-w, a.pixelTop+a.cellHeight*startY-h, a.pixelLeft+a.cellWidth*startX+w-0, a.pixelTop+a.cellHeight*startY+h-0, paint);
		// Restores FILL because paint is shared with every other draw method.
		paint.setStyle(Paint.Style.FILL);
	}

	/** Draws the state mark of one grid cell: for states 1 and 2 while on, a LED image;
	 *  a grey rectangle unless state is 0 while on. Handles the scroll offset. */
	private void drawNote(int index, int state, boolean on, float startX, float startY, SkinItem a) {
		// Uses the same index-to-position steps as drawCell, so runtime marks land on the baked
		// marks.
		index -= a.firstIndex;
		if (index<0 || index>=a.count) return;
		startX += index % a.columns;
		startY += index / a.columns;
		// Rows in the scroll area move up by whole lanes; scrollOffset 1 with rowSpacing 2 lifts
		// them by 2 grid rows.
		if (scrollMode == 1 && a.top > headerRows)
			startY -= scrollOffset * rowSpacing;
		if (on) {
			switch (state) {
			case 1:
				paint.setColor(0xFFFFFF00);
				break;
			case 2:
				paint.setColor(0xFFFFFFFF);
				break;
			case 7:
				paint.setColor(0xFF00FFFF);
				break;
			default:
				paint.setColor(0xFFFFFF00);
			}
		}
		paint.setColor(0xFFA0A0A0);
		// Both LED images share the width k, so centring with the size of ledBitmaps[0] also fits
		// ledBitmaps[1].
		if (on && (state==1||state==2))
			canvas.drawBitmap(ledBitmaps[state-1], a.pixelLeft+a.cellWidth*startX-ledBitmaps[0].getWidth()/2, a.pixelTop+a.cellHeight*startY-ledBitmaps[0].getHeight()/2, paint);
		// An active note in state 0 draws nothing beyond this point.
		if (state == 0 && on) return;

		int w,h;
		w = (int)(noteSizePercent*a.cellWidth/200.f);
		h = (int)((a.cellHeight) / 21.f);
		// Uses the same box size as drawCell, so it covers the baked mark exactly.
		canvas.drawRect(a.pixelLeft+a.cellWidth*startX-w, a.pixelTop+a.cellHeight*startY-h, a.pixelLeft+a.cellWidth*startX+w-0, a.pixelTop+a.cellHeight*startY+h-0, paint);
	}


	/** Parses a layout text (newline-separated lines of space-separated numbers):
	 *  line 1 holds the grid settings, every further line one {@link SkinItem} with its
	 *  type and geometry. Computes pixel boxes, remembers items of special types,
	 *  marks cells on the skin bitmap and rescales the cached bitmaps. */
	private synchronized void parseLayout(String description) {
		String delims = "\\r?\\n";
		loaded = true;
		// Splits on LF or CRLF; index 0 of the result is never read.
		String[] line = description.split(delims);
		delims = " ";
		// The seven settings in order: columns, headerRows, rowSpacing, laneCount, then the note
		// x, y and size percentages.
		String[] description2 = line[1].split(delims);

		columns = Integer.parseInt(description2[0]);
		headerRows = Integer.parseInt(description2[1]);
		rowSpacing = Integer.parseInt(description2[2]);
		laneCount = Integer.parseInt(description2[3]);
		// Keeps the current lane valid after a layout with fewer lanes is loaded; laneCount 1
		// forces 0.
		scrollOffset = Math.min(scrollOffset, laneCount - 1);
		noteXPercent = Integer.parseInt(description2[4]);
		noteYPercent = Integer.parseInt(description2[5]);
		noteSizePercent = Integer.parseInt(description2[6]);
		// skinBitmap must already be set, which every loader does before it calls this method.
		if (canvasBitmap == null || canvasBitmap.getWidth() != skinBitmap.getWidth() || canvasBitmap.getHeight() != skinBitmap.getHeight()) {
			if (canvasBitmap != null)
				canvasBitmap.recycle();
			canvasBitmap = Bitmap.createBitmap(skinBitmap.getWidth(), skinBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			// Make canvas
			canvas  = new Canvas();
			canvas.setBitmap(canvasBitmap);
		}
		canvasWidth = canvasBitmap.getWidth();
		canvasHeight = canvasBitmap.getHeight();
		cellWidth  = (float) canvasWidth / columns;
		// For example, headerRows 6, rowSpacing 2 and laneCount 3 give 12 rows, so a 600 px high
		// skin has cellHeight 50.
		cellHeight = (float) canvasHeight/(headerRows + rowSpacing * laneCount);
		headerHeight = (int)(cellHeight * headerRows);

		int DISPLAY_WIDTH = targetWidth;
		// Integer math; every loader scales the skin to targetWidth, so the scaled values here
		// equal the unscaled ones.
		scaledCanvasHeight = canvasHeight * DISPLAY_WIDTH / canvasWidth;
		scaledCellWidth = (float) DISPLAY_WIDTH / columns;
		scaledCellHeight = (float) scaledCanvasHeight / (headerRows + rowSpacing * laneCount);
		scaledHeaderHeight = (int) (scaledCellHeight * headerRows);
		// Height of the header plus one lane.
		scaledHeaderPlus = (int) (scaledCellHeight * (headerRows + rowSpacing));

		// These are fractions of a cell: noteXPercent 50 gives 0.5, the cell centre.
		// noteSizePercent 15 gives an offsetStep of about 0.115.
		offsetX = noteXPercent/100.f;
		offsetY = noteYPercent/100.f;
		offsetStep = noteSizePercent/130.f;
		// Vertical gap used when drawNotePair stacks two marks instead of placing them side by
		// side.
		offsetShift = 0.07f;
		// Reset so that a layout without one of these types leaves its field null.
		handleItem = keyboardItem = sliderItem = panelItem = knobItem = faderItem = null;
		items.clear();
		for (int i=2; i<line.length; i++) {
			description2 = line[i].split(delims);
			// Each line needs at least nine numbers, and a line with fewer, or a blank one,
			// throws; the tenth number is optional and passed as 1 when absent.
			SkinItem item = new SkinItem(Integer.parseInt(description2[0]), Integer.parseInt(description2[1]), Integer.parseInt(description2[2]), Integer.parseInt(description2[3]), Integer.parseInt(description2[4]), Integer.parseInt(description2[5]), Integer.parseInt(description2[6]), Integer.parseInt(description2[7]), Integer.parseInt(description2[8]), description2.length<10?1:Integer.parseInt(description2[9]));
			items.add(item);
			// Item bounds are given in grid units and are converted here to skin pixels.
			item.pixelLeft = item.left * cellWidth;
			item.pixelTop = item.top * cellHeight;
			item.pixelRight = item.right * cellWidth;
			item.pixelBottom = item.bottom * cellHeight;
			// Size of one sub-cell of the item; an item 3 grid units wide with 6 columns and a
			// cellWidth of 72 gives 36 px.
			item.cellWidth = ((item.right-item.left) * cellWidth) / item.columns;
			item.cellHeight = ((item.bottom-item.top) * cellHeight) / item.rows;
			// display
			item.displayCellWidth = ((item.right-item.left) * scaledCellWidth) / item.columns;
			item.displayCellHeight = ((item.bottom-item.top) * scaledCellHeight) / item.rows;

			switch(item.type) {
				case 30:
				case 31:
					handleItem = item;
					break;
				case 60:
					keyboardItem = item;
					break;
				case 70:
					sliderItem = item;
					break;
				case 90:
					panelItem = item;
					break;
				case 121:
					knobItem = item;
					break;
				case 136:
					faderItem = item;
					break;
			}
		}

		// With more than one lane, an extra item of type 1 covers the lane area
		if (laneCount > 1) {
			// Math.min(laneCount-1, 2) caps at 2, so laneCount 4 gives 2; isVisible always shows
			// items of type 1.
			items.add(new SkinItem(1,
					Math.min(laneCount-1, 2),
					Math.min(laneCount-1, 2),
					1,
					Math.min(laneCount-1, 2),
					0,
					headerRows,
					Math.min(laneCount-1, 2),
					headerRows + laneCount * rowSpacing, 1));
		}

		/////////////////////////////////////////////
		bakeCanvas = new Canvas();
		// Marks drawn now become part of skinBitmap itself and stay there until the skin is loaded
		// again.
		bakeCanvas.setBitmap(skinBitmap);
		for (int i=0; i<items.size(); i++) {
			final SkinItem a = items.get(i);
			switch(a.type) {
				case 10:
				case 40:
				case 41:
				case 44:
				case 45:
				case 50:
				case 70:
				case 74:
				case 75:
				case 77:
				case 78:
				case 110:
				case 120:
				case 133:
				case 139:
				case 150:
				case 160:
				case 161:
				case 165:
				case 166:
				case 174:
				case 190:
					// One centred mark for each cell of the item.
					for (int j=0; j<a.count; j++) {
						drawCellDefault(a.firstIndex+j, a);
					}
					break;
				case 42:
				case 43:
				case 51:
				case 71:
				case 73:
				case 100:
				case 162:
				case 164:
				case 180:
					for (int j=0; j<a.count; j++) {
						int index = a.firstIndex+j;
						// The same noteXPercent > 70 test as in drawNotePair, so that baked marks
						// sit exactly under the runtime notes: stacked vertically above 70, side
						// by side otherwise.
						if (noteXPercent > 70) {
							drawCell(index, offsetX, offsetY-offsetShift, a);
							drawCell(index, offsetX, offsetY+offsetShift, a);
						}
						else {
							drawCell(index, offsetX-offsetStep, offsetY, a);
							drawCell(index, offsetX+offsetStep, offsetY, a);
						}
					}
					break;
				case 79:
					for (int j=0; j<a.count; j++) {
						// Only absolute indices below 5 get a mark here; type 170 below uses a
						// limit of 4.
						if (a.firstIndex+j<5)
							drawCellDefault(a.firstIndex+j, a);
					}
					break;
				case 170:
					for (int j=0; j<a.count; j++) {
						if (a.firstIndex+j<4)
							drawCellDefault(a.firstIndex+j, a);
					}
					break;

				case 30:
				case 31:
					{
						int backColor;
						backColor = skinBitmap.getPixel((int) ((a.right+a.left)*cellWidth/2),(int)((a.bottom+a.top)*cellHeight/2));
						// The sum of the three channels is compared with 256; mid grey 128,128,128
						// sums to 384 and sets true.
						darkBackground = (Color.blue(backColor)+Color.red(backColor)+Color.green(backColor))>256;
						// An item 160 px high gives 10, 12 and 20 for large, medium and small.
						sizeLarge = (int) ((a.bottom-a.top) * cellHeight/16);
						sizeMedium = (int) ((a.bottom-a.top) * cellHeight/13);
						sizeSmall = (int) ((a.bottom-a.top) * cellHeight/8);
					}
					break;
			}
		}
		// Released so that nothing else draws into skinBitmap.
		bakeCanvas = null;

		/////////////////////////////////////////////
		int k;
		// 40% of the smaller keyboard sub-cell side, or one whole grid cell; a 100x80 keyboard
		// cell gives 32.
		k = (int) (keyboardItem == null?
						Math.min(cellWidth, cellHeight) :
						Math.min(keyboardItem.cellWidth, keyboardItem.cellHeight) * 0.4f
				);
		// Rebuilt only when the size changes; the identity check keeps the result from being
		// recycled when createScaledBitmap returns its source.
		if (joyBitmap == null || joyBitmap.getWidth() != k) {
			Bitmap joyTmp = BitmapFactory.decodeResource(resources, R.drawable.joy);
			if (joyBitmap != null)
				joyBitmap.recycle();
			joyBitmap = Bitmap.createScaledBitmap(joyTmp, k, k, true);
			if (joyTmp != joyBitmap)
				joyTmp.recycle();
		}

		if (joyVipBitmap == null || joyVipBitmap.getWidth() != k)
		{
			Bitmap joyVipTmp = BitmapFactory.decodeResource(resources, R.drawable.joy_vip);
			if (joyVipBitmap != null)
				joyVipBitmap.recycle();
			joyVipBitmap = Bitmap.createScaledBitmap(joyVipTmp, k, k, true);
			if (joyVipTmp != joyVipBitmap)
				joyVipTmp.recycle();
		}

		// Knob size
		int kw, kh;
		// The knob image is sized from the knob item, then from the fader item, then from one grid
		// cell.
		if (knobItem != null){
			kw = (int) knobItem.cellWidth;
			kh = (int) knobItem.cellHeight;
		}
		else if (faderItem != null){
			kw = (int) faderItem.cellWidth;
			kh = (int) faderItem.cellHeight;
		}
		else {
			kw = (int) cellWidth;
			kh = (int) cellHeight;
		}
		if (blackBitmap == null || blackBitmap.getWidth() != kw || blackBitmap.getHeight() != kh) {
			Bitmap blackTmp = BitmapFactory.decodeResource(resources, R.drawable.icc_black);
			if (blackBitmap != null)
				blackBitmap.recycle();
			blackBitmap = Bitmap.createScaledBitmap(blackTmp, kw, kh, true);
			if (blackTmp != blackBitmap)
				blackTmp.recycle();
		}

		// The loop image is square, kw by kw, so only its width is compared.
		if (loopBitmap == null || loopBitmap.getWidth() != kw) {
			Bitmap loopTmp = BitmapFactory.decodeResource(resources, R.drawable.icc_loop);
			if (loopBitmap != null)
				loopBitmap.recycle();
			loopBitmap = Bitmap.createScaledBitmap(loopTmp, kw, kw, true);
			if (loopTmp != loopBitmap)
				loopTmp.recycle();
		}

		// The LED side is 1/30 of the canvas width; 1080 px gives 36.
		k = canvasWidth/30;
		if (ledBitmaps[0] == null || ledBitmaps[0].getWidth() != k) {
			Bitmap ledTmp = BitmapFactory.decodeResource(resources, R.drawable.led1);
			if (ledBitmaps[0] != null)
				ledBitmaps[0].recycle();
			ledBitmaps[0] = Bitmap.createScaledBitmap(ledTmp, k, k, true);
			if (ledTmp != ledBitmaps[0])
				ledTmp.recycle();
			ledTmp = BitmapFactory.decodeResource(resources, R.drawable.led2);
			if (ledBitmaps[1] != null)
				ledBitmaps[1].recycle();
			ledBitmaps[1] = Bitmap.createScaledBitmap(ledTmp, k, k, true);
			if (ledTmp != ledBitmaps[1])
				ledTmp.recycle();
		}

		// Slider images are decoded once, unscaled, and kept across skin loads.
		if (sliderBitmaps[0] == null)
			sliderBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.slider_h);
		if (sliderBitmaps[1] == null)
			sliderBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.slider_v);

		// Icon side is 50% of the smaller handle sub-cell side for type 30, 70% for type 31, or
		// one grid cell with no handle.
		k = handleItem == null? (int)Math.min(cellWidth, cellHeight) :
				handleItem.type == 30? (int)(Math.min(handleItem.cellWidth, handleItem.cellHeight)*0.5f) :
						handleItem.type == 31? (int)(Math.min(handleItem.cellWidth, handleItem.cellHeight)*0.7f) : k;

		// Only the first icon is checked because all icons are rescaled together to the same k.
		if (iconBitmaps[0] == null || iconBitmaps[0].getWidth() != k) {
			Bitmap iconTmp;
			for (int i = 0; i < iconResIds.length; i++) {
				iconTmp = BitmapFactory.decodeResource(resources, iconResIds[i]);
				if (iconBitmaps[i] != null)
					iconBitmaps[i].recycle();
				iconBitmaps[i] = Bitmap.createScaledBitmap(iconTmp, k, k, true);
				if (iconTmp != iconBitmaps[i])
					iconTmp.recycle();
			}
		}
	}

	/** Loads one part (image "N.jpg" and layout "0.Skin" / "N.Part") from a key-protected skin package. */
	private boolean loadSkinFolder(String fileWithoutExtension, int part, String key) {
		// Needs the package file, the image of the part and its layout text, all read with the
		// given key.
		if (SkinFiles.fileExists(fileWithoutExtension)) {
			Bitmap homeTmp = SkinFiles.readPackedBitmap(fileWithoutExtension, part + ".jpg", key);
			if (homeTmp != null) {
				String description = SkinFiles.readPackedText(fileWithoutExtension, (part==0? "0.Skin" : part+".Part"), key);
				// Otherwise the decoded image is recycled, skinBitmap is left as it was and false
				// is returned.
				if (description != "") {
					if (skinBitmap != null)
						skinBitmap.recycle();
					// Keeps the aspect ratio; a 2160x1440 image with targetWidth 1080 becomes
					// 1080x720.
					skinBitmap = Bitmap.createScaledBitmap(homeTmp, targetWidth, homeTmp.getHeight() * targetWidth / homeTmp.getWidth(), true);
					if (homeTmp != skinBitmap)
						homeTmp.recycle();
					parseLayout(description);
					// resourceId 0 with skinIsPackage true makes loadPart reopen parts from this
					// package with lastKey.
					resourceId = resourceVariant = 0;
					skinPath = fileWithoutExtension;
					skinIsPackage = true;
					lastKey = key;
					return true;
				}
				else
					homeTmp.recycle();
			}
		}
		return false;
	}

	/** Updates an item's value while dragging: converts the finger delta to item steps and clamps to min/max. */
	public static int dragItemValue(float currentX, float currentY, int min, int max, SkinItem item) {
		// Moving right or up both raise the value, and moving left or down lowers it.
		float dragSize = (currentX - item.touchX) + (item.touchY - currentY);
		// Pixels per step; a cell width of 100 with range 0..127 gives about 0.79, so a 10 px drag
		// adds about 12.7.
		float factor = item.cellWidth/((float)(max-min));
		item.value += dragSize/factor;
		item.touchX = currentX;
		item.touchY = currentY;
		// Only the returned number is clamped; item.value can run past the limits.
		return Math.min(Math.max(Math.round(item.value), min), max);
	}

	/** Formats an integer value as "+N", "N" or " 0" for display. */
	public static String formatSigned(int n) {
		String value;
		if (n > 0){
			value = "+"+String.valueOf(n);
		}
		else if (n < 0){
			value = String.valueOf(n);
		}
		else value = " 0";
		return value;
	}


	private void drawCellDefault(int i, SkinItem a) {
		drawCell(i, offsetX, offsetY, a);
	}

	private boolean loadSkinFile(String fileWithoutExtension) {
		boolean found;

		// Needs both the layout file and a .jpg next to it with the same name.
		if (SkinFiles.fileExists(fileWithoutExtension)) {
			found = SkinFiles.fileExists(SkinFiles.changeExtension(fileWithoutExtension, "jpg"));
		} else found = false;
		if (found) {
			Bitmap homeTmp = BitmapFactory.decodeFile(SkinFiles.changeExtension(fileWithoutExtension, "jpg"));
			if (skinBitmap != null)
				skinBitmap.recycle();
			skinBitmap = Bitmap.createScaledBitmap(homeTmp, targetWidth, homeTmp.getHeight()*targetWidth/homeTmp.getWidth(), true);
			if (homeTmp != skinBitmap)
				homeTmp.recycle();
			// The layout text is read from the given path itself.
			parseLayout(SkinFiles.readTextFile(fileWithoutExtension));
			resourceId = resourceVariant = 0;
			skinPath = fileWithoutExtension;
			skinIsPackage = false;
			return true;
		}
		else return false;
	}

	/** Maps a touch x/y inside a bar {@link SkinItem} to a min..max value; handles both orientations. */
	public final int positionToValue(float x1, float y1, int min, int max, SkinItem item) {
		float marginFactor = 0.8f;
		float minSize
				=  Math.min(item.cellWidth, item.cellHeight) * targetWidth;
		// A margin of 80% of the smaller sub-cell side, converted from skin pixels to display
		// pixels.
		float margin = marginFactor*minSize / canvasWidth;
		// A bar wider than tall is horizontal and uses x; otherwise it is vertical and uses y.
		if (item.cellWidth > item.cellHeight)
			item.value = ((float)(max-min) / ((item.displayCellWidth - margin))) * ((x1 - (margin) / 2) - item.left * scaledCellWidth);
		else
			item.value = ((float)(max-min) / ((item.displayCellHeight - margin))) * ((y1 - (margin) / 2) - item.top * scaledCellHeight);
		// Inverted, so the left or top end gives max; with range 0..100, displayCellWidth 200 and
		// margin 40, x1 = 20 returns 100 and x1 = 180 returns 0.
		return Math.min(Math.max(max - Math.round(item.value), min), max);
	}

	/** Converts a screen point into a {@link SkinItem} grid index: applies cell padding and scroll offset;
	 *  returns 0 outside the item. */
	public final int indexAt(float fx, float fy, SkinItem a) {
		final int width = a.right-a.left;
		final int height = a.bottom-a.top;
		// Padding is removed at both ends and spread over the width in grid units, so xLocation is
		// in grid units from the item edge.
		float xLocation = (fx-a.paddingX- scaledCellWidth *a.left) / (scaledCellWidth - (float)a.paddingX*2/width);
		float yLocation = (fy-a.paddingY- scaledCellHeight*a.top)/(scaledCellHeight-(float)a.paddingY*2/height);
		if (scrollMode == 1 && a.top > headerRows) // There is a scroll area
			yLocation += scrollOffset*rowSpacing;
		// 0 means no cell.
		if (xLocation<0 || xLocation>width) return 0;
		if (yLocation<0 || yLocation>height) return 0;
		// Converts grid units to item columns; width 3, 6 columns and xLocation 1.4 give 2.8,
		// which is column 2.
		xLocation *= a.columns;
		xLocation /= width;
		yLocation *= a.rows;
		yLocation /= height;
		int result = ((int)(yLocation) * a.columns + (int)(xLocation));
		// Points past the last used cell also return 0.
		if (a.firstIndex+result >= a.firstIndex+a.count) return 0;
		return result + a.firstIndex;
	}

	public final int xToBalance(float px, SkinItem a) {
		// Maps the item width to -150..150; the left edge gives -150, the centre 0 and the right
		// edge 150.
		return (int)((px- scaledCellWidth*a.left) * 300/(scaledCellWidth*(a.right-a.left)))-150;
	}

	public final int rowOf(int index, SkinItem item) {
		// index is 1-based here; with 4 columns, index 5 lies one row below item.top.
		int result = (index-1)/item.columns+item.top;
		if (scrollMode == 1 && item.top > headerRows) // There is a scroll area
			result -= scrollOffset*rowSpacing;
		return result;
	}

	public final SkinItem findItemByType(int type) {
		// Returns the first match in list order, while the special item fields keep the last one.
		for (int i=0; i<items.size(); i++)
			if (items.get(i).type == type) return items.get(i);
		return null;
	}

	/** Truncates a label to fit a pixel width, appending ".." when shortened (uses paint). */
	public final String ellipsize(final String text, final float width) {
		String result = text;
		// Measures with the current paint settings, so callers set the text size first.
		if (paint.measureText(result) <= width) return result;
		boolean done = false;
		// Drops one character at a time until the text plus ".." fits.
		while (paint.measureText(result+"..")>width) {
			result = result.subSequence(0, result.length()-1).toString();
			done = true;
		}
		if (done)  result = result.trim() + "..";
		return result;
	}

	public final void drawSkin() { // draw the skin bitmap at 0,0 on canvas with paint
		canvas.drawBitmap(skinBitmap, 0, 0, paint);
	}

	public final void drawBitmapAtCell(int index, float startX1, float startY1, Bitmap bmp, SkinItem a) {
		// 1-based index; the extra 0.5 centres the bitmap, so index 1 with a zero offset lands in
		// the middle of the first cell.
		index--;
		startX1 += 0.5f + (index % a.columns);
		startY1 += 0.5f + (index / a.columns);
		if (scrollMode == 1 && a.top > headerRows)
			startY1 -= scrollOffset * rowSpacing;
		canvas.drawBitmap(bmp, a.pixelLeft + startX1*a.cellWidth - bmp.getWidth()/2, a.pixelTop + startY1*a.cellHeight - bmp.getHeight()/2, paint);
	}

	public final void drawRegion(int i, int j, int k, int m) { // draw region i,j to k,m on canvas with paint
		// Arguments are grid units; the copy restores that area of canvas from skinBitmap, baked
		// marks included.
		srcRect.set((int) (i* cellWidth),(int) (j* cellHeight),(int) (k* cellWidth),(int) (m* cellHeight));
		canvas.drawBitmap(skinBitmap, srcRect,srcRect, paint);
	}

	public final void drawScaledRegion(int i, int j, int k, int l, int toLeft, int toTop, int toRight, int toBottom) { // draw region i,j to k,l onto region toLeft,toTop to toRight,toBottom on canvas with paint
		srcRect.set((int) (i* cellWidth),(int) (j* cellHeight),(int) (k* cellWidth),(int) (l* cellHeight));
		// The target rectangle is also given in grid units.
		dstRect.set((int) (toLeft* cellWidth),(int) (toTop* cellHeight),(int) (toRight* cellWidth),(int) (toBottom* cellHeight));
		canvas.drawBitmap(skinBitmap, srcRect, dstRect, paint);
	}

	/** Draws two state marks side by side (or one above the other) for one grid cell. */
	public final void drawNotePair(int index, int state1, int state2, boolean on1, boolean on2, SkinItem a) {
		// Uses the same rule as the baking in parseLayout, so both marks fall on their baked
		// positions.
		if (noteXPercent>70) {
			drawNote(index, state1, on1, offsetX, offsetY-offsetShift, a);
			drawNote(index, state2, on2, offsetX, offsetY+offsetShift, a);
		}
		else {
			drawNote(index, state1, on1, offsetX-offsetStep, offsetY, a);
			drawNote(index, state2, on2, offsetX+offsetStep, offsetY, a);
		}
	}

	public final void drawNoteCenter(int index, int state, boolean on, SkinItem a) {
		drawNote(index, state, on, offsetX, offsetY, a);
	}

	/** Draws a text label centered in a grid cell, plus an optional second text above it;
	 *  scroll-aware. */
	public final void drawLabel(int index, String text, final String note, int textColor, boolean bottomLine, SkinItem a) {
		// 1-based index, converted to column and row.
		int xLabel = (index-1) % a.columns;
		int yLabel = (index-1) / a.columns;
		if (scrollMode == 1 && a.top > headerRows)
			yLabel -= scrollOffset*rowSpacing;
		if (bottomLine) {
			paint.setTextScaleX(1.35f);
		}
		// Text size is a quarter of the smaller cell side and must be set before ellipsize
		// measures.
		paint.setTextSize(Math.min(a.cellWidth, a.cellHeight)*0.25f);
		String newText = ellipsize(text, a.cellWidth*0.7f);
		float x = a.pixelLeft + xLabel*a.cellWidth + (a.cellWidth-paint.measureText(newText))/2;
		// Subtracting descent plus ascent centres the glyphs vertically in the cell.
		float y = (yLabel+0.1f) * a.cellHeight + a.pixelTop + (a.cellHeight-(paint.descent()+paint.ascent()))/2;
		if (!bottomLine) y += a.cellHeight*0.1f;

		paint.setColor(textColor);
		canvas.drawText(newText, x, y, paint);
		if (!note.isEmpty()) {
			if (!bottomLine)
				paint.setTextScaleX(1.35f);
			x = a.pixelLeft + xLabel*a.cellWidth + (a.cellWidth-paint.measureText(note))/2;
			// The second text is drawn 0.42 of a cell above the main one.
			canvas.drawText(note, x, Math.round(y - a.cellHeight*0.42f), paint);
		}
		paint.setTextScaleX(1);
	}

	public final void drawSimpleLabel(int index, String text, boolean bottomLine, SkinItem a) {
		drawLabel(index, text, "", Color.BLACK, bottomLine, a);
	}

	/** Loads a skin part (0 = main / .Skin, N = part N) from the current package, resource or file. */
	public final void loadPart(Context context, int part) {
		// Relies on the source fields left by the last successful load.
		if (skinIsPackage == true)
			loadSkinFolder(skinPath, part, lastKey);
		else {
			// Drops any "#..." suffix, so part names are built from the base name.
			skinPath = skinPath.split("#")[0];
			if (resourceId == 0) {
				// Part 0 is the .Skin layout, and part N is the "#N.Part" file next to it.
				if (part == 0) loadSkinFile(skinPath+".Skin");
				else loadSkinFile(SkinFiles.changeExtension(skinPath, "") + "#" + part + ".Part");
			} else
				if (part == 0) loadSkinResource(context, skinPath+".Skin", resourceId, resourceVariant);
				else loadSkinResource(context, SkinFiles.changeExtension(skinPath, "") + "#" + part + ".Part", resourceId, resourceVariant);
		}
	}

	public final void loadSkinResource(Context context, String fileWithoutExtension, int theResourceId, int theResourceVariant) {
		// The image comes from resources and the layout from assets under fileWithoutExtension.
		Bitmap homeTmp = BitmapFactory.decodeResource(resources, theResourceId);
		if (skinBitmap != null)
			skinBitmap.recycle();
		skinBitmap = Bitmap.createScaledBitmap(homeTmp, targetWidth, homeTmp.getHeight()*targetWidth/homeTmp.getWidth(), true);
		if (homeTmp != skinBitmap)
			homeTmp.recycle();
		parseLayout(SkinFiles.readAssetText(context, fileWithoutExtension));
		// A nonzero resourceId makes loadPart load later parts from resources.
		resourceId = theResourceId;
		resourceVariant = theResourceVariant;
		skinPath = fileWithoutExtension;
		skinIsPackage = false;
	}

	/** Loads a skin: a .Skinz package is opened with the common key or the device-bound key
	 *  (showing a message when neither fits); any other path is loaded as a plain skin file. */
	public final boolean loadSkin(Activity activity, String fileWithoutExtension) {
		boolean success = false;
		if (SkinFiles.hasExtension(fileWithoutExtension, ".Skinz")) {
			String tester = "<skin-package-key>";
			boolean success2;
			// checkPackageKey reports a match with a result of 0 or more.
			success2 = SkinFiles.checkPackageKey(fileWithoutExtension, tester)>=0;
			success = success2;
			if (success == false) {
				// The second attempt appends the device id to the common key.
				tester += DialogUtil.getDeviceId(activity);
				success2 = SkinFiles.checkPackageKey(fileWithoutExtension, tester)>=0;
				success = success2;
				if (success == false)
					DialogUtil.showMessage(activity, "Sorry", "This file is locked and is only usable by selected users." + System.getProperty("line.separator") + "Please contact to the producer of this file.", R.drawable.ic_error);
			}
			if (success == true) {
				// Part 0 is opened with whichever key matched, and that key is stored as lastKey.
				success = loadSkinFolder(fileWithoutExtension, 0, tester);
			}
			return success;
		}
		else return loadSkinFile(fileWithoutExtension);
	}

	/** Decide to draw or not to draw the item */
	public final boolean isVisible(SkinItem item) {
		boolean result = true;
		// Header items, items of type 1 and every item in scrollMode 2 are shown; in scrollMode 1
		// only the current lane shows (headerRows 6, rowSpacing 2, scrollOffset 1 show tops 8 and
		// 9), and other modes hide everything below the header.
		if (item.top>=headerRows
				&&
				(scrollMode!=2
						&& item.type!=1
						&& (scrollMode!=1 || item.top<headerRows+scrollOffset*rowSpacing || item.top>=headerRows+(scrollOffset+1)*rowSpacing))
				)
			result = false;
		return result;
	}

	public final int dragDelta(float f1, float f2, SkinItem a) {
		// 300 units span twice the item width, so dragging across the full width gives 150.
		return (int)((f1-f2) * 300/(2* scaledCellWidth *(a.right-a.left)));
	}

	public final int yToBalance(float py, SkinItem a) {
		// Vertical form of xToBalance: the top edge gives -150 and the bottom edge 150.
		return (int)((py- scaledCellHeight*a.top) * 300/(scaledCellHeight*(a.bottom-a.top)))-150;
	}

	public final void drawItemRegion(SkinItem a) {
		// Restores the item area from the skin, baked marks included.
		drawRegion(a.left, a.top, a.right, a.bottom);
	}

}
