/*
 * Base for video screens built on MaBaseFragmentActivity. Subclasses must supply audio control,
 * device type, id and name, and privacy switching. The remaining hooks default to doing nothing or
 * to false, 0 or null, so a subclass overrides only the features it has.
 */
package com.activity.defense;

import com.tech.struct.StructAlarmInfo;
import com.view.VideoBaseView;

import java.util.ArrayList;

public abstract class MaBaseVideoActivity extends MaBaseFragmentActivity
{
	public abstract boolean isOpenAudio();

	public abstract void ctrlAudio(boolean bIsOpen);

	public abstract long getDevType();

	public abstract String getDevId();

	public abstract String getDevName();

	public void videoShotScreen()
	{

	}

	public void videoRecord()
	{

	}

	public abstract void setDevPrivacy(boolean bIsPrivacy);

	public boolean isShareDev()
	{
		return false;
	}

	public boolean isGSM()
	{
		return false;
	}

	public int getVideoChs()
	{
		return 0;
	}

	public void setSelectCh(int s32SelectCh)
	{

	}

	public int getSourceType()
	{
		return 0;
	}

	/**
	 * Returns null rather than an empty list, so callers get null from any subclass that keeps
	 * this default.
	 */
	public ArrayList<StructAlarmInfo> getAlarmInfos()
	{
		return null;
	}

	public VideoBaseView getVideoView()
	{
		return null;
	}

	public void startTalkback()
	{

	}
}
