/*
 * Base for FragmentActivity screens: it locks portrait, makes the status bar translucent from
 * KitKat on, fills the tv_title view, wires tv_back to finish, and adds slide animations when
 * screens start or finish. Network setup and teardown follow the app-wide foreground flag in
 * MaApplication, which onResume and onStop switch. Touches that reach the activity while a view
 * has focus close the soft keyboard.
 */
package com.activity.defense;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.MaApplication;
import com.ndk.manage.NetManage;
import com.ndk.manage.NetProcess;
import com.solverex.R;
import com.tech.util.ViewUtil;
import com.util.AppUtil;

/**
 * 
 * @Description：所有FragmentActivity的基类。
 */
public abstract class MaBaseFragmentActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Window window = getWindow();
			// 透明状态栏
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Needs a layout containing tv_title set by setContentView first; the title goes to that
		// view rather than to the window title.
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(titleId);
	}

	public void setBackButton()
	{
		ViewUtil.setViewListener(this, R.id.tv_back, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag check keeps the network from being set up again when moving between screens of
		// a running app; the flag is set only after setup.
		if (!MaApplication.isAppForeground() && AppUtil.isAppMainThreadOnForeground())
		{
			// APP 由后台切到前台，启动网络连接
			NetProcess.setup();
			MaApplication.setIsAppForeground(true);
		}
	}

	@Override
	protected void onStop()
	{
		// Teardown happens only when the stored flag says foreground but no screen of the app is
		// on top, so switching screens inside the app keeps the connection.
		if (MaApplication.isAppForeground() && !AppUtil.isAppMainThreadOnForeground())
		{
			// APP 由前台切到后台，销毁网络连接
			MaApplication.setIsAppForeground(false);
			NetProcess.destroy();
		}
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bHandle = false;
		// Activity.onTouchEvent runs only for touches no view consumed; with a focused view the
		// touch just closes the keyboard and super is skipped.
		if (getCurrentFocus() != null) // getCurrentFocus为当前界面被选中的View对象
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			bHandle = inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		else
		{
			bHandle = super.onTouchEvent(event);
		}
		return bHandle;
	}

	@Override
	public void finish()
	{
		super.finish();
		// Closing slides left-in/right-out, the reverse of the animation used when starting a
		// screen.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
		NetManage.getSingleton().registerHandler(null);
	}

	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
}
