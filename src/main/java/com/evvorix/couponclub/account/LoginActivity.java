/*
 * Hosts the login screen. onCreate puts a LoginFragment into the fragment container and turns on
 * the action bar's up button, and onOptionsItemSelected handles that button.
 */
package com.evvorix.couponclub.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class LoginActivity extends GATrackedActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_account_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	    Fragment loginFragment = new LoginFragment();
	    // The replace runs on every onCreate, so a recreated activity gets a fresh LoginFragment
	    // in place of any restored one.
	    fragmentTransaction.replace(R.id.fragment, loginFragment).commit();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = false;
		 
		switch (item.getItemId())
	    {
	        case android.R.id.home:
	        {
	            Intent upIntent = NavUtils.getParentActivityIntent(this);
	            // A new task stack with the parent is built when NavUtils says the task must be
	            // recreated, or when the activity was started with an intent action. Otherwise
	            // navigateUpTo returns to the parent in the current task. Either way the item
	            // counts as handled.
	            if (NavUtils.shouldUpRecreateTask(this, upIntent) || getIntent().getAction() != null)
	            {
	                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
	            }
	            else
	            {
	                NavUtils.navigateUpTo(this, upIntent);
	            }
	            
	            result = true;
	            
	            break;
	        }
	        
	        default:
	        {
	            result = super.onOptionsItemSelected(item);
	            break;
	        }
	    }
	    
	    return result;
	}
}
