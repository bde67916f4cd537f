package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbelor.inapppurchase.utils.IabBroadcastReceiver;
import com.torbelor.inapppurchase.utils.IabHelper;
import com.torbelor.inapppurchase.utils.IabResult;
import com.torbelor.inapppurchase.utils.Inventory;
import com.torbelor.inapppurchase.utils.Purchase;
import com.torbelor.model.DataManager;
import com.torbelor.utils.CommonAPI;

public class FragmentSubscribe extends BaseFragment implements IabBroadcastReceiver.IabBroadcastListener
{
    private final String LOG_TAG = getClass().getSimpleName();
    private TextView tvFragmentSubscribeCancel, tvFragmentSubscribeMonthly, tvFragmentSubscribeYearly;
    private TextView tvFragmentSubscribeYearlyCustomer;
    private TextView tvFragmentSubscribeTitle, tvFragmentSubscribeMessage;
    public AlertDialog alertDialog;

    DataManager dataManager;
    int enrollType;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;
    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;
    // Does the user have an active subscription?
    boolean mSubscribed = false;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                CommonAPI.makeAndShowAlertDialog(alertDialog, getActivity(),"", "Error purchasing: " + result, "Ok");
                return;
            }
            String pSku = purchase.getSku();
            if(pSku.equals("presentation_app_subscription2") ||
                    pSku.equals("presentation_app_subscription_advocate_year2") ||
                    pSku.equals("presentation_app_subscription_customer")) {
                if(getActivity() instanceof ActivityCreateAccount) {
                    ((ActivityCreateAccount) getActivity()).subscriptionSuccessful = true;
                    ((ActivityCreateAccount) getActivity()).createCustomer();
                }
                if(getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).updateSubscription();
                }
                getActivity().getFragmentManager().beginTransaction().remove(FragmentSubscribe.this).commit(); //close this fragment
            }
        }
    };

    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            Log.d(LOG_TAG, "End consumption flow.");
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(LOG_TAG, "Query inventory finished.");

            //get the helper reference
            if(CommonAPI.mHelper != null){
                mHelper = CommonAPI.mHelper;

            if (result.isFailure()) {
                CommonAPI.makeAndShowAlertDialog(alertDialog, getActivity(),"", "Failed to query inventory: " + result, "Ok");
                return;
            }

            Purchase advocateMontlySubscription = inventory.getPurchase("presentation_app_subscription2");
            Purchase advocateYearlySubscription = inventory.getPurchase("presentation_app_subscription_advocate_year2");
            Purchase customerYearlySubscription = inventory.getPurchase("presentation_app_subscription_customer");

            if(advocateMontlySubscription != null){
                Log.i("billingtrace","advocateMontlySubscription != null. "+advocateMontlySubscription.getOrderId());
            }
            if(advocateYearlySubscription != null){
                Log.i("billingtrace","advocateYearlySubscription != null. "+ advocateYearlySubscription.getOrderId());
            }
            if(customerYearlySubscription != null){
                Log.i("billingtrace","customerYearlySubscription != null. "+customerYearlySubscription.getOrderId());
            }

            boolean purchase = (advocateMontlySubscription != null || advocateYearlySubscription  != null || customerYearlySubscription  != null);
            if(purchase){
                if(getActivity() instanceof ActivityCreateAccount) {
                    ((ActivityCreateAccount) getActivity()).subscriptionSuccessful = true;
                    ((ActivityCreateAccount) getActivity()).createCustomer();
                }
                if(getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).updateSubscription();
                }
                getActivity().getFragmentManager().beginTransaction().remove(FragmentSubscribe.this).commit(); //close this fragment
            }
        }
        }
    };

    @Override
    public void initialize(Bundle args) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_subscribe, container, false);

        Bundle bundle = this.getArguments();
        if(bundle!=null) {
            if(bundle.containsKey("enrollType")) {
                enrollType = bundle.getInt("enrollType", 0);
            }
        }
        else {
            enrollType = 0;
        }
        return root;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
        try
        {
            //only calls unregisterReceiver if a receiver was created
            if(mBroadcastReceiver != null) {
                getActivity().unregisterReceiver(mBroadcastReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(CommonAPI.mHelper != null){
            CommonAPI.mHelper = null;
        }
    }

    @Override
    public void findViews() {
        tvFragmentSubscribeCancel = (TextView) root.findViewById(R.id.tvFragmentSubscribeCancel);
        tvFragmentSubscribeMonthly = (TextView) root.findViewById(R.id.tvFragmentSubscribeMonthly);
        tvFragmentSubscribeYearly = (TextView) root.findViewById(R.id.tvFragmentSubscribeYearly);
        tvFragmentSubscribeYearlyCustomer = (TextView) root.findViewById(R.id.tvFragmentSubscribeYearlyCustomer);
        tvFragmentSubscribeTitle = (TextView) root.findViewById(R.id.tvFragmentSubscribeTitle);
        tvFragmentSubscribeMessage = (TextView) root.findViewById(R.id.tvFragmentSubscribeMessage);
    }

    @Override
    public void setViews() {
        dataManager = new DataManager(getActivity());
        tvFragmentSubscribeCancel.setOnClickListener(this);
        tvFragmentSubscribeMonthly.setOnClickListener(this);
        tvFragmentSubscribeYearly.setOnClickListener(this);
        tvFragmentSubscribeYearlyCustomer.setOnClickListener(this);

        if(enrollType!=2){
            tvFragmentSubscribeYearlyCustomer.setVisibility(View.VISIBLE);
            tvFragmentSubscribeYearly.setVisibility(View.GONE);
            tvFragmentSubscribeMonthly.setVisibility(View.GONE);
            tvFragmentSubscribeTitle.setText(getString(R.string.subscribe_title_customer));
            tvFragmentSubscribeMessage.setText(getString(R.string.subscribe_message_customer));
        }

        //setup the listener for broadcast notification that purchases have changed
        mBroadcastReceiver = new IabBroadcastReceiver(this);

        CommonAPI.setupIabHelperANDrecieversANDlisteners(getActivity(), mBroadcastReceiver, mGotInventoryListener);
    }

    @Override
    public void onClick(View v) {
        if(v == tvFragmentSubscribeCancel){
            getActivity().getFragmentManager().beginTransaction().remove(this).commit(); //close this fragment
        }
        else if (v == tvFragmentSubscribeMonthly){
            subscribe("presentation_app_subscription2");
        }
        else if (v == tvFragmentSubscribeYearly){
            subscribe("presentation_app_subscription_advocate_year2");
        }
        else if (v == tvFragmentSubscribeYearlyCustomer){
            subscribe("presentation_app_subscription_customer");
        }
    }

    private void subscribe(String SKU_SUBSCRIPTION){
        if(mHelper!= null && mHelper.subscriptionsSupported()){// don't run if the helper wasn't set up yet. Prevent error
            String payload = "purchased";

            Log.d(LOG_TAG, "Launching purchase flow for subscription.");

            mHelper.launchPurchaseFlow(getActivity(), SKU_SUBSCRIPTION, "subs", null, RC_REQUEST, mPurchaseFinishedListener, payload);
        } else {
            // if in-app purchases not supported, show alert
            CommonAPI.makeAndShowAlertDialog(alertDialog, getActivity(),"", "Subscriptions not supported on your device yet. Make sure you are signed into your google account on your device. And have in app billing turned on.", "Ok");
        }
    }

    @Override
    public void receivedBroadcast() {
        // received a broadcast notification that our inventory ( what we own ) has changed
        Log.d(LOG_TAG, "Received broadcast notification. Querying inventory.");
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("devtrace", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d("devtrace", "onActivityResult handled by IABUtil.");
        }
    }

    public static Bundle createArgs(int enrollType){
        Bundle result = new Bundle();
        result.putInt("enrollType", enrollType);
        return result;
    }
}
