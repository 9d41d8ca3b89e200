package game.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The Phone helper starts the game once per JVM, so these tests share one running MIDlet and each
 * begins by putting it back where it needs it.
 */
public class OpeningTest {
	@Test
	public void startsLoadsEverythingAndReachesTheTitle() {
		Phone.start();
		assertTrue(Phone.screen(9));
		Phone.toTitle();
		assertEquals(0, MainCanvas.screenState);
		assertEquals(50, MainCanvas.loadProgress);
		// every image an anim draws from has its slot: PNG sheets in images, .rle sheets in rleData
		for (int a = 0; a < Actor.animIds.length; a++) {
			int id = Actor.animIds[a];
			// Id 7 is skipped because MakeData writes neither a PNG nor an .rle sheet for it.
			// Slots are indexed by id minus 2.
			if (id == 7)
				continue;
			if (MainCanvas.images[id - 2] == null)
				assertNotNull("anim " + a, MainCanvas.rleData[id - 2]);
			else
				assertNotNull("anim " + a, MainCanvas.images[id - 2][0]);
		}
	}

	// A phone's resource stream may fill only part of a buffer on each read; the maps must still
	// come whole. Here o.bin is served at most 100 bytes a read.
	@Test
	public void readsTheMapsOfAStreamServedInPieces() throws IOException {
		Phone.start();
		final InputStream file = getClass().getResourceAsStream("/o.bin");
		DataInputStream dis = new DataInputStream(new InputStream() {
			public int read() throws IOException {
				return file.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				// Each bulk read is capped at 100 bytes, so readFully and readMapSection must loop
				// until they have all they asked for.
				return file.read(b, off, Math.min(len, 100));
			}
		});
		// o.bin opens as a u16 count followed by that many BE32 running ends. The first end is the
		// length of the names section and the second is the end of the maps.
		byte[] ends = new byte[4 * dis.readUnsignedShort()];
		dis.readFully(ends);
		dis.skipBytes(MainCanvas.readBigEndian(ends, 0, 4));
		// This expects readMapSection to return the bytes it consumed, the maps section's length.
		assertEquals(MainCanvas.readBigEndian(ends, 4, 4) - MainCanvas.readBigEndian(ends, 0, 4),
				MainCanvas.readMapSection(dis));
	}
}
