/*
 * Abstract base for fragments hosted by HomeActivity or CustomHomeActivity that fixes when
 * subclasses build their UI. findViews runs on every start and setViews on every resume, so views
 * are looked up before they are filled. A loading dialog opened through showLoadingDialog is
 * closed on pause and on stop. Subclasses must also provide initialize.
 */
package com.torbelor.presentation;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    DialogLoading loadingDialog;
    public View root;

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        findViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        setViews();
    }

    @Override
    public void onPause() {
        killLoadingDialog();
        super.onPause();
    }

    @Override
    public void onStop() {
        killLoadingDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public abstract void initialize(Bundle savedInstanceState);
    public abstract void findViews();
    public abstract void setViews();

    /**
     * Shortcut method for going back to the previous screen
     */
    public void goBack(){
        getActivityMain().onBackPressed();
    }

    public HomeActivity getActivityMain(){
        // Throws ClassCastException if the host is not a HomeActivity; returns null while
        // detached.
        if(getActivity()!=null) {return (HomeActivity)getActivity();}
        return null;
    }

    public CustomHomeActivity getCustomActivityMain(){
        if(getActivity()!=null) {return (CustomHomeActivity)getActivity();}
        return null;
    }


    public void showLoadingDialog(String message){
        // Closes any earlier dialog first so at most one is held.
        killLoadingDialog();
        loadingDialog = new DialogLoading();
        loadingDialog.show(getActivity().getFragmentManager(), null);
        // The message is set after show().
        loadingDialog.initialize(message);

    }
    public void killLoadingDialog() {
        if (loadingDialog != null) {

            // Exceptions from dismiss are swallowed; the reference then stays set and is retried
            // on the next call.
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
            }

        }
    }

}
