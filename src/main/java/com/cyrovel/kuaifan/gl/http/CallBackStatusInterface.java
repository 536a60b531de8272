package com.cyrovel.kuaifan.gl.http;

/**
 * 定义 Http 请求返回状态
 * 
 * 成功请求回调
 * 失败请求回调
 * 网络无回调
 *
 */
public interface CallBackStatusInterface {
	
	/**
	 * 请求成功返回
	 * @param status 状态码
	 * @param json 返回的数据
	 */
	void doneSuccess(int status, String json);
	
	/**
	 * 请求失败返回
	 * @param errorInfo 错误信息
	 */
	void doneFailed(String errorInfo);
	
	/**
	 * 网络错误返回
	 */
	void networkError();
	
}
