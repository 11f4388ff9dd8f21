/*
 * Generic host that builds a fragment from its class name in the intent and stacks later fragments
 * on top with slide animations. showWithFragment packs the class name, the arguments and a name
 * into the intent. onCreate creates the fragment by reflection and adds it as the first back-stack
 * entry. Back presses pop one fragment at a time and finish the activity at the last one.
 * Registered touch listeners see every touch before normal dispatch.
 */
package com.baidu.bdg.rehab.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import com.baidu.bdg.rehab.doctor.fragment.BaseFragment;

import java.util.ArrayList;

public class TerminalActivity extends BaseActivity {
    /**
     * Listeners are called in registration order, and each stays until it is unregistered.
     */
    private ArrayList<MyOnTouchListener> mOnTouchListeners = new ArrayList<MyOnTouchListener>(10);
        
    public static interface MyOnTouchListener{  
        public boolean onTouch(MotionEvent ev);  
    }
    
    public void registerMyOnTouchListener(MyOnTouchListener myOnTouchListener) {  
        mOnTouchListeners.add(myOnTouchListener);  
    }
    
    public void unregisterMyOnTouchListener(MyOnTouchListener myOnTouchListener) {  
        mOnTouchListeners.remove(myOnTouchListener);  
    }
    
    public static void showWithFragment(final Context context, Class fragmentClass, Bundle bundle, String tag) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.putExtra("args", bundle);
        intent.putExtra("tag", tag);
        // Only the class name travels in the intent. The class must extend BaseFragment and have
        // an accessible no-argument constructor, or onCreate finishes the activity.
        intent.putExtra("fragment", fragmentClass.getName());
        context.startActivity(intent);
    }
    
    public static void showWithFragment(final Context context, Class fragmentClass, Bundle bundle) {
        showWithFragment(context, fragmentClass, bundle, null);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment and back stack back from the saved state.
        if (savedInstanceState != null) {
            return;
        }
        String fragmentName = getIntent().getStringExtra("fragment");
        String tag = getIntent().getStringExtra("tag");
        try{
            // Any failure here (missing name, unknown class, a class that is not a BaseFragment,
            // no usable constructor) closes the activity right away.
            BaseFragment fragment = (BaseFragment) Class.forName(fragmentName).newInstance();
            fragment.setArguments(getIntent().getBundleExtra("args"));
            addFragment(fragment, tag);
        }
        catch(Exception e){
            finish();
        }
    }
    
    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // Return values are ignored: every listener sees the event, and it then goes through
        // normal dispatch regardless.
        for (MyOnTouchListener listener : mOnTouchListeners) {  
            listener.onTouch(ev);  
        }  
  
        return super.dispatchTouchEvent(ev);  
    }
    
    public void addFragment(BaseFragment fragment) {
        addFragment(fragment, android.R.id.content, null);
    }
    
    public void addFragment(BaseFragment fragment, String name) {
        addFragment(fragment, android.R.id.content, name);
    }
    
    /**
     * The name becomes the back-stack entry name, not the fragment tag. The first two animations
     * play when adding, the last two when popping.
     */
    public void addFragment(BaseFragment fragment, int resID, String name) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        fragmentTransaction.add(resID, fragment);
        fragmentTransaction.addToBackStack(name);
        fragmentTransaction.commit();
    }

    public void popFragment() {
        // Finishing instead of popping the last entry keeps the activity from showing an empty
        // content area.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        else {
            getSupportFragmentManager().popBackStack();
        }
    }
    
    @Override
    protected boolean showActionBar() {
        return false;
    }
    
    @Override
    public void onBackPressed() {
        popFragment();
    }
}
