/*
 * Base for panels shown as a view. It holds a back-permission flag, maps Android key codes to
 * internal codes and redraws its view on the UI thread. It also offers a focus target, which
 * PageSwitcher uses when no remembered focused view exists.
 */
package de.talnolor.android.ui;

import android.view.KeyEvent;
import android.view.View;

import de.talnolor.android.launcher.TalnolorActivity;

public abstract class ViewScreen extends BasePanel
{
    private View contentView2 = null;

    /**
     * Read by isBackAllowed; setBackEnabled changes it.
     */
    private boolean backAllowed = true;
    
    protected ViewScreen()
    {
        super();
    }

    public boolean isBackAllowed()
    {
        return backAllowed;
    }

    public void setBackEnabled(boolean enabled)
    {
        backAllowed = enabled;
    }

    /**
     * Maps an Android key code to the application's internal key code, 0 if unmapped.
     */
    public int mapKeyCode(int keyCode)
    {
        // Example: KEYCODE_DPAD_CENTER gives 8, while KEYCODE_5 falls through to 0.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DPAD_UP:
                return 1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 6;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 5;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return 8;
                        
            case KeyEvent.KEYCODE_0:
                return 7;
            case KeyEvent.KEYCODE_1:
                return 10;
            case KeyEvent.KEYCODE_2:
                return 11;
            case KeyEvent.KEYCODE_3:
                return 12;
            default:                
                
        }
        return 0;
    }

    public void invalidateOnUiThread()
    {
        // getView must be non-null by the time the posted refresher runs.
        TalnolorActivity.activity.runOnUiThread(new ScreenRefresher(this));
    }

    protected void onActiveChanged(boolean wasActive)
    {
    }

    @Override
    public View getView()
    {
        // This stays null unless a subclass overrides getView; without a view or a dialog,
        // PageSwitcher places nothing for the panel.
        return contentView2;
    }
    
    public View getFocusTarget()
    {
    	return null;
    }
}
