package com.lantalio.hy.hywebview;

/**
 * Adds zoom and overview-mode settings to the base contract.
 */
public interface HyIWebViewV1 extends HyIWebView{
    /**
     * 是否使用内置缩放功能
     * @param flag
     */
    void setBuiltInZoomControls(boolean flag);

    /**
     * 是否调整内容以适合WebView视图
     * @param flag
     */
    void setLoadWithOverviewMode(boolean flag);
}
