package com.evvorix.stdlib;

import android.support.v4.app.Fragment;

public class GATrackedFragment extends Fragment 
{
//    GATrackedFragment

    /**
     * Called on back press; returns false when not overridden.
     */
    public boolean onBackPressed() 
    { 
        // Returns false to mean the back press was not handled here.
        return false; 
    }
}
