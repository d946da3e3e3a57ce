package com.welretia.cn.sub.video.vast;

import com.welretia.cn.sub.video.ad.MediaFilePicker;
import com.welretia.cn.sub.video.vast.parser.VastParser;

/**
 * 具体获取VAST数据的任务。
 * 
 */
final class VastFetchTask implements Runnable
{
	private VastManager owner;
	private String vastXml;

	/**
	 * 构造子。
	 * 
	 * @param owner
	 *            管理者
	 * @param vastXml
	 *            VAST数据
	 */
	VastFetchTask(VastManager owner, String vastXml)
	{
		this.owner = owner;
		this.vastXml = vastXml;
	}

	@Override
	public final void run()
	{
		// On success the models are stored on the owner before onVastParsed runs, so the callback
		// can read them; any nonzero code goes to onVastError.
		VastParser parser = new VastParser(new MediaFilePicker(owner.context));
		int ret = parser.parse(vastXml);
		if (ret == 0)
		{
			owner.vastModels = parser.getModels();
			owner.onVastParsed();
		} else
		{
			owner.onVastError(ret);
		}
	}
}
