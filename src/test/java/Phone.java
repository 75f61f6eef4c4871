import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Runs the real MIDlet in MicroEmulator, headless and in-process, and presses its keys the way
// the phone does: through the display's event queue, which also runs the paints.
final class Phone {

    static XMAS_N40_128_160 midlet;

    // Starts the MIDlet, unless it is running already.
    static XMAS_N40_128_160 start() {
        // Starts again when the MIDlet has ended, e.g. after a test that exits.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            // The system class loader lets the test and the emulator share one XMAS_N40_128_160
            // class, so the casts and static fields such as screenState are the game's own.
            Headless.main(new String[] {"--usesystemclassloader", "XMAS_N40_128_160"});
            midlet = (XMAS_N40_128_160) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    // Brings the started MIDlet to its main menu, first item selected.
    static XMAS_N40_128_160 menu() {
        start();
        // screenState is -1 while the loading bar runs.
        waitFor(() -> XMAS_N40_128_160.screenState != -1, "the end of the loading bar");
        // Reset on the event thread, so no key or paint sees it half done.
        onEvents(() -> {
            midlet.menuSelection = 0;
            midlet.activeCanvas = 1;
            XMAS_N40_128_160.screenState = 1;
            midlet.display.setCurrent(midlet.menuCanvas);
        });
        waitFor(() -> midlet.menuCanvas.isShown(), "the main menu");
        return midlet;
    }

    // Presses each key on the current screen and waits until the phone has handled it.
    static void press(int... keys) {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            settle();
        }
    }

    // Waits until the events queued so far have run, and the screen changes that they queued.
    static void settle() {
        onEvents(() -> { });
        // The second round catches work queued while the first ran, such as a setCurrent.
        onEvents(() -> { });
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    // Runs the task on the phone's event thread and waits for it, or for the MIDlet's end.
    static void onEvents(Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        // Also stops waiting once the MIDlet has ended, because its queue may never run the task.
        waitFor(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet, "the phone's event thread");
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Gives up after 10 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Paints the current screen into an image, as the phone does, and gives one pixel's colour.
    static int pixel(int x, int y) {
        // 176x208 is the emulated screen size.
        Image screen = Image.createImage(176, 208);
        onEvents(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(screen.getGraphics()));
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
