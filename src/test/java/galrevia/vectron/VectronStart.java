/*
 * Launches the activity under Robolectric with the fake surface shadow, gives the game thread a
 * surface so its loop draws on its own, then writes the drawn bitmap and prints the status text;
 * nothing is asserted.
 */
package galrevia.vectron;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as Android would, lets it run and writes its last frame to target/vectron.png. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SuperficieFalsa.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectronStart {

	@Test
	public void start() throws Exception {
		// Gives every media source a 1000 ms duration and no preparation delay, for the
		// MediaPlayer.create call in the thread's constructor.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Vectron app = Robolectric.setupActivity(Vectron.class);
		VectronView view = app.findViewById(R.id.lunar);
		SuperficieFalsa surface = Shadow.extract(view);
		// surfaceCreated sets the drawing flag and starts the thread.
		surface.crear(view.getWidth(), view.getHeight());
		Thread.sleep(3000);
		// Runs the Handler callbacks that setState posted, so the TextView holds its text.
		shadowOf(Looper.getMainLooper()).idle();
		// The thread draws under this same lock, so the saved frame is never half drawn.
		synchronized (view.getHolder()) {
			surface.pantalla.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/vectron.png"));
		}
		System.out.println("TextView: " + ((TextView) app.findViewById(R.id.text)).getText());
	}
}
