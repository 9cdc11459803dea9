package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import org.greenrobot.eventbus.EventBus;

public class CoolEditText extends AppCompatTextView {

    public CoolEditText(Context baseContext, AttributeSet att) {
        super(baseContext,att);
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[] {"image/*"});

        Log.e("CVE","onCreateInputConnection");
        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        Log.e("CVE","onCommitContent 2->"+inputContentInfo.getDescription().getLabel());

                        // Each part falls back to "error" when its URI is absent, so the posted
                        // value has the form content#link#path. For example, a commit with only a
                        // content URI posts uri#error#path.
                        String cUri="error";
                        if(inputContentInfo.getContentUri()!=null){
                            Log.e("CVE","onCommitContent getContentUri().toString()->"+inputContentInfo.getContentUri().toString());
                            Log.e("CVE","onCommitContent getEncodedPath->"+inputContentInfo.getContentUri().getEncodedPath());
                            Log.e("CVE","onCommitContent getPath->"+inputContentInfo.getContentUri().getPath());
                            cUri=inputContentInfo.getContentUri().toString();
                        }

                        String pUri="error";
                        if(inputContentInfo.getContentUri()!=null){
                            pUri=inputContentInfo.getContentUri().getPath();
                        }



                        String lUri="error";
                        if(inputContentInfo.getLinkUri()!=null){
                            lUri=inputContentInfo.getLinkUri().toString();
                        }
                        // Posted before the permission request below, so the event still goes out
                        // when that request fails and false is returned.
                        EventBus.getDefault().post(new StringPair("IME", cUri + "#" + lUri + "#" + pUri));

                        // The grant flag is checked only on API 25 (N_MR1) and above; on older
                        // versions the method returns true without requesting permission.
                        if (BuildCompat.isAtLeastNMR1() &&
                                (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                Log.e("CVE","onCommitContent 4");
                                inputContentInfo.requestPermission();
                            } catch (Exception e) {
                                Log.e("CVE","onCommitContent 5");
                                return false; // return false if failed
                            }
                        }
                        return true;  // return true if succeeded
                    }
                };
        return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
    }






}
