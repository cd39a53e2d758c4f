/*
 * Drives the activity through Robolectric's controller and calls the game thread's methods
 * directly, checking modes, the status TextView, state kept across recreation, scoring, lives,
 * waves and sound. Only the first test creates the surface and lets the loop run; elsewhere the
 * thread is never started, so each game step is an updatePhysics call with chosen milliseconds.
 */
package galrevia.vectron;

import static galrevia.vectron.VectronView.LunarThread.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SuperficieFalsa.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectronTest {

	private ActivityController<Vectron> controller;
	private VectronView.LunarThread thread;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(Vectron.class).setup();
		// The tests read and write this thread's fields directly.
		thread = view().getThread();
	}

	private VectronView view() {
		return controller.get().findViewById(R.id.lunar);
	}

	private TextView text() {
		// setState posts the text change to the main looper; idling runs it before the view is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get().findViewById(R.id.text);
	}

	private void touch(int action, float x) {
		// doTouch reads only the action and x, so y = 400 does not matter.
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 400, 0));
	}

	/** A touch on the title starts a game; the get ready goes by without the loop running. */
	private void play() {
		touch(MotionEvent.ACTION_DOWN, 160);
		touch(MotionEvent.ACTION_UP, 160);
		// One LISTO_MS step takes mListo from 2000 to 0 and returns, so the next step moves the
		// game.
		thread.updatePhysics(LISTO_MS);
	}

	@Test
	public void launchDrawsTitleAndSurvivesTheSurfaceGoingAndComing() throws Exception {
		assertEquals(STATE_TITULO, thread.mMode);
		assertEquals(controller.get().getString(R.string.lunar_layout_text_text), text().getText().toString());
		assertEquals(View.VISIBLE, text().getVisibility());

		SuperficieFalsa surface = Shadow.extract(view());
		surface.crear(view().getWidth(), view().getHeight());
		// The loop sleeps 20 ms per turn, so a second gives it many title frames; more than one
		// pixel colour shows something was drawn over the black fill.
		Thread.sleep(1000);
		synchronized (view().getHolder()) {
			int w = view().getWidth(), h = view().getHeight();
			int[] pixels = new int[w * h];
			surface.pantalla.getPixels(pixels, 0, w, 0, 0, w, h);
			assertTrue(Arrays.stream(pixels).distinct().count() > 1);
		}
		controller.pause().stop();
		// The surface goes and comes back; surfaceCreated finds the thread no longer NEW and only
		// sets the flag again.
		surface.destruir();
		surface.crear(view().getWidth(), view().getHeight());
		controller.restart().resume();
		assertSame(thread, view().getThread());
		assertTrue(thread.isAlive());
		controller.destroy();
		// The view is detached, which clears mRun, so the loop ends after at most one 20 ms sleep.
		thread.join(1000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void pauseFreezesAndResumeGoesOn() {
		// On the title, item 1 leaves the mode as it is, since pause acts only on a running game.
		shadowOf(controller.get()).clickMenuItem(1);
		assertEquals(STATE_TITULO, thread.mMode);
		play();
		assertEquals(STATE_RUNNING, thread.mMode);
		assertEquals(View.INVISIBLE, text().getVisibility());

		shadowOf(controller.get()).clickMenuItem(1);
		assertEquals(STATE_PAUSE, thread.mMode);
		assertEquals(controller.get().getString(R.string.mode_pause), text().getText().toString());
		shadowOf(controller.get()).clickMenuItem(2);
		assertEquals(STATE_RUNNING, thread.mMode);
		// A second item 2 changes nothing, as unpause acts only on a paused game.
		shadowOf(controller.get()).clickMenuItem(2);
		assertEquals(STATE_RUNNING, thread.mMode);
		controller.pause();
		assertEquals(STATE_PAUSE, thread.mMode);
	}

	@Test
	public void recreatedActivityKeepsTheGamePaused() {
		play();
		thread.mScore = 300;
		thread.mVidas = 2;
		thread.mOleada = 2;
		thread.mVivos[4] = false;
		// recreate builds a new activity and view, so the thread is fetched again; the running
		// game must come back paused.
		controller.recreate();
		thread = view().getThread();
		assertEquals(STATE_PAUSE, thread.mMode);
		assertEquals(300, thread.mScore);
		assertEquals(2, thread.mVidas);
		assertEquals(2, thread.mOleada);
		assertFalse(thread.mVivos[4]);
		assertTrue(thread.mVivos[5]);
	}

	@Test
	public void shotsScoreFireCostsLivesAndWavesFollow() {
		play();
		assertEquals(3, thread.mVidas);
		assertEquals(0, thread.mScore);
		// In a 1 ms step the shot moves 0.4 px, still inside enemy 7's 14 px box.
		thread.mDisparos.add(new float[] {thread.enemigoX(7), thread.enemigoY(7)});
		thread.updatePhysics(1);
		assertFalse(thread.mVivos[7]);
		assertEquals(100, thread.mScore);
		assertEquals(1, thread.mExplosiones.size());

		for (int vidas = 2; vidas >= 0; vidas--) {
			// Fire on the ship costs a life; the 2600 ms step ends the 600 ms explosion and leaves
			// mListo at -600, so play goes on.
			thread.mFuego.add(new float[] {thread.mShipX, thread.naveY()});
			thread.updatePhysics(1);
			assertEquals(vidas, thread.mVidas);
			thread.updatePhysics(600 + LISTO_MS);
		}
		assertEquals(STATE_GAMEOVER, thread.mMode);
		assertEquals(controller.get().getString(R.string.message_stopped), text().getText().toString());
		touch(MotionEvent.ACTION_DOWN, 100);
		assertEquals(STATE_TITULO, thread.mMode);

		play();
		// With no enemy left, one step raises mOleada and refills the formation.
		Arrays.fill(thread.mVivos, false);
		thread.updatePhysics(1);
		assertEquals(2, thread.mOleada);
		assertTrue(thread.mVivos[0]);
	}

	@Test
	public void soundOnOffAndDestroyStopTheMusic() {
		play();
		assertTrue(thread.mMusica.isPlaying());
		// Item 3 turns mSonido off; the held finger still fires after 300 ms, but suena plays
		// nothing.
		shadowOf(controller.get()).clickMenuItem(3);
		assertFalse(thread.mMusica.isPlaying());
		touch(MotionEvent.ACTION_DOWN, 100);
		thread.updatePhysics(300);
		assertFalse(shadowOf(thread.mSonidos).wasResourcePlayed(R.raw.fire01));

		shadowOf(controller.get()).clickMenuItem(3);
		assertTrue(thread.mMusica.isPlaying());
		// mRecarga is now 250, so another 300 ms fires again, this time with sound.
		thread.updatePhysics(300);
		assertTrue(shadowOf(thread.mSonidos).wasResourcePlayed(R.raw.fire01));

		android.media.MediaPlayer musica = thread.mMusica;
		// Destroying releases the player and nulls mSonidos, so the last step's sounds are skipped
		// by suena.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(musica).getState());
		thread.updatePhysics(300);
	}
}
