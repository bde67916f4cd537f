/*
 * Lists drip-campaign contacts whose next email is due, lets the user tick, sort or stop rows, and
 * sends the ticked ones. loadEmails walks unfinished campaigns through DataManager, marks
 * campaigns with no unsent email or no usable contact as complete, and fills itemList,
 * contactsDict, emailsToSend and selectedCampaigns. The sort comparator, the row adapter and
 * sendOutEmails all read that shared state. The adapter recomputes each row's last and next email
 * from the database on every bind. Sending checks for a configured account twice, before a
 * confirmation dialog and again in sendOutEmails. loadEmails, campaignStopped and sendOutEmails
 * each upload campaign and history records after their changes.
 */
package com.torbelor.presentation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbelor.model.CampaignEmails;
import com.torbelor.model.CampaignSent;
import com.torbelor.model.CampaignSentHandler;
import com.torbelor.model.Contacts;
import com.torbelor.model.DataManager;
import com.torbelor.model.HistoryHandler;
import com.torbelor.utils.CommonAPI;
import com.torbelor.utils.SendEmail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityPendingEmails extends BaseActivity {
	private final String LOG_TAG = getClass().getSimpleName();

	DataManager dataManager;
	private boolean isTablet;
	private ListView lvPendingEmails;
	private List<CampaignSent> itemList;
	private AdapterPendingEmails adapterPendingEmails;
	/**
	 * Contact for each listed row, keyed by send ID; loadEmails puts the entry before adding the
	 * row, so the sort comparator finds both sides without a null check.
	 */
	private SparseArray<Contacts> contactsDict;
	private Button bNameSort;
	private Button bEmailSort;
	private Button bSendEmail;
	private Button bSetupEmail;
	/**
	 * Count of success callbacks seen during the current sendOutEmails call; reset to zero at its
	 * start and read to choose singular or plural wording.
	 */
	private int emailCounter;
	
	/**
	 * Send IDs of rows whose check box is ticked; sendOutEmails sends only rows whose ID is in
	 * this list.
	 */
	private List<Integer> selectedCampaigns;
	/**
	 * Maps a row's send ID to the unique ID of its next unsent email, written by loadEmails and
	 * again on every row bind.
	 */
	private SparseArray<Integer> emailsToSend;

	private enum EmailListSortStyle {
		FirstLast, LastFirst, Email
	};

	/**
	 * The name button flips between the two name orders, and the email button always sets email
	 * order.
	 */
	private EmailListSortStyle sortStyle = EmailListSortStyle.FirstLast;
	/**
	 * Minutes in a day, used to turn an email's day offset into minutes.
	 */
	private static int minuteDayInterval = 24 * 60;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_emails);
		findViews();
		setViews();
		// Passing true ticks every row that turns out to be due, so a fresh screen starts with all
		// rows selected.
		loadEmails(true);
	}

	@Override
	public void onBackPressed() {
		// Goes to the home screen with a cleared task instead of popping the back stack, so this
		// screen is not left below it.
		Intent newActivity = new Intent(this, CustomHomeActivity.class);
		newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(newActivity);
		finish();
		return;
	}

	private void findViews() {
		lvPendingEmails = (ListView) findViewById(R.id.lvPendingEmails);

		bNameSort = (Button) findViewById(R.id.bNameSort);
		bEmailSort = (Button) findViewById(R.id.bEmailSort);

		bSendEmail = (Button) findViewById(R.id.bSendEmail);
		bSetupEmail = (Button) findViewById(R.id.bSetupEmail);
	}

	private void setViews() {
		// The DataManager must exist before loadEmails runs, which is why onCreate calls setViews
		// first.
		dataManager = new DataManager(this);
		isTablet = CommonAPI.isTablet(this);

		bNameSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing the name button while in email order lands on first-last order, not
				// last-first.
				if (sortStyle == EmailListSortStyle.FirstLast) {
					sortStyle = EmailListSortStyle.LastFirst;
				} else {
					sortStyle = EmailListSortStyle.FirstLast;
				}
				sortList();
			}
		});

		bEmailSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortStyle = EmailListSortStyle.Email;
				sortList();
			}
		});

		bSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCampaign();
			}
		});
		
		bSetupEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent LN = new Intent(ActivityPendingEmails.this, ActivityDripEmailSetup.class);
				startActivity(LN);
				
			}
		});
	}
	
	/**
	 * Rebuilds all per-screen state from the database; selection, the email map, the row list and
	 * the contact map are replaced, so earlier ticks are discarded.
	 */
	private void loadEmails(boolean selectAll) {
		selectedCampaigns = new ArrayList<Integer>();
		emailsToSend = new SparseArray<Integer>();

		List<CampaignSent> campaignsAll = dataManager.unFinishedCampaigns();
		itemList = new ArrayList<CampaignSent>();
		List<String> emailList = new ArrayList<String>();
		contactsDict = new SparseArray<Contacts>();
		
		String duplicates = new String();
		List<String> duplicatesList = new ArrayList<String>();

		for (CampaignSent campaignSent : campaignsAll) {
			List<CampaignEmails> emails = dataManager.campaignEmails(campaignSent.getCampaignID());
			Log.d(LOG_TAG, "email count = " + emails.size());
			CampaignEmails emailToSend = null;
			// counter ends as the index of the first email without a sent date; with three emails
			// of which two are sent it is 2.
			int counter = 0;
			for (CampaignEmails email : emails) {
				String previousSentDateTemp = dataManager.emailSent(campaignSent, email, campaignSent.getSendID());
				if (previousSentDateTemp == null) {
					emailToSend = email;
					break;
				}
				counter ++;
			}

			if (counter < emails.size() && emailToSend != null) {
				campaignSent.setCurrentStep(counter);
				if (campaignSent.getSynced_status() != 1) {
					campaignSent.setSynced_status(1);
				}

				Contacts con = dataManager.getContactByLocalID(campaignSent
						.getLocalContactID());
				// A campaign whose contact is gone or has an empty email is marked complete rather
				// than shown.
				if (con != null && con.getEmail().length() > 0) {
					contactsDict.put(campaignSent.getSendID(), con);

					List<CampaignEmails> emails2 = dataManager.campaignEmails(campaignSent.getCampaignID());
					Log.d(LOG_TAG, "email count = " + emails2.size());
					String previousSentDate = null;
					emailToSend = null;
					// Second pass over the same list keeps the sent date of the last sent email
					// before the first unsent one, which is the base for the next due time.
					for (CampaignEmails email : emails) {
						String previousSentDateTemp = dataManager.emailSent(campaignSent, email, campaignSent.getSendID());
						if (previousSentDateTemp == null) {
							emailToSend = email;
							break;
						}
						previousSentDate = previousSentDateTemp;
					}

					boolean dateOffsetSet = false;
					Calendar dateOffset = null;
					if (previousSentDate != null) {
						// format sent date
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// With daysLater 2 the offset is 2*1440-480 = 2400 minutes, so an email
						// last sent at 10:00 becomes due at 02:00 two days later.
						dateOffset = Calendar.getInstance();
						try {
							dateOffset.setTime(fmt.parse(previousSentDate));
							dateOffset.add(Calendar.MINUTE, ((emailToSend.getDaysLater() * minuteDayInterval) - (480))); // next send time: the email's days later in minutes, less 8 hours
							dateOffsetSet = true;
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					Calendar nowDate = Calendar.getInstance();

					// before is strict, so the row becomes due only once the offset time has
					// passed; if the stored date fails to parse, dateOffsetSet stays false and the
					// row is not listed.
					if (previousSentDate == null
							|| (dateOffsetSet && dateOffset.before(nowDate))) {
						if (selectAll) {
							selectedCampaigns.add(campaignSent.getSendID());
						}
						
						// only add it if no emails have been sent yet or the next email is due
						itemList.add(campaignSent);
						// Records which email this row will send; sendOutEmails reads it back by
						// send ID.
						emailToSend(campaignSent, emailToSend.getUniqueID());
						// The first sighting of an address goes to emailList; a later one adds it
						// to duplicatesList and the comma-separated warning text, so an address
						// shared by three rows is named once.
						if (!emailList.contains(con.getEmail())) {
							emailList.add(con.getEmail());
						} else {
							if (!duplicatesList.contains(con.getEmail())) {
								duplicatesList.add(con.getEmail());
								if (duplicates.length() > 0) {
									duplicates = duplicates + ", ";
								}
								duplicates = duplicates + con.getEmail();
							}
						}
					}
				} else {
					campaignSent.setComplete(1);
					dataManager.updateCampaignSent(campaignSent);
				}
			} else {
				// Every email has a sent date, so the step becomes the email count (3 for three
				// sent emails) and the campaign is closed.
				campaignSent.setComplete(1);
				campaignSent.setCurrentStep(counter);
				if (campaignSent.getSynced_status() != 1) {
					campaignSent.setSynced_status(1);
				}					
				dataManager.updateCampaignSent(campaignSent);
			}
		}
		
		// make sure new complete status gets updated on backend
		CampaignSentHandler mCampaignsHandler = new CampaignSentHandler();
		mCampaignsHandler.uploadRecords(this);
		
		HistoryHandler mHistoryHandler = new HistoryHandler();
		mHistoryHandler.uploadRecords(this);

		// The warning does not change the list; duplicate rows are still shown.
		if (duplicates.length() > 0) {
			String message = "The following email(s) appear more than once in the send list: " + duplicates;	
			CommonAPI.makeAndShowAlertDialogWithRunnable(this, "Warning", message, "Ok", "", null);	
		}
		
		// A new adapter is built on each load; sortList then hands it the sorted copy.
		adapterPendingEmails = new AdapterPendingEmails(this, itemList);
		lvPendingEmails.setAdapter(adapterPendingEmails);
		
		sortList();		
	}
	
	/**
	 * Sorts a copy and swaps it into the adapter, so itemList always points at the list the
	 * adapter shows; campaignStopped relies on that when removing by index.
	 */
	private void sortList() {
		List<CampaignSent> tempItemList = new ArrayList<CampaignSent>(itemList);
		Collections.sort(tempItemList, new Comparator<CampaignSent>() {
			@Override
			public int compare(CampaignSent sent1, CampaignSent sent2) {
				// Stays 0 when both keys of the active style are empty, so such rows keep their
				// relative order under the stable Collections.sort.
				int change = 0;

				Contacts contact1 = contactsDict.get(sent1.getSendID());
				Contacts contact2 = contactsDict.get(sent2.getSendID());

				String first1 = checkForNullString(contact1.getFirstName());
				String first2 = checkForNullString(contact2.getFirstName());
				String last1 = checkForNullString(contact1.getLastName());
				String last2 = checkForNullString(contact2.getLastName());
				String email1 = checkForNullString(contact1.getEmail());
				String email2 = checkForNullString(contact2.getEmail());

				// For example, Ann Lee and Bob Kim sort Ann first in first-last order and Bob
				// first in last-first order; an empty key sorts before a non-empty one.
				if (sortStyle == EmailListSortStyle.LastFirst) {
					if (last1.length() != 0 || last2.length() != 0) {
						if (last1.equals(last2)) {
							change = first1.compareTo(first2);
						} else {
							change = last1.compareTo(last2);
						}
					}
				} else if (sortStyle == EmailListSortStyle.Email) {
					if (email1.length() != 0 || email2.length() != 0) {
						if (email1.equals(email2)) {
							change = first1.compareTo(first2);
						} else {
							change = email1.compareTo(email2);
						}
					}
				} else {
					if (first1.length() != 0 || first2.length() != 0) {
						if (first1.equals(first2)) {
							change = last1.compareTo(last2);
						} else {
							change = first1.compareTo(first2);
						}
					}
				}

				return change;
			}
		});
		
		itemList = new ArrayList<CampaignSent>(tempItemList);
		adapterPendingEmails.swapItems(itemList);	
	}

	/**
	 * getSendID yields an Integer, so remove takes the object overload and drops the matching ID
	 * rather than an index.
	 */
	private void campaignSelected(CampaignSent campaign, boolean selected) {
		if (selected) {
			selectedCampaigns.add(campaign.getSendID());
		} else {
			selectedCampaigns.remove(campaign.getSendID());
		}
	}

	/**
	 * Marks each row matching the campaign's send ID, contact and device as stopped and saves it,
	 * then drops the last matching row; removal waits until after the loop so the list is not
	 * changed while being iterated.
	 */
	private void campaignStopped(CampaignSent campaign) {
		// stop the campaign
		int index = -1;
		for (CampaignSent item : itemList) {
			if (item.getSendID() == campaign.getSendID() && item.getLocalContactID() == campaign.getLocalContactID() && item.getDeviceID().equals(campaign.getDeviceID())) {
				index = itemList.indexOf(item);
				item.setStopped(1);
				if (item.getSynced_status() != 1) {
					item.setSynced_status(1);
				}
				dataManager.updateCampaignSent(item);
			}
		}

		// make sure new stop status gets updated on backend
		CampaignSentHandler mCampaignsHandler = new CampaignSentHandler();
		mCampaignsHandler.uploadRecords(this);

		HistoryHandler mHistoryHandler = new HistoryHandler();
		mHistoryHandler.uploadRecords(this);

		// Since sendOutEmails walks itemList, the removed row is no longer sent even if its send
		// ID is still ticked.
		if (index >= 0 && index < itemList.size())
		{
			itemList.remove(index);
		}
		adapterPendingEmails.swapItems(itemList);
	}

	/**
	 * The account check decides between the confirmation dialog and an error; sendOutEmails runs
	 * only through the runnable passed to the confirmation dialog.
	 */
	private void sendCampaign() {
		SendEmail em = new SendEmail(this);

		if (em.emailAccountSetup(true)) {
			Runnable sendEmailsRunnable = new Runnable() {
				@Override
				public void run() {
					sendOutEmails();
				}
			};

			CommonAPI
					.makeAndShowAlertDialogWithRunnable(this, "Confirm",
							"Please Confirm you are sending out emails to the selected recipients.", "Cancel", "Confirm", sendEmailsRunnable);
		} else {
			CommonAPI
					.makeAndShowAlertDialogWithRunnable(this, "Error",
							"You must first setup your email account before you can send out emails.", "Ok", "", null);
		}	
	}
	
	/**
	 * A row is sent only with a tick in selectedCampaigns, an email ID in emailsToSend, a stored
	 * email for that ID and a contact with an address; rows missing any of these are skipped.
	 */
	private void sendOutEmails()
	{
		final SendEmail sendEmail = new SendEmail(this);
		
		if (sendEmail.emailAccountSetup(true)) {
			emailCounter = 0;

			for (final CampaignSent campaignSent : itemList) {
				if (selectedCampaigns.contains(campaignSent.getSendID())) {
					Integer emailID = emailsToSend.get(campaignSent.getSendID());
					if (emailID != null) {
						final CampaignEmails emailToSend = dataManager.campaignEmail(emailID);
						if (emailToSend != null) {	
							Log.d(LOG_TAG, " - Found email to send and it has been long enough to send it out.");
							final Contacts contact = dataManager.getContactByLocalID(campaignSent.getLocalContactID());
							if (contact != null && contact.getEmail().length() > 0) {
								Runnable successRunnable = new Runnable() { // on success, mark for sync and count the sent email
									@Override
									public void run() {
										if (campaignSent.getSynced_status() != 1) {
											campaignSent.setSynced_status(1);
										}
										
										emailCounter ++;
									}										
								};

								new SendEmail(this).sendTheEmail(contact.getEmail(), emailToSend.getTitle(), emailToSend.getBody(), emailToSend.getUniqueID(), contact, true, false, campaignSent.getSendID(), false, successRunnable, null);
							}
						} else {
							Log.d(LOG_TAG, " - Didn't find email to send");							
						}
					} else {
						Log.d(LOG_TAG, " - Didn't find email in list to send");
					}
				}
			}

			// schedule local notification
			dataManager.scheduleLocalNotification(1);
			
			String message;
			// Counts only success callbacks that have run by this point; any other count,
			// including zero, gets the plural text.
			if (emailCounter == 1) {
				message = "Email sent out for your drip campaigns.  Check your history to see which one got sent.";
			} else { 
				message = "Emails sent out for your drip campaigns.  Check your history to see which ones got sent.";
			}
							
			Runnable nextRunnable = new Runnable() {
				@Override
				public void run() {					
					// Confirming the result dialog returns to the home screen with a cleared task,
					// the same as onBackPressed.
					Intent newActivity = new Intent(ActivityPendingEmails.this, CustomHomeActivity.class);
					newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(newActivity);
					finish();
					return;
				}
			};

			CommonAPI.makeAndShowAlertDialogWithRunnable(this, "Emails Sent", message, "", "Ok", nextRunnable);

			// make sure new status gets updated on backend
			final CampaignSentHandler mCampaignsHandler = new CampaignSentHandler();
			mCampaignsHandler.uploadRecords(this);
			final HistoryHandler mHistoryHandler = new HistoryHandler();
			mHistoryHandler.uploadRecords(this);
		}		
	}
	
	/**
	 * Null IDs are ignored; a repeat send ID overwrites the earlier entry, so the last call for a
	 * row wins.
	 */
	private void emailToSend(CampaignSent campaign, Integer emailID) {
		if (campaign.getSendID() != null && emailID != null) {
			emailsToSend.put(campaign.getSendID(), emailID);
		}
	}

	/**
	 * Holds the list reference it is given; swapItems is how the activity hands it a new list and
	 * triggers a redraw.
	 */
	public class AdapterPendingEmails extends BaseAdapter {
		private List<CampaignSent> mItems;
		private LayoutInflater mLayoutInflater;

		public AdapterPendingEmails(final Context context, List<CampaignSent> items) {
			mItems = items;
			mLayoutInflater = LayoutInflater.from(context);
		}

		public void swapItems(List<CampaignSent> items) {
			this.mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public CampaignSent getItem(int position) {
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The ID is the position, so it changes whenever the list is re-sorted or a row is
			// removed.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row keeps its holder and is rebound to the new position, which re-queries
			// the database for that row.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.row_pending_email, null);
				ViewHolder holder = new ViewHolder(position, convertView);
				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.refreshHolder(position);
			}

			return convertView;
		}

		/**
		 * Holds one row's views and the campaign currently bound to it; refreshHolder rebinds it
		 * when the row is recycled.
		 */
		public class ViewHolder {
			View convertView;
			int position;
			CampaignSent campaignSent;
			CampaignEmails emailToSend;
			TextView tvName;
			TextView tvEmail;
			TextView tvLastTitle;
			TextView tvNextTitle;
			TextView tvLastSendNum;
			TextView tvNextSendNum;
			TextView tvLastSendDate;
			ImageView ivRowSendCheck;
			ImageView ivRowRemove;

			public ViewHolder(int position, View convertView) {
				super();
				this.position = position;
				this.convertView = convertView;

				// grab views
				tvName = (TextView) convertView.findViewById(R.id.tvRowName);
				tvEmail = (TextView) convertView.findViewById(R.id.tvRowEmail);

				tvLastTitle = (TextView) convertView.findViewById(R.id.tvLastTitle);
				tvNextTitle = (TextView) convertView.findViewById(R.id.tvNextTitle);
				tvLastSendNum = (TextView) convertView.findViewById(R.id.tvLastSendNum);
				tvNextSendNum = (TextView) convertView.findViewById(R.id.tvNextSendNum);

				tvLastSendDate = (TextView) convertView.findViewById(R.id.tvLastSendDate);

				ivRowSendCheck = (ImageView) convertView.findViewById(R.id.ivRowSendCheck);
				ivRowRemove = (ImageView) convertView.findViewById(R.id.ivRowRemove);

				setAdapterViews();
			}

			private void setAdapterViews() {
				// Reads mItems at bind time, so position must be valid for the adapter's current
				// list.
				campaignSent = mItems.get(position);

				Contacts con = dataManager.getContactByLocalID(campaignSent.getLocalContactID());

				String firstName = checkForNullString(con.getFirstName());
				String lastName = checkForNullString(con.getLastName());

				// An empty first name adds no leading space, so a last name shows alone.
				String name = firstName;
				if (name.length() > 0) {
					name = name + " ";
				}
				name = name + lastName;
				tvName.setText(name);

				List<CampaignEmails> emails = dataManager.campaignEmails(campaignSent.getCampaignID());
				Log.d(LOG_TAG, "email count = " + emails.size());
				String previousSentDate = null;
				emailToSend = null;
				CampaignEmails previousEmail = null;
				int counter = 0;
				// Same scan as loadEmails: counter is the number of sent emails before the first
				// unsent one, and previousEmail is the last sent one.
				for (CampaignEmails email : emails) {
					String previousSentDateTemp = dataManager.emailSent(campaignSent, email, campaignSent.getSendID());
					if (previousSentDateTemp == null) {
						emailToSend = email;
						break;
					}		
					previousSentDate = previousSentDateTemp;
					previousEmail = email;
					counter ++;
				}

				tvEmail.setText(con.getEmail());
								
				if (previousEmail != null && previousSentDate != null) {
					tvLastTitle.setText(previousEmail.getTitle());
					
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Calendar lastSendDate = Calendar.getInstance();
					
					try {
						lastSendDate.setTime(fmt.parse(previousSentDate));
						// Stored 24-hour timestamps are shown in 12-hour form with an AM/PM
						// marker, so 13:05 shows as 01:05PM.
						SimpleDateFormat fmt1 = new SimpleDateFormat("MM/dd/yyyy hh:mma");
						tvLastSendDate.setText(fmt1.format(lastSendDate.getTime()));	
					} catch (ParseException e) {
						e.printStackTrace();
					}
										
					// With five emails of which two are sent, this shows 2 of 5 and the next label
					// 3 of 5.
					String lastSendNum = counter + " of " + emails.size();
					tvLastSendNum.setText(lastSendNum);	
				} else {
					tvLastTitle.setText("None Sent Yet");		
					tvLastSendDate.setText("");
					tvLastSendNum.setText("");
				}	
				
				if (emailToSend != null) {
					// Binding a row also refreshes its entry in emailsToSend, so a send uses the
					// email the row shows.
					emailToSend(campaignSent, emailToSend.getUniqueID());					
					tvNextTitle.setText(emailToSend.getTitle());
					String nextSendNum = (counter + 1) + " of " + emails.size();
					tvNextSendNum.setText(nextSendNum);
				}

				final boolean selected = selectedCampaigns.contains(campaignSent.getSendID());
				if (selected) {
					ivRowSendCheck.setImageResource(R.drawable.checked);
				} else { 
					ivRowSendCheck.setImageResource(R.drawable.contacts_blank_check);
				}
				// The listener reads the holder's campaignSent when clicked, so after recycling it
				// acts on the row now shown.
				ivRowSendCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Selection is re-read at click time rather than taken from the bind-time
						// value, so repeated taps keep toggling.
						final boolean selected = selectedCampaigns.contains(campaignSent.getSendID());
						if (!selected) {
							ivRowSendCheck.setImageResource(R.drawable.checked);
						} else { 
							ivRowSendCheck.setImageResource(R.drawable.contacts_blank_check);
						}	

						campaignSelected(campaignSent, !selected);
					}
				});

				ivRowRemove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Runnable stopRunnable = new Runnable() {
							@Override
							public void run() {									
								campaignStopped(campaignSent);
							}
						};

						// The campaign is stopped only through the dialog's runnable.
						CommonAPI
								.makeAndShowAlertDialogWithRunnable(
										ActivityPendingEmails.this,
										"Are you sure",
										"Are you sure you want to stop this campaign?  This action can not be undone.", "Cancel",
										"Stop Campaign", stopRunnable);
					}
				});
			}

			public void refreshHolder(int position) {
				this.position = position;
				setAdapterViews();
			}
		}
	}

	/**
	 * Returns an empty string for null or empty input so callers can use length and compareTo
	 * without null checks.
	 */
	public String checkForNullString(String string) {
		if (string == null) {
			return "";
		} else if (string.length() <= 0) {
			return "";
		}
		return string;
	}
}
