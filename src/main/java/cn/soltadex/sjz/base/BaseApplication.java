/*
 * Stores the application instance in a static field on creation so code without its own Context
 * can fetch it through getContext.
 */
package cn.soltadex.sjz.base;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * 师傅端 Application 基类
 */
public class BaseApplication extends Application {

    private static final String TAG = "WorkerApp";
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Log.d(TAG, "师傅端APP测试包启动");
    }

    public static Context getContext() {
        return mContext;
    }
}
