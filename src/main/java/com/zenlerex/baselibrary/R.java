package com.zenlerex.baselibrary;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int provider_paths = 2131623937;
    }


    public static final class string {
        private string() {
        }

        public static final int app_name = 2131427367;
        public static final int strNetworkTipsCancelBtn = 2131427370;
        public static final int strNetworkTipsConfirmBtn = 2131427371;
        public static final int strNetworkTipsMessage = 2131427372;
        public static final int strNetworkTipsTitle = 2131427373;
        public static final int strNotificationClickToContinue = 2131427374;
        public static final int strNotificationClickToInstall = 2131427375;
        public static final int strNotificationClickToRetry = 2131427376;
        public static final int strNotificationClickToView = 2131427377;
        public static final int strNotificationDownloadError = 2131427378;
        public static final int strNotificationDownloadSucc = 2131427379;
        public static final int strNotificationDownloading = 2131427380;
        public static final int strNotificationHaveNewVersion = 2131427381;
        public static final int strToastCheckUpgradeError = 2131427382;
        public static final int strToastCheckingUpgrade = 2131427383;
        public static final int strToastYourAreTheLatestVersion = 2131427384;
        public static final int strUpgradeDialogCancelBtn = 2131427385;
        public static final int strUpgradeDialogContinueBtn = 2131427386;
        public static final int strUpgradeDialogFeatureLabel = 2131427387;
        public static final int strUpgradeDialogFileSizeLabel = 2131427388;
        public static final int strUpgradeDialogInstallBtn = 2131427389;
        public static final int strUpgradeDialogRetryBtn = 2131427390;
        public static final int strUpgradeDialogUpdateTimeLabel = 2131427391;
        public static final int strUpgradeDialogUpgradeBtn = 2131427392;
        public static final int strUpgradeDialogVersionLabel = 2131427393;
    }
}
