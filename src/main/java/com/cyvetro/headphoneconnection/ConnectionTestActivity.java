/*
 * Activity that registers as a click listener but ignores every click.
 */
package com.cyvetro.headphoneconnection;

import android.app.Activity;
import android.view.View;

public class ConnectionTestActivity extends Activity implements View.OnClickListener
{
	public void onClick(View src)
	{
	}

}
