package galrevia.vectron;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the screen's surface under Robolectric: the holder hands out a Canvas on a Bitmap
 * and the callbacks are fired as the window manager does.
 */
@Implements(SurfaceView.class)
public class SuperficieFalsa extends ShadowSurfaceView {

	Bitmap pantalla;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			return new Canvas(pantalla);
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The surface appears with the view's size. */
	void crear(int width, int height) {
		pantalla = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, width, height);
	}

	void destruir() {
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
	}
}
