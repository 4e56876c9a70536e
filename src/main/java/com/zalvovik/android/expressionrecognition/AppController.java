package com.zalvovik.android.expressionrecognition;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Application subclass whose single instance is stored statically in onCreate, so the static
 * helpers below can read resources and start activities without being passed a Context.
 */
public class AppController extends Application {

    private static AppController appController;//main instance of an application
    Bundle bundle = new Bundle();//Bundle to store the app data temporarily
    public static final String PREFERENCES_NAME="PMA";
    public static final int MAX_RETRIES = 3;//a 502 bad gateway is retried at most this many times

    public static AppController getAppController() {
        return appController;
    }//method to access main instance of an application

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any static getter is used. They all dereference appController.
        appController = this;
    }//To create an application instance

    public static String getFaceAPIURL() {
        return appController.getResources().getString(R.string.FACE_API);
    }


    public static String getSimilarFaceAPIURL() {
        return appController.getResources().getString(R.string.SIMILARFACE_API);
    }

    public static String getExpressionAPIURL() {
        return appController.getResources().getString(R.string.EXPRESSION_API);
    }

    public static String getPortAPIURL() {
        return appController.getResources().getString(R.string.PORT_API);
    }

    public static String getDataCollectionAPIURL() {
        return appController.getResources().getString(R.string.DATA_COLLECTION_API);
    }

    public static void handleOnFailure() {
        Intent intent = new Intent(getAppController(), ErrorScreen.class);
        // Required because the Application context has no activity task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppController().startActivity(intent);
    }//if the api response fails
}
