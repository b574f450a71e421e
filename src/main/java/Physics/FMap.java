/*
 * Loads a grid of three-byte cells from an app asset, one byte array per row, and copies one
 * channel range of a rectangle into an int array, giving each channel its own band of values.
 */
package Physics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class FMap {
	public int width = 0;
	public int height = 0;
	private Context ctx;
	public byte rows[][];

	public FMap(Context runContext, String path, int runWidth, int runHeight) {
		ctx = runContext;
		InputStream mapInputStream = null;
		try {
			mapInputStream = ctx.getAssets().open(path);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		height = runHeight;
		width = runWidth;
		rows = new byte[height][];
		int rowno = 0;
		while (rowno < height) {
			rows[rowno] = new byte[width * 3];
			int bytecount = 0;
			while (true) {
				int chunk = 0;
				try {
					chunk = mapInputStream.read(rows[rowno], bytecount,
							width * 3 - bytecount);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// End of stream, and a read that throws, both leave chunk at 0 or below, so the
				// row stops early and its unread bytes stay zero.
				if (chunk <= 0) {
					bytecount = -1;
				} else {
					bytecount += chunk;
				}
				if (bytecount < 0 || bytecount >= width * 3) {
					break;
				}
			}
			rowno++;
		}
		try {
			mapInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int[] extractMegaTextureMap(int x0, int y0, int c0, int x1, int y1,
			int c1) {
		int[] map = new int[(x1 * y1 * c1)];
		int index = 0;
		for (int c = c0; c < c1; c++) {
			for (int y = y0; y < y1; y++) {
				for (int x = x0; x < x1; x++) {
					int val = rows[y][x * 3 + c];
					if (val < 0) { // bloody signed bytes
						val += 256;
					}
					// A nonzero byte becomes c*256 plus its unsigned value, so byte 5 in channel 1
					// gives 261; zero bytes keep the array's 0.
					if (val != 0) {
						val += c * 256;
						map[index] = val;
					}
					index++;
				}
			}
		}
		return map;
	}
}
