package com.dallanix.shcoloring;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/*
 * 스토어(Google Play 인앱 업데이트)에 새 버전이 있으면 즉시 업데이트 화면을 띄운다.
 * MainActivity.onStart 마다 불리므로, 진행 중이던 업데이트도 돌아올 때마다 이어서 띄운다.
 * 스토어가 없어 조회가 실패하면 아무것도 하지 않는다.
 */
final class UpdateCheck {
    private static final int REQUEST_CODE = 0x5C01;
    /** Created on first use; tests may put the library's FakeAppUpdateManager here. */
    static AppUpdateManager manager;

    private UpdateCheck() {}

    static void check(Activity activity) {
        try {
            if (manager == null) manager = AppUpdateManagerFactory.create(activity.getApplicationContext());
            AppUpdateManager m = manager;
            m.getAppUpdateInfo().addOnSuccessListener(activity, info -> {
                int a = info.updateAvailability();
                boolean start = a == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        || (a == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
                if (!start) return;
                try {
                    m.startUpdateFlowForResult(info, activity,
                            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQUEST_CODE);
                } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }
}
