/*
 * Base activity that shares setup and foreground tracking. initVars fills the context reference,
 * an empty progress stack and snackbar queue, and a main-thread handler. It also registers
 * fragment callbacks that keep fragmentList matched to attached fragments. These fields stay null
 * until initVars runs, and onCreate does not call it.
 */
package com.dradazo.gbrowser.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    protected static final String TAG = "BaseActivity";
    protected Context ctx;
    protected Deque<Boolean> progressStack;
    public List<Fragment> fragmentList;
    protected LinkedList<String> snackBarQ;
    protected Handler handler;

    protected void initVars() {
        this.ctx = this;
        this.progressStack = new ArrayDeque<>();
        this.snackBarQ = new LinkedList<>();
        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        this.handler = new Handler(Looper.getMainLooper());

        FragmentManager fm = getSupportFragmentManager();
        FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                // Created lazily on the first attach, so fragmentList reads null until a fragment
                // attaches.
                if (fragmentList == null)
                    fragmentList = new ArrayList<>();

                fragmentList.add(f);
                super.onFragmentAttached(fm, f, context);
            }

            @Override
            public void onFragmentDetached(@NonNull FragmentManager  fm, @NonNull Fragment f){
                // Guards against a detach arriving before any attach was recorded, when the list
                // is still null.
                if (fragmentList != null)
                    fragmentList.remove(f);
                super.onFragmentDetached(fm, f);
            }
        };
        // Passing false limits tracking to this manager's own fragments; fragments nested inside
        // them are not added.
        fm.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false);
    }

    /**
     * Set true in onCreate and onResume and false in onPause, so it reads false from a pause until
     * the next resume.
     */
    boolean inForeground = false;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inForeground = true;
    }
    protected void onResume() {
        inForeground = true;
        super.onResume();
    }
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    /**
     * Checks whether this activity is running in foreground
     */
    protected boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

}
