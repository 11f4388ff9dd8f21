/*
 * Plain stand-in for the speech recognition SDK's result listener, written from this app's calls
 * (PreviewNoticeActivity reads "results_recognition" from the Bundle).
 */
package com.baidu.voicerecognition.android.ui;

import android.os.Bundle;

public interface DialogRecognitionListener {

    /**
     * results holds the ArrayList<String> "results_recognition"; its first item is the result.
     */
    void onResults(Bundle results);
}
