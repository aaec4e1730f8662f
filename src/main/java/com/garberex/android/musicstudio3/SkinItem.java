package com.garberex.android.musicstudio3;

/**
 * One item of a skin layout: a grid of cells covering grid columns left..right and rows
 * top..bottom, numbered from firstIndex, with the pixel sizes SkinRenderer works out.
 */
final class SkinItem {
	int type, columns, rows, firstIndex, count;
	int left, top, right, bottom;
	int paddingX, paddingY;
	float pixelLeft, pixelTop, pixelRight, pixelBottom;
	float cellWidth, cellHeight, displayCellWidth, displayCellHeight;
	float touchX, touchY, value;

	SkinItem(int type, int columns, int rows, int firstIndex, int count, int left, int top, int right, int bottom, int padding) {
		this.type = type;
		this.columns = columns;
		this.rows = rows;
		this.firstIndex = firstIndex;
		this.count = count;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.paddingX = padding;
		this.paddingY = padding;
	}
}
