/*
 * Lets the user list, add, rebudget and delete one kind of entity, chosen by the integer mode:
 * accounts, categories or payment methods. The mode comes from the intent or saved state, and
 * every list read, dialog and database call branches on it. A tap opens the budget dialog, a long
 * press starts an action mode offering edit or delete, and the options menu opens the create
 * dialog. Each dialog is built new by onCreateActivityDialog and then filled in by
 * showActivityDialog. After each write the current array is reloaded from the database and a fresh
 * adapter is set. Both dialogs and the adapter share mSelectedThings and the three arrays.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.common.UtilityToolKit;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.CommonSpinnerDate;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.Payment;

import java.util.Locale;

public class ThingsSettingActivity extends SherlockActivity {

	/**
	 * Id of the single add item that onPrepareOptionsMenu puts in the action bar;
	 * onOptionsItemSelected matches on it.
	 */
	private static final int ADD_MENU_ID = Menu.FIRST;
	// keep all the dialogId
	private static final int DLG_ID_CONFIRM_DELETE = 10;
	/**
	 * Opens the edit dialog, which only changes the monthly budget and keeps the name and icon.
	 */
	private static final int DLG_ID_UPDATE_BUDGET = 11;
	private static final int DLG_ID_CREATE_THINGS = 12;

	/**
	 * The values 4, 5 and 6 are read from the "MODE" intent extra and the saved bundle, so callers
	 * must pass exactly these.
	 */
	private static final int MODE_ACCOUNT_SETTING = 4;
	private static final int MODE_CATEGORIES_SETTING = 5;
	private static final int MODE_PAYMENTMETHOD_SETTING = 6;

	private Account[] mAccounts; // holds all the accounts
	private Payment[] mPayments; // holds all the payment methods
	/**
	 * Like the two arrays above, only the array for the current mode is ever loaded; the other two
	 * stay null.
	 */
	private Category[] mCategories;

	private Context mContext;
	private int mMode; // specify which type of things are going to list
	/**
	 * Entity that the update and delete dialogs act on. A tap or action item sets it, and
	 * updateSettingsThingsList clears it.
	 */
	private CommonSpinnerDate mSelectedThings;

	private EditText mMonthlyBudgetText; // use it to display the monthly budget
											// information when update it
	private View mCreateViewInSetting; // use this for on create dialog
	private ListView mThingsListInSettingPage;
	private ThingsListAdapter listAdapter;
	public static final String PREFS_NAME = "EMPrefsFile";
	/**
	 * Non-null while the contextual action bar is shown; item taps and long presses are ignored
	 * while it is set.
	 */
	protected Object mActionMode;
	/**
	 * Position of the long-pressed row, or -1 when no action mode is active. It is kept apart from
	 * the adapter's own highlight index.
	 */
	public int selectedItem = -1;
	/**
	 * Read from PREFS_NAME in onCreate; the banner ad is added only when this is false.
	 */
	private boolean isPaidEdition = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Forces the default locale so that the String.format calls in getView without a locale
		// print a dot decimal separator, which Double.parseDouble accepts back.
		Locale.setDefault(new Locale("en", "US"));

		mContext = this;
		// Falls back to account mode when the intent carries no "MODE" extra.
		mMode = getIntent().getIntExtra("MODE", MODE_ACCOUNT_SETTING);

		setContentView(R.layout.tools_account_category_payment_layout);

		try {
			// On first creation savedInstanceState is null, so this throws and the empty catch
			// keeps the intent value. After recreation the saved mode replaces it.
			mMode = savedInstanceState.getInt("MODE");
		} catch (Exception e) {
		}

		TextView title = (TextView) this.findViewById(R.id.tools_setting_title);

		// Any mode outside the three constants leaves the layout's default title.
		switch (mMode) {
		case MODE_ACCOUNT_SETTING:
			title.setText(getResources().getString(R.string.tools_accounts_title_txt));
			break;
		case MODE_CATEGORIES_SETTING:
			title.setText(getResources().getString(R.string.tools_categories_title_txt));
			break;
		case MODE_PAYMENTMETHOD_SETTING:
			title.setText(getResources().getString(R.string.tools_payment_method_title_txt));
			break;
		}

		mThingsListInSettingPage = (ListView) this.findViewById(R.id.tools_setting_list);
		mThingsListInSettingPage.setLongClickable(true);
		mThingsListInSettingPage.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mThingsListInSettingPage.setFocusableInTouchMode(true);

		mThingsListInSettingPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mActionMode == null) {
					switch (mMode) {
					case MODE_ACCOUNT_SETTING:
						// The list position indexes the array directly because the adapter serves
						// the rows in array order.
						mSelectedThings = mAccounts[position];
						break;
					case MODE_CATEGORIES_SETTING:
						mSelectedThings = mCategories[position];
						break;
					case MODE_PAYMENTMETHOD_SETTING:
						mSelectedThings = mPayments[position];
						break;
					}
					ThingsSettingActivity.this.showActivityDialog(DLG_ID_UPDATE_BUDGET);
				}
			}
		});

		mThingsListInSettingPage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean result = true;
				// Returning false leaves the long press unconsumed when an action mode is already
				// open, so a second one is not started.
				if (mActionMode != null) {
					result = false;
				} else {
					// Must be set before startActionMode, because onCreateActionMode reads it to
					// highlight the row.
					selectedItem = position;

					mActionMode = startActionMode(modeCallBack);
					view.setSelected(true);

				}
				return result;
			}
		});

		// Loads the array for the current mode and attaches the adapter. The click handlers above
		// read that array.
		updateSettingsThingsList();

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		isPaidEdition = settings.getBoolean("isPaidEdition", false);

		if (!isPaidEdition) {
			// Add AdView
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.adLayout);
			// Create the adView
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			// Replace with your adView id here.
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			layout.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Stores the position in the adapter and sets the same adapter again so the list redraws.
	 * getView then paints the matching row light gray, and -1 clears every highlight.
	 */
	private void highlightListItem(int position) {

		ThingsListAdapter adapter = (ThingsListAdapter) this.mThingsListInSettingPage.getAdapter();
		adapter.setSelectedItem(position);
		this.mThingsListInSettingPage.setAdapter(adapter);
	}

	private ActionMode.Callback modeCallBack = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu inflated in onCreateActionMode was not
			// changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs when the bar closes, whether by the back key or by mode.finish() after an
			// action. It resets both the flag and the highlight.
			mActionMode = null;
			selectedItem = -1;
			highlightListItem(selectedItem);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("OPTIONS");

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu, menu);

			highlightListItem(selectedItem);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();

			// The entity is taken before mode.finish(), because onDestroyActionMode resets
			// selectedItem to -1 and it could no longer be used as an index.
			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				mSelectedThings = mAccounts[selectedItem];
				break;
			case MODE_CATEGORIES_SETTING:
				mSelectedThings = mCategories[selectedItem];
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				mSelectedThings = mPayments[selectedItem];
				break;
			}

			switch (id) {
			case R.id.edit:
				showActivityDialog(DLG_ID_UPDATE_BUDGET);
				mode.finish(); // Action picked, so close the CAB
				break;
			case R.id.delete:
				showActivityDialog(DLG_ID_CONFIRM_DELETE);
				mode.finish(); // Action picked, so close the CAB
				break;
			default:
				return false;
			}
			return true;
		}
	};

	/**
	 * Clears the menu and adds the add item again on each call, so it never appears twice. Its
	 * label follows the mode and stays empty for an unknown mode.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		menu.clear();

		String t = "";
		if (mMode == MODE_ACCOUNT_SETTING) {
			t = this.getResources().getString(R.string.add_account);
		} else if (mMode == MODE_CATEGORIES_SETTING) {
			t = this.getResources().getString(R.string.add_category);
		} else if (mMode == MODE_PAYMENTMETHOD_SETTING) {
			t = this.getResources().getString(R.string.add_payment);
		}

		menu.add(Menu.NONE, ADD_MENU_ID, Menu.NONE, t).setIcon(android.R.drawable.ic_menu_add)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	/**
	 * Each call makes a new dialog, so no state carries over between openings. The id picks which
	 * fields get filled before the dialog is shown.
	 */
	private void showActivityDialog(int id) {
		Dialog dialog = onCreateActivityDialog(id);

		AlertDialog alertDialog = null;
		// do something to set attribute to dialog
		if (id == DLG_ID_CONFIRM_DELETE) {
			// For any other id alertDialog stays null, and it is only
			// read in the delete branch and the show below.
			alertDialog = (AlertDialog) dialog;
		}

		switch (id) {
		case DLG_ID_CREATE_THINGS:
			BaseAdapter iconAdapter = null;
			int settingThingNameResId = 0;

			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				iconAdapter = new EMSpinnerAdapter(mContext, Account.AccountIconArray);
				dialog.setTitle(R.string.create_new_account_text);
				settingThingNameResId = R.string.account_name_text;
				break;
			case MODE_CATEGORIES_SETTING:
				iconAdapter = new EMSpinnerAdapter(mContext, Category.CategoryIconArray);
				dialog.setTitle(R.string.create_new_category_text);
				settingThingNameResId = R.string.category_name_text;
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				iconAdapter = new EMSpinnerAdapter(mContext, Payment.PaymentIconArray);
				dialog.setTitle(R.string.create_new_payment_text);
				settingThingNameResId = R.string.payment_name_text;
				break;
			}

			// mCreateViewInSetting was just inflated by onCreateActivityDialog for this id, so
			// these lookups find the new dialog's widgets.
			Spinner iconSpinner = (Spinner) mCreateViewInSetting.findViewById(R.id.icon_selection_spinner);
			iconSpinner.setAdapter(iconAdapter);

			TextView settingNameTextView = (TextView) mCreateViewInSetting.findViewById(R.id.setting_type_name_text);
			settingNameTextView.setText(settingThingNameResId);
			final EditText nameEditText = (EditText) mCreateViewInSetting.findViewById(R.id.setting_name_edit_text);
			nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			// Every call adds this watcher to a freshly inflated field, so it never stacks on the
			// same widget.
			nameEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Caps names at 32 characters. For example, pasting 40 characters keeps the
					// first 32 and puts the cursor at the end. The setText fires this watcher
					// again, but the length is then 32, so it stops there.
					if (s != null && s.toString().length() > 32) {
						nameEditText.setText(s.toString().substring(0, 32));
						nameEditText.setSelection(32, 32);
					}
				}
			});
			nameEditText.setText("");
			EditText budgetText = (EditText) mCreateViewInSetting.findViewById(R.id.monthly_budget_editor);
			budgetText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			budgetText.setText("0.0");
			// Selects all three characters of "0.0" so the first keystroke replaces it.
			budgetText.setSelection(0, 3);
			break;

		case DLG_ID_UPDATE_BUDGET:

			String updateTypenameStr = null;

			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				updateTypenameStr = ((Account) mSelectedThings).getAccount();
				break;
			case MODE_CATEGORIES_SETTING:
				updateTypenameStr = ((Category) mSelectedThings).getCategory();
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				updateTypenameStr = ((Payment) mSelectedThings).getPayment();
				break;
			}

			// Two decimals in the US locale, for example a budget of 150 shows as "150.00". The
			// whole string is selected below so typing overwrites it.
			String budgetStr = String.format(Locale.US, "%.2f", mSelectedThings.getMonthlyBudget()).trim();

			// mMonthlyBudgetText was just created by onCreateActivityDialog and is the dialog's
			// only view.
			mMonthlyBudgetText.setText(budgetStr);
			mMonthlyBudgetText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			mMonthlyBudgetText.setSelection(0, budgetStr.length());

			// The title ends with the entity's name, for example the budget prompt followed by
			// "Cash".
			dialog.setTitle(mContext.getResources().getString(R.string.input_new_monthly_budget_text) + " "
					+ updateTypenameStr);

			break;

		case DLG_ID_CONFIRM_DELETE:
			String deleteTypenameStr = null;
			String msg = "";
			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				deleteTypenameStr = ((Account) mSelectedThings).getAccount();
				msg = "Records entered under the account '" + deleteTypenameStr
						+ "' will also be deleted. Are you sure you want to delete the Account?";
				break;
			case MODE_CATEGORIES_SETTING:
				deleteTypenameStr = ((Category) mSelectedThings).getCategory();
				msg = "Records entered under the category '" + deleteTypenameStr
						+ "' will also be deleted. Are you sure you want to delete the Category?";
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				deleteTypenameStr = ((Payment) mSelectedThings).getPayment();
				msg = "Expenses made using the payment method '"
						+ deleteTypenameStr
						+ "' will also be deleted. Are you sure you want to delete the Payment Method?";
				break;
			}
			// alertDialog is set here because this case only runs for the delete id.
			alertDialog.setMessage(msg);
			alertDialog.setTitle(mContext.getResources().getString(R.string.confirm_delete_text) + " "
					+ deleteTypenameStr + "?");
			break;
		}

		// Both branches show the same dialog object, since alertDialog is that dialog cast for the
		// delete id.
		if (id == DLG_ID_CONFIRM_DELETE) {
			alertDialog.show();
		} else {
			dialog.show();
		}
	}

	/**
	 * Builds the bare dialog and its button handlers; showActivityDialog fills in the content.
	 * Returns null for an id that matches no case.
	 */
	private Dialog onCreateActivityDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DLG_ID_CONFIRM_DELETE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(mContext.getResources().getString(R.string.confirm_delete_text))
					.setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 1st, we need to get the selected account to be
							// deleted.
							// 2nd, if the selected account is default account,
							// user cannot delete it, if not, do the deletion
							boolean isDefault = false;
							int cannotDeleteStrResid = 0;
							switch (mMode) {
							case MODE_ACCOUNT_SETTING:
								// The current default account cannot be deleted. The check
								// compares ids with UserSettings, which initPreferences refreshes
								// in onResume. When no default is loaded, deletion is allowed.
								isDefault = (UserSettings.defaultAccount != null && ((Account) mSelectedThings).getId() == UserSettings.defaultAccount
										.getId());
								cannotDeleteStrResid = R.string.cannot_delete_default_account;
								break;
							case MODE_CATEGORIES_SETTING:
								// Categories have no default, so every category can be deleted.
								isDefault = false;
								// Only set so the shared code below compiles the same way for
								// every mode; it is never shown, because isDefault stays false.
								cannotDeleteStrResid = R.string.cannot_delete_default_category;
								break;
							case MODE_PAYMENTMETHOD_SETTING:
								isDefault = (UserSettings.defaultPaymentMethod != null && ((Payment) mSelectedThings)
										.getId() == UserSettings.defaultPaymentMethod.getId());
								cannotDeleteStrResid = R.string.cannot_delete_default_payment;
								break;
							}

							if (isDefault) {
								Toast.makeText(mContext, mContext.getResources().getString(cannotDeleteStrResid), Toast.LENGTH_LONG)
										.show();
							} else {
								// Removes the entity first, then every expense linked to its id.
								DBAdapter dbAdapter = new DBAdapter(mContext);
								dbAdapter.open4write();
								// delete the category/payment/account information
								// from database and refresh the listview
								switch (mMode) {
								case MODE_ACCOUNT_SETTING:
									dbAdapter.deleteAccountById(((Account) mSelectedThings).getId());
									dbAdapter.deleteExpensesByAccountId(((Account) mSelectedThings).getId());
									break;
								case MODE_CATEGORIES_SETTING:
									dbAdapter.deleteCategoryById(((Category) mSelectedThings).getId());
									dbAdapter.deleteExpensesByCategoryId(((Category) mSelectedThings).getId());
									break;
								case MODE_PAYMENTMETHOD_SETTING:
									dbAdapter.deletePaymentById(((Payment) mSelectedThings).getId());
									dbAdapter.deleteExpensesByPaymentId(((Payment) mSelectedThings).getId());
									break;
								}
								// Reloads from the still-open adapter's database before it is
								// closed, then flags other screens to reload.
								updateSettingsThingsList();
								dbAdapter.close();
								// also need to set a hasUpdate flag value so that
								// records list view can be refreshed
								setReloadRequired();
							}
						}
					}).setNegativeButton(R.string.cancel_dialog, null).create();
			break;
		case DLG_ID_UPDATE_BUDGET:
			// A new editor for each dialog. The field lets showActivityDialog fill it and the OK
			// handler read it.
			mMonthlyBudgetText = new EditText(this);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.input_new_monthly_budget_text)
					.setView(mMonthlyBudgetText)
					.setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (mMonthlyBudgetText.getText() != null
									&& mMonthlyBudgetText.getText().toString().trim().length() != 0) {
								if (mMonthlyBudgetText.getText() != null
										&& mMonthlyBudgetText.getText().toString().trim().length() > 0) {
									try {
										// Non-numeric text throws here and lands in the catch,
										// which shows the failure toast. The budget is set on the
										// in-memory object before the database update.
										mSelectedThings.setMonthlyBudget(Double.parseDouble(mMonthlyBudgetText
												.getText().toString().trim()));
										DBAdapter dbAdapter = new DBAdapter(mContext);
										dbAdapter.open4write();
										boolean isUpdated = false;
										// Each update passes the current icon and name back
										// unchanged, so only the budget differs from the stored
										// row.
										switch (mMode) {
										case MODE_ACCOUNT_SETTING:
											isUpdated = dbAdapter
													.updateAccount(((Account) mSelectedThings).getId(),
															mSelectedThings.getIconId(),
															((Account) mSelectedThings).getAccount(),
															mSelectedThings.getMonthlyBudget());
											break;
										case MODE_CATEGORIES_SETTING:
											isUpdated = dbAdapter.updateCategory(((Category) mSelectedThings).getId(),
													mSelectedThings.getIconId(), ((Category) mSelectedThings)
															.getCategory(), mSelectedThings.getMonthlyBudget());
											break;
										case MODE_PAYMENTMETHOD_SETTING:
											isUpdated = dbAdapter.updatePayment(((Payment) mSelectedThings).getId(),
													mSelectedThings.getIconId(), ((Payment) mSelectedThings)
															.getPayment(), mSelectedThings.getMonthlyBudget());
											break;
										}

										if (!isUpdated) {
											Toast.makeText(
													mContext,
													mContext.getResources().getString(R.string.update_failed_text),
													Toast.LENGTH_SHORT).show();
										} else {
											// Reloads the list only when the database reports
											// success.
											updateSettingsThingsList();
										}

										dbAdapter.close();
									} catch (Exception e) {
										Toast.makeText(
												mContext,
												mContext.getResources().getString(R.string.update_failed_text),
												Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								// Reached when the field is empty or only whitespace.
								Toast.makeText(mContext, "Please enter a valid value for Monthly Budget.",
										Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();

			break;
		case DLG_ID_CREATE_THINGS:
			mCreateViewInSetting = LayoutInflater.from(this).inflate(
					R.layout.tools_account_category_payment_creation_layout, null);
			String titleStr = "";
			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				titleStr = getResources().getString(R.string.create_new_account_text);
				break;
			case MODE_CATEGORIES_SETTING:
				titleStr = getResources().getString(R.string.create_new_category_text);
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				titleStr = getResources().getString(R.string.create_new_payment_text);
				break;
			}
			dialog = new AlertDialog.Builder(this).setTitle(titleStr).setView(mCreateViewInSetting)
					.setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
						// Checks run in this order: non-blank name, then a budget that parses,
						// then the insert for the current mode.
						public void onClick(DialogInterface dialog, int whichButton) {
							// create the account and initiate the view
							// 1st, we need to get the name entered in
							// mCreateViewInSetting
							EditText thingsNameEditText = (EditText) mCreateViewInSetting
									.findViewById(R.id.setting_name_edit_text);
							int emptyTypeNameResId = 0;

							String createdName = thingsNameEditText.getText().toString();

							switch (mMode) {
							case MODE_ACCOUNT_SETTING:
								emptyTypeNameResId = R.string.cannot_set_empty_account_name_text;
								break;
							case MODE_CATEGORIES_SETTING:
								emptyTypeNameResId = R.string.cannot_set_empty_category_name_text;
								break;
							case MODE_PAYMENTMETHOD_SETTING:
								emptyTypeNameResId = R.string.cannot_set_empty_payment_name_text;
								break;
							}

							// A name of only spaces counts as empty, but a non-blank name is
							// stored with its surrounding spaces kept.
							if (createdName == null || createdName.trim().length() == 0) {
								Toast.makeText(mContext, getResources().getString(emptyTypeNameResId),
										Toast.LENGTH_SHORT).show();
							} else {

								/* Icon Id */
								Spinner iconSpinner = (Spinner) mCreateViewInSetting
										.findViewById(R.id.icon_selection_spinner);
								// The stored icon id is the spinner position. getView later uses
								// it as an index into sDefaultIconResourceIds, so it must stay
								// within that array.
								int iconId = iconSpinner.getSelectedItemPosition();

								/* Monthly Budget */
								EditText budgetText = (EditText) mCreateViewInSetting
										.findViewById(R.id.monthly_budget_editor);
								String bstr = budgetText.getText().toString();

								// -1 marks a budget that could not be parsed. Blank input means 0,
								// so "" gives 0 and "abc" leaves -1. A typed value of exactly -1
								// is treated as unparsable too.
								double budget = -1;
								if (bstr.trim().length() > 0) {
									try {
										budget = Double.parseDouble(bstr.trim());
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								} else {
									budget = 0;
								}

								if (Double.compare(budget, -1) == 0) {
									Toast.makeText(mContext,
											getResources().getString(R.string.bad_budget_setting_text),
											Toast.LENGTH_SHORT).show();
								} else {
									DBAdapter dbAdapter = new DBAdapter(mContext);
									dbAdapter.open4write();
									// The insert result is not checked; the list is reloaded
									// anyway.
									switch (mMode) {
									case MODE_ACCOUNT_SETTING:
										dbAdapter.insertAccount(createdName, budget, iconId);
										break;
									case MODE_CATEGORIES_SETTING:
										dbAdapter.insertCategory(createdName, budget, iconId);
										break;
									case MODE_PAYMENTMETHOD_SETTING:
										dbAdapter.insertPaymentMethod(createdName, budget, iconId);
										break;
									}
									dbAdapter.close();
									updateSettingsThingsList();
								}
							}
						}
					}).setNegativeButton(R.string.cancel_dialog, null).create();
			break;
		}
		return dialog;
	}

	/**
	 * Writes two true flags to the "reloadPref" file. commit() writes them at once, and this class
	 * never reads or clears them.
	 */
	private void setReloadRequired() {
		SharedPreferences settings = mContext.getSharedPreferences("reloadPref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("reloadRequiredEA", true);
		editor.putBoolean("reloadRequiredRA", true);
		// Commit the edits!
		editor.commit();
	}

	/**
	 * Reloads only the current mode's array, clears the selection so no dialog acts on a removed
	 * row, and sets a new adapter whose highlight starts at -1.
	 */
	public void updateSettingsThingsList() {
		mSelectedThings = null;
		switch (mMode) {
		case MODE_ACCOUNT_SETTING:
			mAccounts = UtilityToolKit.getAccountsFromDatabase(this);
			break;
		case MODE_CATEGORIES_SETTING:
			mCategories = UtilityToolKit.getCategoriesFromDatabase(this);
			break;
		case MODE_PAYMENTMETHOD_SETTING:
			mPayments = UtilityToolKit.getPaymentMethodsFromDatabase(this);
			break;
		}
		listAdapter = new ThingsListAdapter(this);

		mThingsListInSettingPage.setAdapter(listAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mMode == MODE_ACCOUNT_SETTING) {
			mAccounts = UtilityToolKit.getAccountsFromDatabase(this);
		} else if (mMode == MODE_CATEGORIES_SETTING) {
			mCategories = UtilityToolKit.getCategoriesFromDatabase(this);
		} else if (mMode == MODE_PAYMENTMETHOD_SETTING){
			mPayments = UtilityToolKit.getPaymentMethodsFromDatabase(this);
		}
		initPreferences();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so recreation keeps the same entity type.
		outState.putInt("MODE", mMode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The home arrow closes this screen; any other item goes to the superclass.
		switch (item.getItemId()) {
		case ADD_MENU_ID:
			showActivityDialog(DLG_ID_CREATE_THINGS);
			break;
		case android.R.id.home:
			this.finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the user's stored defaults into the static UserSettings fields. The literal second
	 * arguments are the values used when a key was never saved.
	 */
	public void initPreferences() {
		// default preferences file
		SharedPreferences preferenceDB = mContext.getSharedPreferences("emPreferences", MODE_PRIVATE);

		// load all the user preferences into UserSettings
		int defaultCurrencyId = preferenceDB.getInt("default_currency", 30);
		UserSettings.defaultCurrency = UtilityToolKit.getExchangeRateById(this, defaultCurrencyId);
		int defaultAccountId = preferenceDB.getInt("default_account", 1);
		UserSettings.defaultAccount = UtilityToolKit.getAccountById(this, defaultAccountId);
		int defPaymentId = preferenceDB.getInt("default_payment", 1);
		UserSettings.defaultPaymentMethod = UtilityToolKit.getPaymentMethodById(this, defPaymentId);
		UserSettings.defaultDateFormat = preferenceDB.getString("default_date_format",
				UserSettings.DATE_FORMATS[0]);
		UserSettings.defaultSortRecordsBy = preferenceDB
				.getInt("sort_records_by", UserSettings.SORT_RECORDS_BY_DATE);
		UserSettings.defaultSortOrder = preferenceDB.getInt("order_by", UserSettings.SORT_ORDER_ASC);
	}

	/**
	 * Serves rows from whichever outer array mMode selects, so it needs that array to be loaded
	 * before the list asks for rows.
	 */
	private class ThingsListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int selectedItem = -1;

		public ThingsListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// An unknown mode leaves the count at 0, so the list shows no rows.
			int length = 0;

			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				length = mAccounts.length;
				break;
			case MODE_CATEGORIES_SETTING:
				length = mCategories.length;
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				length = mPayments.length;
			}
			return length;
		}

		@Override
		public Object getItem(int position) {

			CommonSpinnerDate item = null;
			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				item = mAccounts[position];
				break;
			case MODE_CATEGORIES_SETTING:
				item = mCategories[position];
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				item = mPayments[position];
			}
			return item;
		}

		@Override
		public long getItemId(int position) {

			// Returns -1 only for an unknown mode; otherwise the row's database id.
			long itemId = -1;

			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				itemId = mAccounts[position].getId();
				break;
			case MODE_CATEGORIES_SETTING:
				itemId = mCategories[position].getId();
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				itemId = mPayments[position].getId();
			}
			return itemId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated only when no recycled view exists. The holder stored in the
			// tag saves the lookups on reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.tools_account_category_payment_list_item, null);
				holder = new ViewHolder();

				holder.icon = (ImageView) convertView.findViewById(R.id.icon_things_tools_page);
				holder.name = (TextView) convertView.findViewById(R.id.things_name_text_tools_page);
				holder.budget = (TextView) convertView.findViewById(R.id.monthly_budget_text_tools_page);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UtilityToolKit.updateListItemBkGround(convertView, position);
			// get the corresponding icon/text and set it on the view of this
			// list item
			switch (mMode) {
			case MODE_ACCOUNT_SETTING:
				// getIconId must be a valid index into sDefaultIconResourceIds, or this throws.
				holder.icon.setImageResource(Account.sDefaultIconResourceIds[mAccounts[position].getIconId()]);
				holder.name.setText(mAccounts[position].getAccount());
				// No locale is given, so the default set in onCreate makes the dot the decimal
				// separator; 12.5 shows as "12.50".
				holder.budget.setText(String.format("%.2f", mAccounts[position].getMonthlyBudget()));
				break;
			case MODE_CATEGORIES_SETTING:
				holder.icon.setImageResource(Category.sDefaultIconResourceIds[mCategories[position].getIconId()]);
				holder.name.setText(mCategories[position].getCategory());
				holder.budget.setText(String.format("%.2f", mCategories[position].getMonthlyBudget()));
				break;
			case MODE_PAYMENTMETHOD_SETTING:
				holder.icon.setImageResource(Payment.sDefaultIconResourceIds[mPayments[position].getIconId()]);
				holder.name.setText(mPayments[position].getPayment());
				holder.budget.setText(String.format("%.2f", mPayments[position].getMonthlyBudget()));
			}

			// Runs on every bind because recycled views keep the last color set on them.
			highlightItem(position, convertView);

			return convertView;
		}

		/**
		 * Light gray marks the action-mode row; every other row is set back to transparent so
		 * reused views don't keep the gray.
		 */
		private void highlightItem(int position, View view) {
			if (position == selectedItem) {
				view.setBackgroundColor(Color.LTGRAY);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		/**
		 * Takes effect on the next redraw, which highlightListItem forces by setting the adapter
		 * again.
		 */
		public void setSelectedItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}

		/**
		 * Caches the three child views of one row so getView can skip findViewById on recycled
		 * rows.
		 */
		class ViewHolder {
			ImageView icon;
			TextView name;
			TextView budget;
		}
	}
}
