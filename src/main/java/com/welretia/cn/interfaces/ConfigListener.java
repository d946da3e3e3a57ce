package com.welretia.cn.interfaces;

import java.util.List;

/** Receives the AdRation list that AdConfigLoader.fetchConfigs loaded. */
public interface ConfigListener {
    void onLoadFailed(String message);

    void onLoadedFromCache(List adRationList);

    void onLoadedFromInternet(List adRationList);
}
