/*
 * Builds the app's slide-out menu. It inflates the menu layout, then setViews loads the signed-in
 * User from ORMLite using the USER_ID preference. It shows or hides menu rows from that user's
 * flags and the app_name string resource, and then wires every known button id through
 * checkForButtonClicks. Each click handler reads the mUser field and the app_name and
 * uses_primary_group resources when it is clicked. From those it picks a web page, an activity, a
 * share sheet or a dialog. Prefs must be set in onCreate and mUser loaded before the buttons are
 * wired. A touch listener on each button tints the button's parent row while it is pressed.
 */
package com.torbelor.presentation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torbelor.model.DatabaseHelper;
import com.torbelor.model.User;
import com.torbelor.utils.CommonAPI;

public class FragmentMenu extends BaseFragment {
	private static final String TAG = "FragmentMenu";
	/**
	 * Shared instance handed out by getInstance; onDestroyView sets it back to null so the next
	 * getInstance call builds a new fragment.
	 */
	private static FragmentMenu fragMenu = null;
	private DatabaseHelper databaseHelper = null;
	/**
	 * Filled only by setViews and only when USER_ID is non-zero; the handlers read mUser, which
	 * may stay null, and they check it before use.
	 */
	private RuntimeExceptionDao<User, Integer> mUserDao = null;
	private User mUser = null;
	/**
	 * Menu rows that setViews shows or hides; each row is toggled together with the FrameLayout
	 * that follows it in the layout.
	 */
	private RelativeLayout rlDeductrB, rlLanguageB, rlPreferredB, rlPresentationB;
	private FrameLayout flBelowDuductrB, flBelowLanguageB, flBelowPreferredB, flBellowPresentationButton;
	/**
	 * Returns the cached fragment, creating it with an empty arguments Bundle the first time, so
	 * onCreate always gets non-null arguments from this path.
	 */
	public static FragmentMenu getInstance() {
		if (fragMenu == null) {
			fragMenu = new FragmentMenu();
			Bundle bundle = new Bundle();
			fragMenu.setArguments(bundle);
		}
		return fragMenu;
	}

	/**
	 * Default shared preferences, set in onCreate; setViews reads USER_ID from them, so they must
	 * exist before onCreateView runs.
	 */
	private SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the application context, so the preferences object does not hold on to the
		// activity.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		intitialize(getArguments());
	}

	private void intitialize(Bundle bundle) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is stored in root before setViews runs, because every findViewById in
		// setViews and checkForButtonClicks searches root.
		root = inflater.inflate(R.layout.menu_slider, container, false);

		setViews();
		return root;
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");
		// Drops the static reference, so a later getInstance returns a new fragment instead of one
		// whose views were destroyed.
		fragMenu = null;
	}
	@Override
	public void onClick(View v) {
		// Only logs; the menu buttons act through the listeners set in checkForButtonClicks, not
		// through this method.
		Log.d(TAG, "onClick");
	}

	// Attaches the touch highlight and the click action for the given menu button, if it exists in the layout
	private void checkForButtonClicks(int buttonId, final Class<?> activityClass) {
		// Layout variants may not contain every id, so a null result skips the button and leaves
		// it without listeners. activityClass is used only by the final generic branch; every id
		// with its own branch ignores it, which is why setViews passes null for them.
		final ImageButton btn = (ImageButton) root.findViewById(buttonId);
		if (btn != null) {
            // The highlighter returns false from onTouch, so the click listener set below still
            // receives the click.
            btn.setOnTouchListener(new ButtonHighlighterOnTouchListener(btn));
			if (buttonId == R.id.LanguagesButton) {
                btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
                        Context context = view.getContext();
                        final PackageManager packageManager = context.getPackageManager();

                        // Returns null when the package named here is not installed, and the else
                        // branch then shows a reminder dialog instead of launching it.
                        Intent langAppIntent = packageManager.getLaunchIntentForPackage("com.monavie.view");

                        if(langAppIntent != null) {
                            startActivity(langAppIntent);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                            // One negative button that only cancels the dialog; no other action
                            // follows.
                            alertDialogBuilder.setTitle(R.string.home_view_scanner_reminder_title)
                                    .setMessage(R.string.home_view_scanner_reminder_description)
                                    .setNegativeButton(R.string.home_view_scanner_reminder_okay,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });

                            final AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                });
            } else if (buttonId == R.id.ContactButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent myintent = new Intent(view.getContext(), ContactInfoActivity.class);
						Bundle myData = new Bundle();
						// ContactInfoActivity is always opened with current_contact set to 0.
						myData.putInt("current_contact", 0);
						myintent.putExtras(myData);
						startActivity(myintent);
					}
				});
			} else if (buttonId == R.id.EnrollmentButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Fallback order for enrollment: a matching app_name always opens
						// web_link_enroll. Otherwise, with a user loaded, uses_primary_group picks
						// which of the user's two enrollment getters to try. A null or empty value
						// falls back to web_link_enroll, as does having no user at all.
						if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("Sisel")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									getResources().getString(R.string.web_link_enroll));
						} else if (mUser != null) {
							if (getResources().getBoolean(R.bool.uses_primary_group)) {
								if (mUser.getEnrollment_url() != null && !mUser.getEnrollment_url().isEmpty()) {
									CommonAPI.startWebViewIntent(FragmentMenu.this, mUser.getEnrollment_url());
								} else {
									CommonAPI.startWebViewIntent(FragmentMenu.this,
											getResources().getString(R.string.web_link_enroll));
								}
							} else {
								if (mUser.getEnrollmentURL() != null && !mUser.getEnrollmentURL().isEmpty()) {
									CommonAPI.startWebViewIntent(FragmentMenu.this, mUser.getEnrollmentURL());
								} else {
									CommonAPI.startWebViewIntent(FragmentMenu.this,
											getResources().getString(R.string.web_link_enroll));
								}
							}
						} else {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									getResources().getString(R.string.web_link_enroll));
						}
					}
				});
			} else if (buttonId == R.id.EventsButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mUser != null) {
							// Only builds with uses_primary_group use the user's events URL; all
							// others, and a null user, go to web_link_events.
							if (getResources().getBoolean(R.bool.uses_primary_group)) {
								if (mUser.getEvents_url() != null && !mUser.getEvents_url().isEmpty()) {
									CommonAPI.startWebViewIntent(FragmentMenu.this, mUser.getEvents_url());
								} else {
									CommonAPI.startWebViewIntent(FragmentMenu.this,
											getResources().getString(R.string.web_link_events));
								}
							} else {
								CommonAPI.startWebViewIntent(FragmentMenu.this,
										getResources().getString(R.string.web_link_events));
							}
						} else {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									getResources().getString(R.string.web_link_events));
						}
					}
				});
			} else if (buttonId == R.id.PayHubButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d("Robin", "WGMoney touched");
						if (getResources().getString(R.string.app_name)
									.equalsIgnoreCase("WealthGenerators")) {
							String webLink = getResources().getString(R.string.web_link_payhub);
							// With a user loaded the link gains the SSO token and username as
							// query values, e.g. link L, token T, user U gives L?key=T&userId=U.
							// Without a user the bare link opens.
							if (mUser != null) webLink = webLink + "?key=" + mUser.getSsoToken() + "&userId=" + mUser.getUsername();
							CommonAPI.startWebViewIntent(FragmentMenu.this, webLink);
						} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")){
							((BaseActivity)getActivity()).logOut(getActivity());
						} else  {
							CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_payhub));
						}
					}
				});
			} else if (buttonId == R.id.DeductrButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        BaseApplication.getBaseApplication().userCheck();
						// A null user, or a null or empty user Deductr URL, both end at the
						// web_link_deductr resource.
						String url = mUser != null ? mUser.getServer_deductr_url() : null;
						if (url == null || url.isEmpty()) {
							url = getResources().getString(R.string.web_link_deductr);
						}
						CommonAPI.startWebViewIntent(FragmentMenu.this, url);
					}
				});

			} else if (buttonId == R.id.EDeliveryButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the same resource link every time, with no user data involved.
						CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_edelivery));
					}
				});
			} else if (buttonId == R.id.preferredButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The page depends on app_name. For the first name, personalURL is tried
						// before reports_url, and then a fixed login page. Any app_name that
						// matches no branch makes the click do nothing.
						if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("Sozo")) {
							if (mUser != null){
								if (mUser.getPersonalURL() != null && !mUser.getPersonalURL().isEmpty()) {
									String url = mUser.getPersonalURL();
									if (!url.contains("http")) {
										url = "http://" + url;
									}
									CommonAPI.startWebViewIntent(FragmentMenu.this, url);
								} else if (mUser.getReports_url() != null && !mUser.getReports_url().isEmpty()) {
									String url = mUser.getReports_url();
									if (!url.contains("http")) {
										url = "http://" + url;
									}
									CommonAPI.startWebViewIntent(FragmentMenu.this, url);
								} else {
									CommonAPI.startWebViewIntent(FragmentMenu.this,
											"https://secure.client-one.example/login");
								}
							}else {
								CommonAPI.startWebViewIntent(FragmentMenu.this,
										"https://secure.client-one.example/login");
							}
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("SaviHealth")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									"https://portal.client-two.example/EnrollmentShopping.aspx?t=PreferredCustomer");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("TruVision")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									"http://client-three.example/who-we-are/10k-pledge/");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									"http://store.client-four.example");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
							String toWebView = getActivity().getString(R.string.web_link_one);
							if(mUser != null) {
                                if (mUser.getUserID() != null) {
                                    // The user ID is appended right after the literal "send", e.g.
                                    // ID 42 gives "?token=send42"; a null user or null ID opens
                                    // web_link_one unchanged.
                                    toWebView = toWebView + "?token=send" + mUser.getUserID();
                                    CommonAPI.startWebViewIntent(FragmentMenu.this, toWebView);
                                } else {
                                    CommonAPI.startWebViewIntent(FragmentMenu.this, toWebView);
                                }
                            } else {
                                CommonAPI.startWebViewIntent(FragmentMenu.this, toWebView);
                            }
						}
					}
				});
			} else if (buttonId == R.id.retailButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each app_name maps to one fixed page, except the first name, which
						// prefers the user's eCommerce URL when it is non-empty. An unmatched
						// app_name does nothing on click.
						if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("Sozo")) {
							if (mUser != null){
								if (mUser.geteCommerceURL() != null && !mUser.geteCommerceURL().isEmpty()) {
									CommonAPI.startWebViewIntent(FragmentMenu.this, mUser.geteCommerceURL());
								} else {
									CommonAPI.startWebViewIntent(FragmentMenu.this, "https://www.shop.client-one.example/");
								}
							}else {
								CommonAPI.startWebViewIntent(FragmentMenu.this, "https://www.shop.client-one.example/");
							}
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("SaviHealth")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "https://portal.client-two.example/EnrollmentShopping.aspx?t=RetailCustomer");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("Sisel")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "https://backoffice.client-five.example/en/US/enroll/entry.htm?method=wizard");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("1ViZN")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "https://www.txtwire.com/");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("rain")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "http://www.client-six-foundation.example/");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("TruVision")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "https://www.fitbit.com/group/223S4V");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("WealthGenerators")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "https://www.trademonster.com/login.jsp?_ga=1.155063480.1234240059.1423516486");
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "http://www.client-seven.example");
						}
					}
				});
			} else if (buttonId == R.id.MoreProjectButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent myintent = new Intent(view.getContext(), TrainingDetailActivity.class);
						Bundle myData = new Bundle();
						// For one name, TrainingDetailActivity opens with id 2 and a fixed title.
						// For another, the intent is swapped for NotificationsTradeAlertActivity
						// with an empty bundle. All other names use id 38 with one of two titles.
						if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("rain")) {
							myData.putString("title", "Tools");
							myData.putInt("id", 2);
						} else if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
							myintent = new Intent(view.getContext(), NotificationsTradeAlertActivity.class);
						} else {
							if(getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("mynt")){
								myData.putString("title", "MORE Project");
							} else {
								myData.putString("title", "MORE Foundation");
							}
							myData.putInt("id", 38);
						}
						// The extras are attached after the branches, so the swapped intent still
						// receives the bundle, empty in that case.
						myintent.putExtras(myData);
						startActivity(myintent);
					}
				});
			} else if (buttonId == R.id.CommerceButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mUser != null) {
							// Only uses_primary_group builds try the user's virtual office URL;
							// every other path opens web_link_ecommerce.
							if (getResources().getBoolean(R.bool.uses_primary_group)) {
								if (mUser.getVirtual_office_url() != null && !mUser.getVirtual_office_url().isEmpty()) {
									CommonAPI.startWebViewIntent(FragmentMenu.this,
											mUser.getVirtual_office_url());
								} else {
									CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_ecommerce));
								}
							} else {
								CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_ecommerce));
							}
						} else {
							CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_ecommerce));
						}
					}
				});
			} else if (buttonId == R.id.MyReportsButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Two app names go through goToMyReports with different default links. A
						// third opens web_link_my_reports directly and never looks at user URLs.
						// All others follow the uses_primary_group rule with reports_url.
						if (getResources().getString(R.string.app_name).equalsIgnoreCase("Rain")) {
							goToMyReports("https://office.client-six.example/login.php");
						} else if (getString(R.string.app_name).equalsIgnoreCase("wealthgenerators")) {
							goToMyReports(getResources().getString(R.string.web_link_my_reports));
						} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("TouchPoint")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_my_reports));
						} else {
							if (mUser != null) {
								if (getResources().getBoolean(R.bool.uses_primary_group)) {
									if (mUser.getReports_url() != null && !mUser.getReports_url().isEmpty()) {
										CommonAPI.startWebViewIntent(FragmentMenu.this, mUser.getReports_url());
									} else {
										CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_my_reports));
									}
								} else {
									CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_my_reports));
								}
							} else {
								CommonAPI.startWebViewIntent(FragmentMenu.this, getResources().getString(R.string.web_link_my_reports));
							}
						}
					}
				});
			} else if (buttonId == R.id.TaxBotButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mUser != null) {
							// A null or empty TaxBot URL on the user, or no user, opens the fixed
							// default page.
							String taxbotUrl = mUser.getServer_taxbot_url();
							if (taxbotUrl != null && !taxbotUrl.isEmpty()) {
								CommonAPI.startWebViewIntent(FragmentMenu.this, taxbotUrl);
							} else {
								CommonAPI.startWebViewIntent(FragmentMenu.this, "https://taxbot.com/");
							}
						} else {
							CommonAPI.startWebViewIntent(FragmentMenu.this, "https://taxbot.com/");
						}
					}
				});
			} else if (buttonId == R.id.TradingButton) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Always opens the same fixed login page.
						CommonAPI.startWebViewIntent(FragmentMenu.this,
								"http://portal.client-four.example/esuite/control/login");
					}
				});
			} else if (buttonId == R.id.slidemenu_button1) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					// Button one behaves per app_name: a link with SSO query values, a referral
					// share, a plain text share, the contact manager activity, or, by default, the
					// web_link_slidemenu_button1 page.
					if (getActivity().getResources().getString(R.string.app_name).equalsIgnoreCase("WealthGenerators")) {
						String webLink = getResources().getString(R.string.web_link_slidemenu_button1);
						if (mUser != null) webLink = webLink + "?key=" + mUser.getSsoToken() + "&userId=" + mUser.getUsername();
						CommonAPI.startWebViewIntent(FragmentMenu.this, webLink);
					} else if (getString(R.string.app_name).equalsIgnoreCase("bsg")) {
                            // This branch reloads the user itself, with default -1 and a new DAO,
                            // into locals that shadow the fields, so it does not depend on what
                            // setViews loaded.
                            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            int userId = mPreferences.getInt("USER_ID", -1);
                            RuntimeExceptionDao<User, Integer> mUserDao = OpenHelperManager.getHelper(getActivity(),
                                    DatabaseHelper.class).getUserDao();
                            User mUser = mUserDao.queryForId(userId);
                            String code = "";
                            if (mUser != null) {
                            int teamId = mUser.getPrimaryGroupID();
                            // A primary group ID of 2 shares the username as the code; any other
                            // group shares the enroller ID. With no user row the code stays empty.
                            if (teamId == 2) {
                                code = mUser.getUsername();
                            } else {
                                code = mUser.getEnrollerID();
                            }
                            }

                            String referLink = getResources().getString(R.string.share_app_w_code);
                            // Fills the two placeholders of the share_app_w_code template, so the
                            // resource must contain the exact tokens [share_url] and [code] for
                            // them to be replaced.
                            referLink = referLink.replace("[share_url]", "http://downloads.maker.example/download/").replace("[code]", code);

                            FragmentShareToContact fragmentShareToContact = new FragmentShareToContact();
                            CommonAPI.shareWithOptions(getActivity(), fragmentShareToContact, referLink, "", "", "", "app", "", 0, "", 0, 0);
                    } else if (getString(R.string.app_name).equalsIgnoreCase("strongbrook")){
                            String USER_ID = "";
                            // The user's foreign key goes between the two share text parts,
                            // followed by a space; with no user an empty string is inserted.
                            if (mUser != null) USER_ID = mUser.getForeignKey();
                            CommonAPI.share(getActivity(),
                                    getResources().getString(R.string.share_app_text_first_part) + USER_ID + " " +
                                            getResources().getString(R.string.share_app_text_second_part), "");
                    } else if (getString(R.string.app_name).equalsIgnoreCase("rain")) {
						Intent myintent = new Intent(view.getContext(), ActivityContactManager.class);
						startActivityForResult(myintent, 0);
					} else {
						CommonAPI.startWebViewIntent(FragmentMenu.this,
								getResources().getString(R.string.web_link_slidemenu_button1));
					}
					}
				});
			} else if (buttonId == R.id.slidemenu_button2) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Buttons two and three act only for two app names, and setViews registers
						// them only for those names; any other name would make the click do
						// nothing.
						if (getResources().getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									getResources().getString(R.string.web_link_slidemenu_button2));
						} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("rain")) {
							Intent myintent = new Intent(view.getContext(), ActivityAnalytics.class);
							startActivityForResult(myintent, 0);
						}
					}
				});
			} else if (buttonId == R.id.slidemenu_button3) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (getResources().getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
							CommonAPI.startWebViewIntent(FragmentMenu.this,
									getResources().getString(R.string.web_link_slidemenu_button3));
						} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("rain")) {
							Intent myintent = new Intent(view.getContext(), ActivityShareCodes.class);
							startActivityForResult(myintent, 0);
						}
					}
				});
			} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("1vizn")
					&& buttonId == R.id.slidemenu_button4) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonAPI.startWebViewIntent(FragmentMenu.this,
								getResources().getString(R.string.web_link_slidemenu_button4));
					}
				});
			} else {
				// Generic branch: launches activityClass with request code 0; the buttons that
				// reach it are the ones setViews wires with a real class.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent myintent = new Intent(view.getContext(), activityClass);
						startActivityForResult(myintent, 0);
					}
				});
			}
		}
	}

	/**
	 * Left empty; onCreate calls the private intitialize, not this override.
	 */
	@Override
	public void initialize(Bundle args) {

	}

	/**
	 * Left empty because setViews does its own view lookups.
	 */
	@Override
	public void findViews() {

	}

	@Override
	public void setViews() {
		Log.i("Dana", "setViews() in FragmentMenu");
		rlDeductrB = (RelativeLayout) root.findViewById(R.id.rlDeductrB);
		flBelowDuductrB = (FrameLayout) root.findViewById(R.id.flBelowDeductrB);
		rlLanguageB = (RelativeLayout) root.findViewById(R.id.rlLanguageB);
		flBelowLanguageB = (FrameLayout) root.findViewById(R.id.flBelowLanguageB);
		rlPreferredB = (RelativeLayout) root.findViewById(R.id.rlPreferredB);
		flBelowPreferredB = (FrameLayout) root.findViewById(R.id.flBelowPreferredB);
		// The presentation row and its frame are looked up only under this app_name, and are used
		// only under the same check further down.
		if (getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
			rlPresentationB = (RelativeLayout) root.findViewById(R.id.rlPresentationB);
			flBellowPresentationButton = (FrameLayout) root.findViewById(R.id.flBellowPresentationButton);
		}

		// A missing USER_ID reads as 0 and skips the lookup, so mUser stays null, rows keep their
		// layout visibility, and the handlers use resource fallbacks.
		Integer userID = prefs.getInt("USER_ID", 0);
		if (userID != 0) {
			mUserDao = getHelper().getUserDao();
			mUser = mUserDao.queryForId(userID);
		}

		// Visibility rules run only with a user loaded. The Deductr row shows when show_deductr is
		// 1 or under either of two app names. The view-app row shows only when show_view_app is 1.
		if (mUser != null) {
			int show_deductr = mUser.getShow_deductr();
			int show_view_app = mUser.getShow_view_app();
			if (show_deductr == 1){
				rlDeductrB.setVisibility(View.VISIBLE);
				flBelowDuductrB.setVisibility(View.VISIBLE);
			} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("1ViZN")) {
				rlDeductrB.setVisibility(View.VISIBLE);
				flBelowDuductrB.setVisibility(View.VISIBLE);
			} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("rain")) {
				rlDeductrB.setVisibility(View.VISIBLE);
				flBelowDuductrB.setVisibility(View.VISIBLE);
			} else {
				rlDeductrB.setVisibility(View.GONE);
				flBelowDuductrB.setVisibility(View.GONE);
			}
			if (show_view_app == 1){
				rlLanguageB.setVisibility(View.VISIBLE);
				flBelowLanguageB.setVisibility(View.VISIBLE);
			} else {
				rlLanguageB.setVisibility(View.GONE);
				if (flBelowLanguageB != null) flBelowLanguageB.setVisibility(View.GONE);
			}
			if (getResources().getString(R.string.app_name).equalsIgnoreCase("strongbrook")) {
				// The preferred row is hidden only if it is currently visible and storeAccess is
				// not "true", case-insensitively. The presentation row is hidden whenever
				// presentationAccess is not "true".
				if (rlPreferredB.getVisibility() == View.VISIBLE) {
					if (!mUser.getStoreAccess().equalsIgnoreCase("true")) {
						rlPreferredB.setVisibility(View.GONE);
						flBelowPreferredB.setVisibility(View.GONE);
					}
				}
				if(!mUser.getPresentationAccess().equalsIgnoreCase("true")) {
					rlPresentationB.setVisibility(View.GONE);
					flBellowPresentationButton.setVisibility(View.GONE);
				}
			}
		}

		// Wiring runs after the visibility pass. The first group reaches the generic branch and
		// opens the class given; HomeButton and GetTouchpointButton both open HomeActivity.
		checkForButtonClicks(R.id.HomeButton, HomeActivity.class);
		checkForButtonClicks(R.id.AccountButton, AccountActivity.class);
		checkForButtonClicks(R.id.PresentationButton, FlipChartActivity.class);
		checkForButtonClicks(R.id.CalendarButton, CalendarActivity.class);
		checkForButtonClicks(R.id.GetTouchpointButton, HomeActivity.class);
		checkForButtonClicks(R.id.SocialButton, SocialActivity.class);
		checkForButtonClicks(R.id.socialMediaButton, SocialActivity.class);
		checkForButtonClicks(R.id.TrainingButton, TrainingMainActivity.class);
		checkForButtonClicks(R.id.NotificationsButton, NotificationsActivity.class);

		// These ids have their own branches, so the activity class is not used and null is passed.
		checkForButtonClicks(R.id.CommerceButton, null);
		checkForButtonClicks(R.id.MyReportsButton, null);
		checkForButtonClicks(R.id.MoreProjectButton, null);
		checkForButtonClicks(R.id.EventsButton, null);
		checkForButtonClicks(R.id.EnrollmentButton, null);
		checkForButtonClicks(R.id.EDeliveryButton, null);
		checkForButtonClicks(R.id.DeductrButton, null);
		checkForButtonClicks(R.id.ContactButton, null);
		checkForButtonClicks(R.id.LanguagesButton, null);
		checkForButtonClicks(R.id.PayHubButton, null);
		checkForButtonClicks(R.id.preferredButton, null);
		checkForButtonClicks(R.id.retailButton, null);
		checkForButtonClicks(R.id.TaxBotButton, null);
		checkForButtonClicks(R.id.TradingButton, null);
		checkForButtonClicks(R.id.slidemenu_button1, null);
		// The extra slide-menu buttons are wired only for two app names, and button four only for
		// the first of them.
		if (getResources().getString(R.string.app_name).equalsIgnoreCase("1vizn")) {
			Log.i("Dana", "check for extra slide menu buttons");
			checkForButtonClicks(R.id.slidemenu_button2, null);
			checkForButtonClicks(R.id.slidemenu_button3, null);
			checkForButtonClicks(R.id.slidemenu_button4, null);
		} else if (getResources().getString(R.string.app_name).equalsIgnoreCase("rain")) {
			checkForButtonClicks(R.id.slidemenu_button2, null);
			checkForButtonClicks(R.id.slidemenu_button3, null);
		} else {
			Log.i("Dana", "Don't check for extra slide menu buttons");
		}
	}

	/**
	 * Unlike getInstance, this builds a new fragment with no arguments each time and leaves the
	 * static cache alone.
	 */
	public static FragmentMenu newInstance() {
		return new FragmentMenu();
	}

	/**
	 * Fetches the ORMLite helper on first use and keeps it in databaseHelper, so later calls reuse
	 * the same helper.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(),
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	private void goToMyReports(String default_reports_url) {
		if (mUser != null) {
			if (mUser.getPersonalURL() != null && !mUser.getPersonalURL().isEmpty()) {
				String url = mUser.getPersonalURL();
				if (!url.contains("http")) {
					url = "http://" + url;
				}
				CommonAPI.startWebViewIntent(FragmentMenu.this, url);
			} else if (mUser.getReports_url() != null && !mUser.getReports_url().isEmpty()) {
				String url = mUser.getReports_url();
				if (!url.contains("http")) {
					url = "http://" + url;
				}
				CommonAPI.startWebViewIntent(FragmentMenu.this, url);
			} else {
				CommonAPI.startWebViewIntent(FragmentMenu.this, default_reports_url);
			}
		} else {
			CommonAPI.startWebViewIntent(FragmentMenu.this, default_reports_url);
		}
	}

    /**
     * Tints the pressed button's parent row. ACTION_DOWN sets menu_selected_color, and ACTION_UP
     * or ACTION_CANCEL restores transparent, so a move alone keeps the tint. The button's parent
     * must be a View.
     */
    private class ButtonHighlighterOnTouchListener implements View.OnTouchListener {
        final ImageButton imageButton;

        public ButtonHighlighterOnTouchListener(final ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ((View)imageButton.getParent()).setBackgroundResource(R.color.menu_selected_color);
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                ((View)imageButton.getParent()).setBackgroundResource(R.color.transparent);
            }

            // Returning false leaves the event unconsumed, so the button still performs its click.
            return false;
        }
    }

}
