/*
 * Fragment that shows one CampaignEmails row, loaded by its id from the argument bundle. It puts
 * the title in a TextView and renders the body as HTML in a WebView. It takes an ORMLite helper on
 * first use and releases it in onDestroy, and the close label removes the fragment through a
 * transaction.
 */
package com.torbelor.presentation;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.torbelor.model.CampaignEmails;
import com.torbelor.model.DatabaseHelper;

/*
 * Shows a sent campaign e-mail (argument "EMAIL_ID", a CampaignEmails id):
 * its subject and its HTML body. Close removes the fragment.
 */
public class FragmentEmail extends Fragment {
    private final String LOG_TAG = getClass().getSimpleName();
    private TextView tvFragmentEmailClose;
    private TextView tvFragmentEmailEmailSubject;
    private WebView wvFragmentEmail;
    /**
     * Null until getHelper first acquires the helper; onDestroy uses it to tell whether a release
     * is owed.
     */
    private DatabaseHelper dbHelper;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public FragmentEmail() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_email, container, false);

        tvFragmentEmailClose = (TextView) root.findViewById(R.id.tvFragmentEmailClose);
        tvFragmentEmailEmailSubject = (TextView) root.findViewById(R.id.tvFragmentEmailEmailSubject);
        wvFragmentEmail = (WebView) root.findViewById(R.id.wvFragmentEmail);

        tvFragmentEmailClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().remove(FragmentEmail.this).commit();
            }
        });

        // The id arrives as a String. Missing arguments fail on getArguments(), and a non-numeric
        // EMAIL_ID makes parseInt throw NumberFormatException.
        String emailID = getArguments().getString("EMAIL_ID");
        Log.d(LOG_TAG, "EMAIL_ID: " + emailID);
        CampaignEmails email = getHelper().getCampaignEmailsRuntimeDao().queryForId(Integer.parseInt(emailID));
        // queryForId gives null when no row has that id; the subject and body then stay empty.
        if (email != null) {
            tvFragmentEmailEmailSubject.setText(email.getTitle());
            wvFragmentEmail.loadDataWithBaseURL("", email.getBody(), "text/html", "UTF-8", "");
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if getHelper acquired, so each getHelper acquisition is matched by exactly
        // one release.
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    /**
     * Acquires once per fragment and reuses the helper afterwards.
     */
    private DatabaseHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return dbHelper;
    }
}
