/*
 * An Android screen that creates a new expense record, edits a stored one, or shows one read-only,
 * chosen by an integer mode passed in the launching intent. onCreate reads the mode, init builds
 * the spinners from database lookups and wires every listener, and the edit and view modes then
 * fill the form from the stored record; onResume decides which action buttons are visible. The
 * amount paid, exchange rate and amount fields share mExchangeRate and the changingField flag, so
 * only the watcher of the field that has focus recomputes the others and they do not set each
 * other off. The save and edit buttons validate the fields, write the record and the selected
 * currency's rate, then close the screen.
 */
package com.garranex.expensemanager;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.common.UtilityToolKit;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;
import com.garranex.expensemanager.data.ExpenseRecord;
import com.garranex.expensemanager.data.Payment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddActivity extends SherlockActivity {

	/** Intent extra key for the running mode **/
	public static final String ADDACTIVITY_RUNNING_MODE = "ADDACTIVITY_RUNNING_MODE";
	/**
	 * Running modes read from the ADDACTIVITY_RUNNING_MODE extra; they differ in how the form is
	 * filled, whether fields are enabled, and which buttons onResume shows.
	 */
	public static final int SAVE_MODE = 0;
	public static final int EDIT_MODE = 1;
	public static final int VIEW_MODE = 2;
	public static final int VIEW_ONLY_MODE = 3;
	private int mRunningMode = SAVE_MODE;

	/** Intent extra key for the record id to edit or view **/
	public static final String ADDACTIVITY_RECORD_ID = "ADDACTIVITY_RECORD_ID";
	/**
	 * Id of the record to load and, in edit flows, to update; it is set only in the non-save
	 * modes, and -1 means the extra was missing.
	 */
	private int mEditViewRecordId;

	/**
	 * Managed dialog id used by showDialog, onCreateDialog and onPrepareDialog for the date
	 * picker.
	 */
	private static final int DATE_DIALOG_ID = 0;

	private Spinner mAccountSpinner;

	private TextView mDateTextView;

	private EditText mDescriptionEditorText;

	private Spinner mCurrencySpinner;

	private Spinner mPaymentMethodSpinner;

	private Spinner mCategorySpinner;

	private EditText mAmountPaidEditText;
	private EditText mExchangeRateEditText;
	private EditText mAmountEditText;

	private Button mSaveButton;
	private Button mEditButton;
	private Button mView2EditButton;
	private Button mCancelButton;

	/**
	 * Each spinner's adapter is built over one of these arrays, so a spinner position is also an
	 * index here; initFieldsFromDatabase searches them by id to find the position to select.
	 */
	private Account[] mCurrentAccounts;
	private ExchangeRate[] mCurrentExchangeRates;
	private Payment[] mCurrentPaymentMethods;
	private Category[] mCurrentCategories;

	/**
	 * This is the rate the amount-paid watcher multiplies by. It follows currency selection,
	 * edits of the rate or amount fields, and the rate loaded for an existing record.
	 */
	private double mExchangeRate = 1.00;

	/**
	 * Date currently shown, in Calendar terms, so mMonth is zero-based; the date picker opens on
	 * these values and writes back into them.
	 */
	protected int mDay;
	protected int mMonth;
	protected int mYear;

	/**
	 * Values for changingField naming which amount field has focus; CHANGING_OTHER means none, so
	 * every watcher stays idle.
	 */
	private static final int CHANGING_AMOUNTPAID = 0;
	private static final int CHANGING_EXCHANGERATE = 1;
	private static final int CHANGING_AMOUNT = 2;
	private static final int CHANGING_OTHER = -1;

	/**
	 * Set by the three focus listeners and read by the three text watchers, so a programmatic
	 * setText on one field does not make that field's watcher recompute.
	 */
	private int changingField = CHANGING_OTHER;

	/**
	 * Lets the currency spinner skip its first selection callback in the non-save modes, so the
	 * rate loaded from the record is not replaced by the currency's table rate.
	 */
	public Boolean initialDisplay = true;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// With a US default locale, String.format("%.2f") writes a '.' decimal separator, which
		// Double.parseDouble can read back from the fields.
		Locale.setDefault( new Locale("en", "US") );
		mRunningMode = SAVE_MODE;
		// A missing extra falls back to SAVE_MODE, so a plain launch opens an empty creation form.
		mRunningMode = getIntent().getIntExtra(ADDACTIVITY_RUNNING_MODE, SAVE_MODE);

		setContentView(R.layout.expense_creation);
		// init must run first: the mode branches below use the views and the lookup arrays it
		// creates.
		init();

		// With no record id (-1) every mode keeps the defaults init set.
		if(mRunningMode == EDIT_MODE){
			mEditViewRecordId = getIntent().getIntExtra(ADDACTIVITY_RECORD_ID, -1);
			if(mEditViewRecordId != -1){
				initEditMode();
			}

		}else if(mRunningMode == VIEW_MODE){
			mEditViewRecordId = getIntent().getIntExtra(ADDACTIVITY_RECORD_ID, -1);
			if(mEditViewRecordId != -1){
				// Both view modes fill and then disable the form; they differ only in the buttons
				// onResume shows.
				initFieldsFromDatabase();
				initViewMode();
			}

		}else if(mRunningMode == VIEW_ONLY_MODE){
			mEditViewRecordId = getIntent().getIntExtra(ADDACTIVITY_RECORD_ID, -1);
			if(mEditViewRecordId != -1){
				initFieldsFromDatabase();
				initViewMode();
			}
		}
	}

	/**
	 * Enables or disables every input view; the buttons are left untouched and are handled by
	 * visibility instead.
	 */
	private void setEnableState4AllField(boolean isEnabled){
		mAccountSpinner.setEnabled(isEnabled);
		mDateTextView.setEnabled(isEnabled);
		mDescriptionEditorText.setEnabled(isEnabled);
		mCurrencySpinner.setEnabled(isEnabled);
		mAmountPaidEditText.setEnabled(isEnabled);
		mExchangeRateEditText.setEnabled(isEnabled);
		mAmountEditText.setEnabled(isEnabled);
		mPaymentMethodSpinner.setEnabled(isEnabled);
		mCategorySpinner.setEnabled(isEnabled);
	}

	private void initViewMode(){
		setEnableState4AllField(false);
	}

	private void initEditMode(){
		/** 把需要修改的记录先填入到表单中 **/
		initFieldsFromDatabase();
	}


	/**
	 * Loads the record with mEditViewRecordId and copies each value into the form; spinner
	 * selections are found by searching the lookup arrays, so init must already have filled them.
	 */
	private void initFieldsFromDatabase() {

		DBAdapter db  = new DBAdapter(this);
		db.open4read();
		Cursor cursor = db.query(mEditViewRecordId);
		startManagingCursor(cursor);

		// Anything but exactly one row leaves the form at init's defaults and just releases the
		// cursor and database.
		if(cursor.getCount() == 1){
			cursor.moveToFirst();
			ExpenseRecord er = ExpenseRecord.getExpenseRecordByCursor(cursor);
			// The record is copied into er, so the cursor and database are closed before the form
			// is updated.
			stopManagingCursor(cursor);
			cursor.close();
			db.close();

			// If no account matches, the loop ends without a change and init's default selection
			// stays.
			for(int i  = 0; i < mCurrentAccounts.length; i++){
				if(mCurrentAccounts[i].getId() == er.getAccountId()){
					mAccountSpinner.setSelection(i);
					break;
				}
			}

			// The user's date format only fixes the order of fields: "MM-DD-YYYY" puts the month
			// first, anything else puts the day first.
			if(UserSettings.defaultDateFormat.equals("MM-DD-YYYY")){
				mDateTextView.setText(
						DateFormat.format("MM-dd-yyyy", er.getDate()));
			}else{
				mDateTextView.setText(
						DateFormat.format("dd-MM-yyyy", er.getDate()));
			}

			// Keeping mYear, mMonth and mDay in step with the record makes the date picker open on
			// the stored date instead of today.
			Calendar c = Calendar.getInstance();
			c.setTime(er.getDate());
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

			mDescriptionEditorText.setText(er.getDescription());

			for(int i = 0; i < mCurrentExchangeRates.length; i++){
				if(mCurrentExchangeRates[i].getId() == er.getCurrencyId()){
					mCurrencySpinner.setSelection(i);
					break;
				}
			}

			mAmountPaidEditText.setText(String.format("%.2f", er.getAmountPaid()));

			for(int i = 0; i < mCurrentPaymentMethods.length; i++){
				if(mCurrentPaymentMethods[i].getId() == er.getPaymentMethodId()){
					mPaymentMethodSpinner.setSelection(i);
					break;
				}
			}

			for(int i = 0; i < mCurrentCategories.length; i++){
				if(mCurrentCategories[i].getId() == er.getCategoryId()){
					mCategorySpinner.setSelection(i);
					break;
				}
			}

			// The stored rate is used, not the currency's current table rate; initialDisplay keeps
			// the spinner callback from overwriting it.
			mExchangeRate = er.getExchangeRate();
			mExchangeRateEditText.setText(String.format("%.8f", mExchangeRate));

			String amountPaidStr = mAmountPaidEditText.getText().toString();
			if(amountPaidStr == null || amountPaidStr.trim().length() == 0) amountPaidStr = "0.0";

			// The amount is rebuilt from the rate and the shown, two-decimal amount paid; for
			// example, amount paid 12.50 at rate 0.5 shows 6.25.
			mAmountEditText.setText(String.format("%.2f", er.getExchangeRate() * Double.parseDouble(amountPaidStr)));

		}else{
			stopManagingCursor(cursor);
			cursor.close();
			db.close();
		}

	}

	/**
	 * Reads every category row into an array sized to the row count; with no rows the loop guard
	 * is false at once and an empty array is returned.
	 */
	private Category[] getCategoriesFromDatabase(){
		DBAdapter db = new DBAdapter(this);
		db.open4read();

		Cursor cursor = db.getAllCategories();
		startManagingCursor(cursor);

		Category[] cats = new Category[cursor.getCount()];

		int counter = 0;
		cursor.moveToFirst();
		while(cursor.getCount() != 0){
			cats[counter++] = Category.getCategoryByCursor(cursor);
			// Stopping on the last row fills exactly cursor.getCount() slots.
			if(cursor.isLast()){
				break;
			}
			cursor.moveToNext();
		}

		stopManagingCursor(cursor);
		cursor.close();
		db.close();

		return cats;
	}

	private void init()
	{

		mAccountSpinner = (Spinner)findViewById(R.id.account_spinner);
		mCurrentAccounts  = UtilityToolKit.getAccountsFromDatabase(this);
		ArrayAdapter<Account> accountAdapter =  new ArrayAdapter<Account>(this, android.R.layout.simple_spinner_item, mCurrentAccounts);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccountSpinner.setAdapter(accountAdapter);
		// accountIndex ends at the position of the account whose id equals the default one. With no default
		// set, the first account is selected.
		int accountIndex = 0;
		if(UserSettings.defaultAccount != null){
			for(Account a: mCurrentAccounts){
				if(a.getId() == UserSettings.defaultAccount.getId()) break;
				accountIndex++;
			}
		}
		mAccountSpinner.setSelection(accountIndex);


		mDateTextView = (TextView)findViewById(R.id.date_editor);

		// The creation form starts on today's date in the user's chosen order.
		if(UserSettings.defaultDateFormat.equals("MM-DD-YYYY")){
			mDateTextView.setText(
					DateFormat.format("MM-dd-yyyy", new Date()));
		}else{
			mDateTextView.setText(
					DateFormat.format("dd-MM-yyyy", new Date()));
		}
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// showDialog builds the managed picker once through onCreateDialog and refreshes it
		// through onPrepareDialog each time.
		mDateTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		mDescriptionEditorText = (EditText)findViewById(R.id.description_editor);

		mCurrencySpinner = (Spinner)findViewById(R.id.currency_spinner);
		mCurrentExchangeRates = UtilityToolKit.getExchangeRateFromDatabase(this);
		ArrayAdapter<ExchangeRate> currencyAdapter =  new ArrayAdapter<ExchangeRate>(this, android.R.layout.simple_spinner_item, mCurrentExchangeRates);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCurrencySpinner.setAdapter(currencyAdapter);
		// Selects the user's default currency by id; without one, the first entry whose code is
		// "USD" is selected.
		int currencyIndex = 0;
		if(UserSettings.defaultCurrency != null){
			for(ExchangeRate er : mCurrentExchangeRates){
				if(er.getId() == UserSettings.defaultCurrency.getId()) break;
				currencyIndex++;
			}
		}else{
			for(ExchangeRate er : mCurrentExchangeRates){
				if(er.getCurrency().equals("USD")) break;
				currencyIndex++;
			}
		}
		mCurrencySpinner.setSelection(currencyIndex);
		mCurrencySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// In edit or view mode the first callback is ignored once; later picks are handled
				// below like user changes.
				if(initialDisplay && mRunningMode != SAVE_MODE){
					initialDisplay = false;
					return;
				}
				initialDisplay = false;
				// A new currency resets the rate to its table value and recomputes the amount;
				// amount paid 20 at rate 1.25 gives 25.00, and an empty amount paid counts as 0.0.
				mExchangeRate = mCurrentExchangeRates[pos].getExchangeRate();

				mExchangeRateEditText.setText(String.format("%.8f", mExchangeRate));

				String amountPaidStr = mAmountPaidEditText.getText().toString();
				if(amountPaidStr == null || amountPaidStr.trim().length() == 0) amountPaidStr = "0.0";

				mAmountEditText.setText(String.format("%.2f", mExchangeRate * Double.parseDouble(amountPaidStr)) );
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mCurrencySpinner.setSelection(25);
			}
		});

		mAmountPaidEditText = (EditText)findViewById(R.id.amountpaid_editor);
		// Limits the keyboard to numbers with a decimal point.
		mAmountPaidEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		mAmountPaidEditText.setText("0.00");
		// Each focus listener records which field is being typed in and clears the flag when focus
		// leaves.
		mAmountPaidEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus){
					changingField = CHANGING_AMOUNTPAID;
				}else{
					changingField = CHANGING_OTHER;
				}
			}
		});
		mAmountPaidEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					if(mAmountPaidEditText.getText() != null
							&& mAmountPaidEditText.getText().toString().trim().length() != 0
							&& mExchangeRateEditText.getText() != null
							&& mExchangeRateEditText.getText().toString().trim().length() != 0
							&& changingField == CHANGING_AMOUNTPAID){
						mAmountEditText.setText(String.format("%.2f", mExchangeRate * Double.parseDouble(mAmountPaidEditText.getText().toString())));
					}
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
			}
		});

		mExchangeRateEditText = (EditText)findViewById(R.id.exchange_rate_edit_text);
		mExchangeRateEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		mExchangeRateEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus){
					changingField = CHANGING_EXCHANGERATE;
				}else{
					changingField = CHANGING_OTHER;
				}
			}
		});
		mExchangeRateEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					if(mAmountPaidEditText.getText() != null
							&& mAmountPaidEditText.getText().toString().trim().length() != 0
							&& mExchangeRateEditText.getText() != null
							&& mExchangeRateEditText.getText().toString().trim().length() != 0
							&& changingField == CHANGING_EXCHANGERATE){
						mExchangeRate = Double.parseDouble(mExchangeRateEditText.getText().toString());
						mAmountEditText.setText(String.format("%.2f",
								mExchangeRate * Double.parseDouble(mAmountPaidEditText.getText().toString())));
					}
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
			}
		});

		mAmountEditText = (EditText)findViewById(R.id.amount_edit_view);
		mAmountEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		mAmountEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus){
					changingField = CHANGING_AMOUNT;
				}else{
					changingField = CHANGING_OTHER;
				}
			}
		});
		mAmountEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					if(mAmountEditText.getText() != null
							&& mAmountEditText.getText().toString().trim().length() != 0
							&& mAmountPaidEditText.getText() != null
							&& mAmountPaidEditText.getText().toString().trim().length() != 0
							&& Double.parseDouble(mAmountPaidEditText.getText().toString()) != 0
							&& changingField == CHANGING_AMOUNT){
						mExchangeRate = Double.parseDouble(mAmountEditText.getText().toString()) / Double.parseDouble(mAmountPaidEditText.getText().toString());
						mExchangeRateEditText.setText(String.format("%.8f", mExchangeRate));
					}
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
			}

		});

		mPaymentMethodSpinner = (Spinner)findViewById(R.id.payment_method_spinner);
		mCurrentPaymentMethods = UtilityToolKit.getPaymentMethodsFromDatabase(this);
		ArrayAdapter<Payment> paymentMethodAdapter =  new ArrayAdapter<Payment>(this, android.R.layout.simple_spinner_item, mCurrentPaymentMethods);
		paymentMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPaymentMethodSpinner.setAdapter(paymentMethodAdapter);
		// Same default lookup as the account spinner, by payment method id.
		int paymentMethodIndex = 0;
		if(UserSettings.defaultPaymentMethod != null){
			for(Payment p : mCurrentPaymentMethods){
				if(UserSettings.defaultPaymentMethod.getId() == p.getId()) break;
				paymentMethodIndex++;
			}
		}
		mPaymentMethodSpinner.setSelection(paymentMethodIndex);


		// Categories have no default setting, so the first one starts selected.
		mCategorySpinner = (Spinner)findViewById(R.id.category_spinner);
		mCurrentCategories = getCategoriesFromDatabase();
		ArrayAdapter<Category> categoryAdapter =  new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item, mCurrentCategories);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategorySpinner.setAdapter(categoryAdapter);

		mSaveButton = (Button)findViewById(R.id.save_button_creation);
		mSaveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DBAdapter db = null;
				try{
					// Checks the three numeric fields in order and shows a toast for the first
					// empty one; nothing is written until all three have text.
					if(mAmountPaidEditText.getText().toString().length() == 0){
						noAmountPaid();
					}else if(mExchangeRateEditText.getText().toString().length() == 0){
						noRate();
					}else if(mAmountEditText.getText().toString().length() == 0){
						noAmount();
					}else {
						db = new DBAdapter(getBaseContext());
						db.open4write();
						// The date is stored as the text shown, so its order follows the user's
						// date format setting.
						db.insert(0,
								((Account)mAccountSpinner.getSelectedItem()).getId(),
								mDateTextView.getText().toString(),
								((ExchangeRate)mCurrencySpinner.getSelectedItem()).getId(),
								Double.parseDouble(mAmountPaidEditText.getText().toString()),
								Double.parseDouble(mExchangeRateEditText.getText().toString()),
								Double.parseDouble(mAmountEditText.getText().toString()),
								((Payment)mPaymentMethodSpinner.getSelectedItem()).getId(),
								((Category)mCategorySpinner.getSelectedItem()).getId(),
								mDescriptionEditorText.getText().toString());
						/** 将修改的汇率写入到数据库中 **/
						updateExchangeRateToDatabase(db);

						// Finishing happens only after both writes succeed; any exception closes
						// the database, keeps the screen open and shows the message in a toast.
						db.close();
						finish();
					}
				}catch(Exception e){
					if(db != null) db.close();
					showSaveError(e.toString());
				}
			}
		});

		mEditButton = (Button)findViewById(R.id.edit_button_creation);
		mEditButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DBAdapter db = null;
				try{
					// The same checks as the save button; note that update takes the description
					// right after the date, while insert takes it last.
					if(mAmountPaidEditText.getText().toString().length() == 0){
						noAmountPaid();
					}else if(mExchangeRateEditText.getText().toString().length() == 0){
						noRate();
					}else if(mAmountEditText.getText().toString().length() == 0){
						noAmount();
					}else {
						db = new DBAdapter(getBaseContext());
						db.open4write();
						// Overwrites the record loaded at creation, identified by
						// mEditViewRecordId.
						db.update(mEditViewRecordId,
								((Account)mAccountSpinner.getSelectedItem()).getId(),
								mDateTextView.getText().toString(),
								mDescriptionEditorText.getText().toString(),
								((ExchangeRate)mCurrencySpinner.getSelectedItem()).getId(),
								Double.parseDouble(mAmountPaidEditText.getText().toString()),
								Double.parseDouble(mExchangeRateEditText.getText().toString()),
								Double.parseDouble(mAmountEditText.getText().toString()),
								((Payment)mPaymentMethodSpinner.getSelectedItem()).getId(),
								((Category)mCategorySpinner.getSelectedItem()).getId());
						/** 将修改的汇率写入到数据库中 **/
						updateExchangeRateToDatabase(db);

						// Closing and finishing only after both writes succeed; on any exception
						// the catch closes the database and keeps the screen open with the error
						// in a toast.
						db.close();
						finish();
					}
				}catch(Exception e){
					if(db != null) db.close();
					showSaveError(e.toString());
				}
			}
		});

		mView2EditButton = (Button)findViewById(R.id.view2edit_button_creation);
		mView2EditButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches a view-mode screen to editing in place: fields are enabled and the edit
				// button replaces this one, while mRunningMode stays unchanged.
				setEnableState4AllField(true);
				mView2EditButton.setVisibility(View.GONE);
				mEditButton.setVisibility(View.VISIBLE);

			}
		});

		mCancelButton = (Button)findViewById(R.id.cancel_button_creation);
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void noAmountPaid(){
		Toast.makeText(this, "Please enter the 'Amount Paid' for the expense.", Toast.LENGTH_LONG).show();
	}
	public void noRate(){
		Toast.makeText(this, "Please enter the 'Exchange Rate' for the expense.", Toast.LENGTH_LONG).show();
	}
	public void noAmount(){
		Toast.makeText(this, "Please enter the 'Amount' for the expense.", Toast.LENGTH_LONG).show();
	}
	/**
	 * The exception text is appended to the message so the cause is visible to the user.
	 */
	public void showSaveError(String message){
		Toast.makeText(
				this,
				"An error occurred while trying to save the record. " + message,
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Runs on every resume and sets which of the three action buttons is visible;
		// VIEW_ONLY_MODE hides all three.
		if(mRunningMode == SAVE_MODE){
			mSaveButton.setVisibility(View.VISIBLE);
			mEditButton.setVisibility(View.GONE);
			mView2EditButton.setVisibility(View.GONE);

		}else if(mRunningMode == EDIT_MODE){
			mSaveButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.VISIBLE);
			mView2EditButton.setVisibility(View.GONE);
		}
		else if(mRunningMode == VIEW_MODE){
			mSaveButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.GONE);
			mView2EditButton.setVisibility(View.VISIBLE);

		}else if(mRunningMode == VIEW_ONLY_MODE){
			mSaveButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.GONE);
			mView2EditButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 将当前选中货币的汇率更新到数据库中
	 */
	private void updateExchangeRateToDatabase(DBAdapter db){
		// The selected item comes from mCurrentExchangeRates, so the search finds it and
		// currencyId is the selected currency's id; -1 stays only if no entry matches.
		int currencyId = -1;
		for(int i = 0; i < mCurrentExchangeRates.length; i++){
			if(mCurrentExchangeRates[i].getId() == ((ExchangeRate)mCurrencySpinner.getSelectedItem()).getId()) {
				currencyId = mCurrentExchangeRates[i].getId();
				break;
			}
		}
		// The rate written is the text of the rate field, not mExchangeRate.
		db.updateExchangeRate(currencyId, Double.parseDouble(mExchangeRateEditText.getText().toString()), true);
	}

	/**
	 * A managed dialog is created once and reused, so each time it is shown it is reset to the
	 * current date fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	/**
	 * Called only the first time the date dialog is shown; later shows reuse it and go through
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		}
		return dialog;
	}

	/**
	 * Stores the picked date, whose month is zero-based like Calendar's, then refreshes the text
	 * so the save and edit buttons read the new date.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	private void updateDisplay() {
		// The Date(int, int, int) constructor counts years from 1900 and months from zero, so the
		// year is shifted by 1900 and mMonth is passed unchanged.
		Date settingDate = new Date((mYear-1900),mMonth,mDay);
		if(UserSettings.defaultDateFormat.equals("MM-DD-YYYY")){
			mDateTextView.setText(
					DateFormat.format("MM-dd-yyyy", settingDate));
		}else{
			mDateTextView.setText(
					DateFormat.format("dd-MM-yyyy", settingDate));
		}


	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        // The action bar's up arrow closes the screen without saving, like the cancel button.
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }


}
