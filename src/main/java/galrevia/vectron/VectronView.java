package galrevia.vectron;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

/**
 * View of the game: a SurfaceView drawn by its LunarThread, which also steps the game, plays
 * music and sound and keeps the state that the Activity saves.
 */
public class VectronView extends SurfaceView implements SurfaceHolder.Callback {

	class LunarThread extends Thread {

		/* Estados del juego. 1 es la pantalla de título, donde abre la aplicación. */
		public static final int STATE_TITULO = 1;
		public static final int STATE_RUNNING = 2;
		public static final int STATE_PAUSE = 3;
		public static final int STATE_GAMEOVER = 4;

		/** Formación de enemigos: columnas, filas y separación en píxeles. */
		static final int COLUMNAS = 6, FILAS = 3, SEPARACION = 36;
		/** Lo que dura el "get ready", en milisegundos. */
		static final long LISTO_MS = 2000;

		/** Handle to the surface manager; also the lock of the game's state. */
		private final SurfaceHolder mSurfaceHolder;
		/** Cambia el TextView desde el hilo principal. */
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		/** El bucle sigue mientras exista la vista; dibuja mientras haya superficie. */
		boolean mRun = true, mSuperficie;
		int mMode;
		private long mLastTime;

		int mScore, mVidas, mOleada;
		float mShipX, mFormX, mFormY, mDir;
		boolean[] mVivos = new boolean[COLUMNAS * FILAS];
		/** Disparos {x, y}, fuego enemigo {x, y} y explosiones {x, y, ms}. */
		final LinkedList<float[]> mDisparos = new LinkedList<>(), mFuego = new LinkedList<>(), mExplosiones = new LinkedList<>();
		/** Tiempo de juego, "get ready" restante, recarga del disparo y explosión de la nave (-1 si no explota). */
		long mTiempo, mListo, mRecarga, mNaveExp = -1;
		/** Dedo en la pantalla y su x. */
		boolean mDedo;
		float mDedoX;

		private final Bitmap mLogo, mPressStart, mFreePlay, mCopyright, mGetReady, mGameOver, mTScore, mNave, mDisparo, mFuegoBmp;
		private final Bitmap[] mEnemigo, mExplosion, mNaveExplota, mNumeros;

		/** Música y efectos; null una vez liberados. */
		MediaPlayer mMusica;
		SoundPool mSonidos;
		private final int mSndFire, mSndEnemyFire, mSndXplode, mSndNave;
		boolean mSonido = true;

		public LunarThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mLogo = bmp(R.drawable.logo);
			mPressStart = bmp(R.drawable.tpresstart);
			mFreePlay = bmp(R.drawable.tfreeplay);
			mCopyright = bmp(R.drawable.tcopyright);
			mGetReady = bmp(R.drawable.tgetready);
			mGameOver = bmp(R.drawable.tgameover);
			mTScore = bmp(R.drawable.tscore);
			mNave = bmp(R.drawable.pship);
			mDisparo = bmp(R.drawable.fblast01);
			mFuegoBmp = bmp(R.drawable.enfire);
			mEnemigo = carga(R.drawable.encone1_01, 6);
			mExplosion = carga(R.drawable.exp1_01, 12);
			mNaveExplota = carga(R.drawable.pshipex01, 12);
			mNumeros = carga(R.drawable.n0, 10);

			mMusica = MediaPlayer.create(context, R.raw.flyingmusic);
			mMusica.setLooping(true);
			mSonidos = new SoundPool.Builder().setMaxStreams(4).build();
			mSndFire = mSonidos.load(context, R.raw.fire01, 1);
			mSndEnemyFire = mSonidos.load(context, R.raw.enemyfire, 1);
			mSndXplode = mSonidos.load(context, R.raw.xplode01, 1);
			mSndNave = mSonidos.load(context, R.raw.xplode00, 1);
		}

		private Bitmap bmp(int id) {
			return BitmapFactory.decodeResource(getResources(), id);
		}

		/** Los n drawables de ids seguidos desde primero: los fotogramas de una animación. */
		private Bitmap[] carga(int primero, int n) {
			Bitmap[] b = new Bitmap[n];
			for (int i = 0; i < n; i++) b[i] = bmp(primero + i);
			return b;
		}

		@Override
		public void run() {
			while (mRun) {
				Canvas c = null;
				try {
					synchronized (mSurfaceHolder) {
						if (mSuperficie && (c = mSurfaceHolder.lockCanvas()) != null) {
							long now = System.currentTimeMillis();
							if (mMode == STATE_RUNNING) updatePhysics(now - mLastTime);
							mLastTime = now;
							doDraw(c);
						}
					}
				} finally {
					if (c != null) mSurfaceHolder.unlockCanvasAndPost(c);
				}
				try { sleep(20); } catch (InterruptedException e) { }
			}
		}

		/** Sets the game mode (STATE_*); the TextView shows its message in every mode but play. */
		public void setState(final int mode) {
			synchronized (mSurfaceHolder) {
				mMode = mode;
				musica();
				final int texto = mode == STATE_TITULO ? R.string.lunar_layout_text_text
						: mode == STATE_PAUSE ? R.string.mode_pause : R.string.message_stopped;
				mHandler.post(() -> {
					mStatusText.setText(texto);
					mStatusText.setVisibility(mode == STATE_RUNNING ? View.INVISIBLE : View.VISIBLE);
				});
			}
		}

		/** Pauses the game, if it is in play. */
		public void pause() {
			synchronized (mSurfaceHolder) {
				if (mMode == STATE_RUNNING) setState(STATE_PAUSE);
			}
		}

		/** Resumes a paused game. */
		public void unpause() {
			synchronized (mSurfaceHolder) {
				if (mMode == STATE_PAUSE) setState(STATE_RUNNING);
			}
		}

		/** Dumps the game's state into the provided Bundle. */
		public void saveState(Bundle map) {
			synchronized (mSurfaceHolder) {
				map.putInt("mMode", mMode);
				map.putIntArray("mScore", new int[] {mScore, mVidas, mOleada});
				map.putFloatArray("mPos", new float[] {mShipX, mFormX, mFormY, mDir});
				map.putBooleanArray("mVivos", mVivos);
				map.putBoolean("mSonido", mSonido);
			}
		}

		/** Restores the game's state from the Bundle; a game in play comes back paused. */
		public void restoreState(Bundle map) {
			synchronized (mSurfaceHolder) {
				int[] n = map.getIntArray("mScore");
				mScore = n[0];
				mVidas = n[1];
				mOleada = n[2];
				float[] p = map.getFloatArray("mPos");
				mShipX = p[0];
				mFormX = p[1];
				mFormY = p[2];
				mDir = p[3];
				mVivos = map.getBooleanArray("mVivos");
				mSonido = map.getBoolean("mSonido");
				int mode = map.getInt("mMode");
				setState(mode == STATE_RUNNING ? STATE_PAUSE : mode);
			}
		}

		/** Menú: apaga la música y los efectos, o los enciende otra vez. */
		public void sonidoonoff() {
			synchronized (mSurfaceHolder) {
				mSonido = !mSonido;
				musica();
			}
		}

		/** Al cerrar la aplicación: detiene y libera la música y los efectos. */
		public void detenerMusicaYSonido() {
			synchronized (mSurfaceHolder) {
				mMusica.stop();
				mMusica.release();
				mMusica = null;
				mSonidos.release();
				mSonidos = null;
			}
		}

		/** La música suena sólo en juego y con el sonido activado. */
		private void musica() {
			if (mMusica == null) return;
			if (mMode == STATE_RUNNING && mSonido) mMusica.start();
			else if (mMusica.isPlaying()) mMusica.pause();
		}

		private void suena(int sonido) {
			if (mSonido && mSonidos != null) mSonidos.play(sonido, 1, 1, 0, 0, 1);
		}

		/** Un toque empieza la partida en el título y vuelve al título tras el game over. */
		boolean doTouch(MotionEvent event) {
			synchronized (mSurfaceHolder) {
				int action = event.getActionMasked();
				mDedo = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
				mDedoX = event.getX();
				if (action == MotionEvent.ACTION_DOWN && mMode == STATE_TITULO) {
					mScore = 0;
					mVidas = 3;
					mOleada = 1;
					mShipX = getWidth() / 2f;
					nuevaOleada();
					setState(STATE_RUNNING);
				} else if (action == MotionEvent.ACTION_DOWN && mMode == STATE_GAMEOVER) {
					setState(STATE_TITULO);
				}
			}
			return true;
		}

		/** Formación completa arriba, tras un "get ready". */
		private void nuevaOleada() {
			Arrays.fill(mVivos, true);
			mFormX = 16;
			mFormY = 60;
			mDir = 1;
			mListo = LISTO_MS;
			mDisparos.clear();
			mFuego.clear();
		}

		float enemigoX(int i) {
			return mFormX + i % COLUMNAS * SEPARACION;
		}

		float enemigoY(int i) {
			return mFormY + i / COLUMNAS * SEPARACION;
		}

		/** La nave, a media altura de su imagen sobre el borde inferior. */
		float naveY() {
			return getHeight() - 40;
		}

		/** Steps the game by the ms milliseconds elapsed since the last step. */
		void updatePhysics(long ms) {
			float s = ms / 1000f;
			mTiempo += ms;
			for (Iterator<float[]> it = mExplosiones.iterator(); it.hasNext();) {
				if ((it.next()[2] += ms) >= 600) it.remove();
			}
			if (mNaveExp >= 0) {
				if ((mNaveExp += ms) < 600) return;
				mNaveExp = -1;
				if (mVidas == 0) {
					setState(STATE_GAMEOVER);
					return;
				}
				// la misma oleada sigue, desde arriba
				mFormY = 60;
				mListo = LISTO_MS;
				mFuego.clear();
			}
			if (mListo > 0) {
				mListo -= ms;
				return;
			}

			// la nave va hacia el dedo y dispara mientras está en la pantalla
			if (mDedo) {
				mShipX += Math.max(-300 * s, Math.min(300 * s, mDedoX - mShipX));
				mShipX = Math.max(16, Math.min(getWidth() - 16, mShipX));
				if ((mRecarga -= ms) <= 0) {
					mRecarga = 250;
					mDisparos.add(new float[] {mShipX, naveY() - 16});
					suena(mSndFire);
				}
			}

			// la formación va de lado a lado y baja en cada borde, más deprisa en cada oleada
			mFormX += mDir * (40 + 10 * mOleada) * s;
			float max = getWidth() - 16 - (COLUMNAS - 1) * SEPARACION;
			if (mFormX < 16 || mFormX > max) {
				mFormX = Math.max(16, Math.min(max, mFormX));
				mDir = -mDir;
				mFormY += 16;
			}
			// de vez en cuando, un enemigo dispara
			int e = (int) (Math.random() * mVivos.length);
			if (mVivos[e] && Math.random() < s * 2) {
				mFuego.add(new float[] {enemigoX(e), enemigoY(e)});
				suena(mSndEnemyFire);
			}

			for (Iterator<float[]> it = mDisparos.iterator(); it.hasNext();) {
				float[] d = it.next();
				d[1] -= 400 * s;
				int i = alcanzado(d[0], d[1]);
				if (i >= 0) {
					mVivos[i] = false;
					mScore += 100;
					mExplosiones.add(new float[] {enemigoX(i), enemigoY(i), 0});
					suena(mSndXplode);
				}
				if (i >= 0 || d[1] < 0) it.remove();
			}
			for (Iterator<float[]> it = mFuego.iterator(); it.hasNext();) {
				float[] f = it.next();
				f[1] += 150 * s;
				if (Math.abs(f[0] - mShipX) < 14 && Math.abs(f[1] - naveY()) < 14) {
					it.remove();
					destruyeNave();
				} else if (f[1] > getHeight()) {
					it.remove();
				}
			}
			boolean quedan = false;
			for (int i = 0; i < mVivos.length; i++) {
				if (!mVivos[i]) continue;
				quedan = true;
				// un enemigo que llega a la altura de la nave la destruye
				if (enemigoY(i) + 12 >= naveY() - 16) destruyeNave();
			}
			if (!quedan) {
				mOleada++;
				nuevaOleada();
			}
		}

		/** El enemigo vivo en (x, y), o -1. */
		private int alcanzado(float x, float y) {
			for (int i = 0; i < mVivos.length; i++) {
				if (mVivos[i] && Math.abs(x - enemigoX(i)) < 14 && Math.abs(y - enemigoY(i)) < 14) return i;
			}
			return -1;
		}

		private void destruyeNave() {
			if (mNaveExp >= 0) return;
			mVidas--;
			mNaveExp = 0;
			suena(mSndNave);
		}

		private void doDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			float cx = getWidth() / 2f, h = getHeight();
			if (mMode == STATE_TITULO) {
				dibuja(canvas, mLogo, cx, h / 4);
				dibuja(canvas, mPressStart, cx, h * 0.65f);
				dibuja(canvas, mFreePlay, cx, h * 0.75f);
				dibuja(canvas, mCopyright, cx, h - 30);
				return;
			}
			for (int i = 0; i < mVivos.length; i++) {
				if (mVivos[i]) dibuja(canvas, mEnemigo[(int) (mTiempo / 100 % 6)], enemigoX(i), enemigoY(i));
			}
			for (float[] d : mDisparos) dibuja(canvas, mDisparo, d[0], d[1]);
			for (float[] f : mFuego) dibuja(canvas, mFuegoBmp, f[0], f[1]);
			for (float[] e : mExplosiones) dibuja(canvas, mExplosion[(int) e[2] / 50], e[0], e[1]);
			if (mNaveExp >= 0) dibuja(canvas, mNaveExplota[(int) mNaveExp / 50], mShipX, naveY());
			else if (mMode != STATE_GAMEOVER) dibuja(canvas, mNave, mShipX, naveY());

			canvas.drawBitmap(mTScore, 8, 8, null);
			float x = 16 + mTScore.getWidth();
			for (char c : String.valueOf(mScore).toCharArray()) {
				canvas.drawBitmap(mNumeros[c - '0'], x, 8, null);
				x += mNumeros[0].getWidth();
			}
			for (int i = 1; i <= mVidas; i++) {
				canvas.drawBitmap(mNave, null, new RectF(getWidth() - 20 * i, 8, getWidth() - 20 * i + 16, 24), null);
			}
			if (mListo > 0) dibuja(canvas, mGetReady, cx, h / 2);
			if (mMode == STATE_GAMEOVER) dibuja(canvas, mGameOver, cx, h / 2);
		}

		/** Dibuja el bitmap centrado en (x, y). */
		private void dibuja(Canvas canvas, Bitmap b, float x, float y) {
			canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight() / 2f, null);
		}
	}

	/** Pointer to the text view to display "Paused.." etc. */
	private TextView mStatusText;

	/** The thread that actually draws the animation. */
	private final LunarThread thread;

	public VectronView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new LunarThread(holder, context);
		setFocusable(true);
	}

	/** Fetches the animation thread corresponding to this VectronView. */
	public LunarThread getThread() {
		return thread;
	}

	/** Installs a pointer to the text view used for messages. */
	public void setTextView(TextView textView) {
		mStatusText = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return thread.doTouch(event);
	}

	/** The surface is there: the thread starts once, then goes on drawing each time it comes back. */
	public void surfaceCreated(SurfaceHolder holder) {
		thread.mSuperficie = true;
		if (thread.getState() == Thread.State.NEW) thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/** Without a surface the thread stops drawing; the game stays as it was. */
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (holder) {
			thread.mSuperficie = false;
		}
	}

	/** The view goes away: the thread ends. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thread.mRun = false;
	}
}
