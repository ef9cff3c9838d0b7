package com.briverel.ui;

import android.app.Activity;
import android.os.Bundle;

import com.briverel.App;
import com.briverel.api.model.UserPoi;
import com.umeng.a.b;

public class BaseActivity extends Activity
{
	/**
	 * Told the outcome of App.pickPoi: the result code and the place picked (null when none).
	 */
	public interface PickPoiListener
	{
		void pickFinished(int resultCode, UserPoi poi);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		b.c(this);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		b.b(this);

		// Once App.isExit is set, every subclass finishes itself as soon as it comes back to the
		// foreground.
		if (App.isExit)
		{
			this.finish();
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		b.a(this);

	}

}
