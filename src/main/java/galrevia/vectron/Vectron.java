package galrevia.vectron;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

/**
 * Activity hosting the VectronView game. Menu choices, pausing and saved state are all forwarded
 * to the view's LunarThread.
 */
public class Vectron extends Activity {

    /** Menu item to pause the game. */
    private static final int MENU_PAUSE = 1;
    /** Menu item to resume the paused game. */
    private static final int MENU_RESUME = MENU_PAUSE + 1;
    /** Menu item to turnoff/on music. */
    private static final int MENU_SONIDOONOFF = MENU_RESUME + 1;

    /** The view involved in the game. Kept to save state when pausing. */
    private VectronView mLunarView;

    /** Pointer to the game thread. Used to interack and invoke state changes. */
    private VectronView.LunarThread mLunarThread;
    
	/**
	 * Invoked during init to give the Activity a chance to set up its Menu.
	 * 
	 * @param menu
	 *            the Menu to which entries may be added
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids 1, 2 and 3 must match the cases in onOptionsItemSelected.
		menu.add(0, MENU_PAUSE, 0, R.string.menu_pause);
		menu.add(0, MENU_RESUME, 0, R.string.menu_resume);
		menu.add(0, MENU_SONIDOONOFF, 0, R.string.menu_sonidoonoff);

		return true;
	}
	
	/**
	 * Invoked when the user selects an item from the Menu.
	 * 
	 * @param item
	 *            the Menu entry which was selected
	 * @return true if the Menu item was legit (and we consumed it), false
	 *         otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any id not handled below returns false, so the system can handle it.
		boolean bRet = false;

		switch (item.getItemId()) {
		case MENU_PAUSE:
			mLunarThread.pause();
			bRet = true;
			break;
		case MENU_RESUME:
			mLunarThread.unpause();
			bRet = true;
			break;
		case MENU_SONIDOONOFF:
			mLunarThread.sonidoonoff();
			bRet = true;
			break;
		}

		return bRet;
	}
    
    /**
     * Invoked when the Activity is created.
     * 
     * @param savedInstanceState a Bundle containing state saved from a previous
     *        execution, or null if this is a new execution
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // forzar modo vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // ocultar barra de título
 		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		
        // tell system to use the layout defined in our XML file
        setContentView(R.layout.lunar_layout);

        // get handles to the LunarView from XML, and its LunarThread
        mLunarView = findViewById(R.id.lunar);
        // The view exists only after setContentView has inflated the layout. This one thread
        // reference then serves the menu actions and state saving.
        mLunarThread = mLunarView.getThread();

        // give the LunarView a handle to the TextView used for messages
        mLunarView.setTextView(findViewById(R.id.text));

        // A null Bundle means a fresh launch, so the game starts on the title screen. Otherwise the thread
        // restores the state that saveState wrote.
        if (savedInstanceState == null) {
            // we were just launched: set up a new game
            mLunarThread.setState(VectronView.LunarThread.STATE_TITULO);
            Log.w(this.getClass().getName(), "SIS is null");

        } else {
            // we are being restored: resume a previous game
            mLunarThread.restoreState(savedInstanceState);
            Log.w(this.getClass().getName(), "SIS is nonnull");

        }
    }

    /**
     * Invoked when the Activity loses user focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mLunarView.getThread().pause(); // pause game when Activity pauses
    }

    /**
     * Notification that something is about to happen, to give the Activity a
     * chance to save state.
     * 
     * @param outState a Bundle into which this Activity should save its state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // just have the View's thread save its state into our Bundle
        super.onSaveInstanceState(outState);
        // This Bundle is the one later passed back to onCreate and then to restoreState.
        mLunarThread.saveState(outState);
        Log.w(this.getClass().getName(), "SIS called");
    }

    /**
     * Al destruir la aplicación, detener la música y el sonido.
     */
    @Override
    protected void onDestroy() 
    {
    	// Music and sound are stopped before the base class tears the Activity down.
    	mLunarView.getThread().detenerMusicaYSonido();
        super.onDestroy();
    }
    
}
