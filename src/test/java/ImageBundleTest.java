import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The shipped bundles, read through the loader once the boot script has set the key. */
public class ImageBundleTest extends Play {

	static void assertSize(int width, int height, Image image) {
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void indexOffsetsAndScrambledScripts() {
		ImageBundle scenes = new ImageBundle(3);
		assertEquals(3, scenes.imageCount);
		assertEquals(0, BJGame.toUnsignedShort(scenes.offsets[0], scenes.offsets[1]));
		// Entry 1 starts where entry 0 ends.
		assertEquals(BJGame.toUnsignedShort(scenes.sizes[0], scenes.sizes[1]),
				BJGame.toUnsignedShort(scenes.offsets[2], scenes.offsets[3]));
		// Unscrambled, the global script has four labels and each scene three.
		ImageBundle loaded = GameView.banks[3];
		assertEquals(4, loaded.resourceData[0]);
		assertEquals(3, loaded.resourceData[BJGame.toUnsignedShort(loaded.offsets[2], loaded.offsets[3])]);
		// The event script, read through the stream.
		assertEquals(3, new ImageBundle(1).readImageData(7, 0)[0]);
	}

	@Test
	public void picturesGetTheirHeaderBackAndUnscramble() {
		assertSize(176, 24, GameView.banks[1].decodeImage(11, 19));
		assertSize(176, 44, new ImageBundle(1).loadImage(12));
		assertSize(48, 48, view.getImage(2, 15));
		assertSize(60, 80, view.loadPictureImage(0));
		assertNull(GameView.banks[1].decodeImage(40, 19));
	}
}
