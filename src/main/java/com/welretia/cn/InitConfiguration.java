package com.welretia.cn;

import android.content.Context;

/**
 * Settings every manager reads through AdViewManager.getConfiguration(). Built once by the host's
 * init; settings left unset keep the defaults below.
 */
public class InitConfiguration {
    /** EVERYTIME loads the configs from the server on each init; DEFAULT uses the cached ones. */
    public enum UpdateMode { DEFAULT, EVERYTIME }

    public enum BannerSwitcher { DEFAULT, CANCLOSED }

    public enum InstlSwitcher { DEFAULT, CANCLOSED }

    public enum RunMode { NORMAL, TEST }

    public enum AdSize { BANNER_SMART, BANNER_480X75, BANNER_728X90, BANNER_AUTO_FILL }

    public enum AdGdtSize { BANNER, AUTO }

    public enum Html5Switcher { DEFAULT, NONSUPPORT }

    public enum InstlDisplayType { DIALOG_MODE, POPUPWINDOW_MODE }

    /** UNSPECIFIED: the SDK shows the interstitial itself; USERCONTROL: the app embeds it. */
    public enum InstlControlMode { UNSPECIFIED, USERCONTROL }

    public enum AdSpreadSettleType { SPREAD_CPC, SPREAD_CPM }

    public UpdateMode updateMode;
    public BannerSwitcher bannerSwitcher;
    public InstlSwitcher instlSwitcher;
    public RunMode runMode;
    public AdSize adSize = AdSize.BANNER_SMART;
    public AdGdtSize adGdtSize = AdGdtSize.BANNER;
    public Html5Switcher html5Switcher;
    public InstlDisplayType instlDisplayType;
    public InstlControlMode instlControlMode = InstlControlMode.UNSPECIFIED;
    public AdSpreadSettleType adSpreadSettleType;

    private InitConfiguration() {
    }

    public static class Builder {
        private final InitConfiguration configuration = new InitConfiguration();

        public Builder(Context context) {
        }

        public Builder setUpdateMode(UpdateMode updateMode) {
            configuration.updateMode = updateMode;
            return this;
        }

        public Builder setBannerCloseble(BannerSwitcher bannerSwitcher) {
            configuration.bannerSwitcher = bannerSwitcher;
            return this;
        }

        public Builder setInstlCloseble(InstlSwitcher instlSwitcher) {
            configuration.instlSwitcher = instlSwitcher;
            return this;
        }

        public Builder setRunMode(RunMode runMode) {
            configuration.runMode = runMode;
            return this;
        }

        public Builder setAdSize(AdSize adSize) {
            configuration.adSize = adSize;
            return this;
        }

        public InitConfiguration build() {
            return configuration;
        }
    }
}
