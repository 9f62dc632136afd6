package de.talnolor.main;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.talnolor.server.TimetableServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do, with the timetable server's stand-in on the port the config names:
 * mvn test -Dtest=AppLauncher. Prints the texts of the screen it lands on and writes target/screen.png.
 * Not a test: it is left out of the default run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.launch();
            driver.runUntil(() -> driver.page() != null && !(driver.page() instanceof de.talnolor.ui.StartScreen));
            System.out.println("Screen: " + driver.page().getClass().getSimpleName());
            System.out.println(driver.texts());
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : driver.app.getWindow()).getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
