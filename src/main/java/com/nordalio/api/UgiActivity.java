package com.nordalio.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity base class that forwards its lifecycle events to Ugi.
 * Derive your top-level activity(s) from this class as follows:
 * 
 *     class HomeActivity extends UgiActivity
 *     {
 *         // optional. If no override is provided, getUgi() returns the singleton instance of the Ugi class. 
 *         public Ugi getUgi() { return ugi; }
 *
 *         // required.
 *         public boolean ugiShouldHandleRotation() { return true; }
 *
 *         // optional. Default: false
 *         public boolean ugiAllowRotationOnTablet() { return true; }
 *     }
 * 
 */
public abstract class UgiActivity extends Activity
{
    /** Returns the Ugi instance to be used with this activity. This default implementation just returns Ugi.getSingleton().
        If your activity uses a different instance of Ugi, override as appropriate. */
    public Ugi getUgi()
    {
        return Ugi.getSingleton();
    }
    
    /** Indicates whether Ugi should handle rotation for this activity. Passed to Ugi when the activity is created. */
    public abstract boolean ugiShouldHandleRotation();
    
    /** Indicates whether to allow this activity to rotate on tablets. Passed to Ugi when the activity is created.
        Default: false */
    public boolean ugiAllowRotationOnTablet() { return false; }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The base Activity is initialized before Ugi receives it.
        super.onCreate(savedInstanceState);
        getUgi().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());
    }
    
    @Override
    public void onDestroy()
    {
        // Ugi is notified before the base class tears the activity down.
        getUgi().activityOnDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        // Ugi is notified before the base class resumes.
        getUgi().activityOnResume(this);
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        // Ugi is notified before the base class pauses, while the activity is still in its resumed
        // state.
        getUgi().activityOnPause(this);
        super.onPause();
    }
}
