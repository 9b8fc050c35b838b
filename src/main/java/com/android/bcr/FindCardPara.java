/*
 * Holds line segments in coordinate-major arrays, first indexed by startX, startY, endX or endY
 * and then by line, so line i starts at (moveLines[startX][i], moveLines[startY][i]).
 */
package com.android.bcr;

public final  class FindCardPara {
    public short[][] moveLines;
    public short[][] fixedLines;
    public short moveLineCount;
    public short fixedLineCount;
    // [start x][start y][end x][end y]
    public static final byte startX = 0;
    public static final byte startY = 1;
    public static final byte endX = 2;
    public static final byte endY = 3;
    public static final short LINE_DIM = endY + 1;
    public static final short MOVELINE_SIZE = 16;
    public static final short FIXLINE_SIZE = 8;
    public int drawColor;
    public int dirFlag, displayFlag;

    /**
     * Allocates 4 rows of 16 moving-line slots and 4 rows of 8 fixed-line slots; counts and flags
     * start at 0.
     */
    public FindCardPara() {
        moveLines = new short[LINE_DIM][];
        fixedLines = new short[LINE_DIM][];
        
        for (int i = 0; i < LINE_DIM; i++) {
            moveLines[i] = new short[MOVELINE_SIZE];
        }
        for (int i = 0; i < LINE_DIM; i++) {
            fixedLines[i] = new short[FIXLINE_SIZE];
        }
    }
}
