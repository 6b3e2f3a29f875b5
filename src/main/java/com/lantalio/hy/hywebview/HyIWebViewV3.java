package com.lantalio.hy.hywebview;

/**
 * Most derived level. HyPRWebView holds its view as this type, so every getter can return it.
 */
public interface HyIWebViewV3 extends HyIWebViewV2{

	/**
	 * 设置混合模式
	 * @param mode
	 */
	void setMixedContentMode(int mode);
}
