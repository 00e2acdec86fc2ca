/*
 * Exercises the checks of the FaceChecker singleton with fixed inputs, without any detection run.
 * The face box is given as four floats; wellPlaced uses the same 45, 50, 110, 110 as the passing
 * frame's box, and each test changes one input from the passing set to see which code comes back.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import app.buffer.FrameSource;

import com.elvetia.voicenet.FOSSilentKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckerTest {

    private final FaceChecker checker = FaceChecker.getInstance();
    private final FrameSource.Frame frame = new FrameSource.Frame(200, 200, 0, 300, new byte[1], false);
    private final float[] wellPlaced = {45, 50, 110, 110};

    private int check(float[] bounds, float brightness, int blur, int orientation) {
        return checker.checkFace(0, bounds, frame, 0, brightness, blur, orientation);
    }

    @Test
    public void aWellPlacedSharpFacePasses() {
        assertEquals(0, check(wellPlaced, 150, 1, 1));
        // With 3 as the first argument instead of 0, the same passing face gives -1.
        assertEquals(-1, checker.checkFace(3, wellPlaced, frame, 0, 150, 1, 1));
    }

    @Test
    public void positionAndSize() {
        // Moving x from 45 to 2, or y from 50 to 20, fails on distance while the size stays at
        // 110.
        assertEquals(FOSSilentKeys.FACE_DISTANCE, check(new float[]{2, 50, 110, 110}, 150, 1, 1));
        assertEquals(FOSSilentKeys.FACE_DISTANCE, check(new float[]{45, 20, 110, 110}, 150, 1, 1));
        // A 40 box fails as too small and a 130 box as too large, each roughly centred.
        assertEquals(FOSSilentKeys.FACE_SIZE_SMALL, check(new float[]{80, 90, 40, 40}, 150, 1, 1));
        assertEquals(FOSSilentKeys.FACE_SIZE_LARGE, check(new float[]{35, 42, 130, 130}, 150, 1, 1));
    }

    @Test
    public void brightnessBlurAndOrientation() {
        // Brightness 150 passes, 60 fails as too dark and 230 as too light.
        assertEquals(FOSSilentKeys.FACE_BRIGHTNESS_DARK, check(wellPlaced, 60, 1, 1));
        assertEquals(FOSSilentKeys.FACE_BRIGHTNESS_LIGHT, check(wellPlaced, 230, 1, 1));
        // A blur argument of 0 or an orientation of 0 each fail on their own while every other
        // input passes.
        assertEquals(FOSSilentKeys.FACE_DIM, check(wellPlaced, 150, 0, 1));
        assertEquals(FOSSilentKeys.FACE_ORIENTATION, check(wellPlaced, 150, 1, 0));
    }

    @Test
    public void aTurnedPictureReadsTheBoxAcrossItsAxes() {
        FrameSource.Frame wide = new FrameSource.Frame(200, 400, 90, 300, new byte[1], false);
        // In a picture turned by 90 degrees, x runs along the frame's width field.
        assertEquals(2, checker.positionLevel(new float[]{45, 120, 110, 110}, wide, 90));
        // The same box on the 200 by 400 frame scores 2 when rotation 90 is passed and 1 when 0
        // is.
        assertEquals(1, checker.positionLevel(new float[]{45, 120, 110, 110}, wide, 0));
    }
}
