package com.cyrovel.kuaifan.gl.http.factory;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.URLModel;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 定时接口请求
 */
public class ScheduleFactory {

	private final String TAG = "ScheduleFactory";
	private URLModel model;
	private ScheduledThreadPoolExecutor scheduled;
	private AbsModule module;

	/**
	 * When the model is null, failure is reported and no task is scheduled.
	 */
	private ScheduleFactory(AbsModule module){
		this.module = module;
		this.model = module.getModel();
		if (this.model == null){
			stopScheduled();
			module.doneFailed(GTCLang.getString("url_empty"));
			return;
		}
		initScheduled();
	}

	public static void createSchedule(AbsModule module){
		// The instance is not kept; only the scheduled task refers to it.
		new ScheduleFactory(module);
	}

	/**
	 * 停止定时任务
	 */
	public void stopScheduled(){
		if (scheduled != null){
			scheduled.shutdownNow();
			scheduled = null;
		}
	}

	/**
	 * 开始定时任务
	 */
	private void initScheduled(){
		stopScheduled();
		scheduled = new ScheduledThreadPoolExecutor(model.getRetryCount());
		// The first run starts at once and then every intervalTime ms. The module is handed to the
		// shared executor until it succeeds or threadIndex reaches retryCount. The schedule stops
		// on success, or once the attempts are used up and no default list follows them.
		scheduled.scheduleAtFixedRate(()-> {
			if (!module.isThreadRunResult() && module.getThreadIndex() < model.getRetryCount()){
				GTCInit.getExecutor().execute(module);
			} else {
				if (model.isDefault() || module.isThreadRunResult() || model.getDefaultArray() == null
						|| model.getDefaultArray().length == 0) {
					stopScheduled();
				}
			}
		}, 0, model.getIntervalTime(), TimeUnit.MILLISECONDS);
	}
}
