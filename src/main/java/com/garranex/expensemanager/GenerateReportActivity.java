/*
 * Lets the user pick an account, an all-dates or date-range option, optional columns and a set of
 * categories, then writes the matching expenses as a CSV file in a folder on external storage.
 * Account, category, payment and exchange-rate arrays are loaded from the database; they fill the
 * selectors and turn record ids back into names when rows are written. The fields mYear, mMonth
 * and mDay are shared by both date pickers and both validators, and mCheckedCategories is shared
 * by the category spinner, the multi-choice dialog and the export. The export runs on the UI
 * thread inside the button's click listener. It queries by account and categories, filters by date
 * in memory, then writes one line per record.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garranex.expensemanager.common.UserSettings;
import com.garranex.expensemanager.data.Account;
import com.garranex.expensemanager.data.Category;
import com.garranex.expensemanager.data.DBAdapter;
import com.garranex.expensemanager.data.ExchangeRate;
import com.garranex.expensemanager.data.ExpenseRecord;
import com.garranex.expensemanager.data.Payment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This activity is used to configure customized reports. The options contains
 * data range, fields to be included, etc.
 */

public class GenerateReportActivity extends SherlockActivity {
    public static final String PREFS_NAME = "EMPrefsFile";

    /**
     * Computed once when the class loads, from the external storage root plus a fixed subpath. The
     * export creates it with mkdirs before writing, and each report file goes directly inside it.
     */
    public static final String mOutputFolder = Environment
            .getExternalStorageDirectory().getPath()
            + "/ExpenseManager/Reports";

    // Dialog ids.
    private static final int DATE_FROM_DIALOG_ID = 0;
    /**
     * These ids only select a branch in onCreateActivityDialog and showActivityDialog, so each
     * show builds a new dialog rather than reusing one.
     */
    private static final int DATE_TO_DIALOG_ID = 1;
    private static final int MULTI_CATEGORIES_DIALOG_ID = 2;

    // Handler
    private static final int HANDLE_MSG_SHOW_DIALOG_MC = 0;

    // Controls for the date strings.
    private TextView mDateFromTextView;
    /**
     * Both fields hold the chosen range as text in the order of the date-format setting. The
     * export and the validators parse this text back, so the text itself is the stored state of
     * the range.
     */
    private TextView mDateToTextView;

    /**
     * Loaded in onCreate for the account spinner and again in onResume. During export each
     * record's account id is matched against this array by a linear search.
     */
    private Account[] mAccounts;
    // A list for all Categories.
    private Category[] mCategories;
    // All categories which is checked.
    private List<Category> mCheckedCategories = new ArrayList<Category>();
    // All payment methods.
    private Payment[] mPayments;
    // All currencies.
    private ExchangeRate[] mExchangeRates;

    /**
     * The last date picked in either dialog, with the month 0-based as in Calendar. Both pickers
     * open on it and both validators read it as the candidate date, so a rejected pick also stays
     * here.
     */
    protected int mYear;
    protected int mMonth;
    protected int mDay;

    /**
     * Set early in onCreate before any database helper runs, because each helper builds its
     * DBAdapter from it.
     */
    private Context mContext;

    boolean _isPaidEdition = false;

    /**
     * Created as an activity field on the main thread, so its messages run on the main thread's
     * queue. Sending HANDLE_MSG_SHOW_DIALOG_MC defers showing the category dialog until the
     * current spinner or click callback has returned.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLE_MSG_SHOW_DIALOG_MC:
                showActivityDialog(MULTI_CATEGORIES_DIALOG_ID);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    /**
     * Create the activity, when needed, called by the OS.
     *
     * @param Bundle
     *            savedInstanceState: The instance that saves the contents of
     *            activities.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow; a tap on it arrives as android.R.id.home in onOptionsItemSelected,
        // which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set default local.
        // This sets the process-wide default locale. Every later default-locale formatting in the
        // app then uses en-US.
        Locale.setDefault(new Locale("en", "US"));

        mContext = this;
        setContentView(R.layout.generate_customized_report_layout);

        // Get all accounts from database.
        mAccounts = getAccountsFromDatabase();

        // select to export data from which account.
        Spinner accountGcrSpinner = (Spinner) findViewById(R.id.account_gcr_spinner);
        // The spinner shows each Account through its toString. getSelectedItem later returns the
        // Account object itself, and its id drives the export query.
        ArrayAdapter<Account> accountAdapter = new ArrayAdapter<Account>(this,
                android.R.layout.simple_spinner_item, mAccounts);
        accountAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountGcrSpinner.setAdapter(accountAdapter);

        // Select to export data from date range or all available dates.
        final View parentDateFrom = findViewById(R.id.parent_data_from_gcr);
        final View parentDateTo = findViewById(R.id.parent_data_to_gcr);
        Spinner dateOptionSpinner = (Spinner) findViewById(R.id.data_option_spinner);

        // Position 0 is "all dates" and position 1 is "date range". The listener below and the
        // export's date filter both switch on these positions, so the order of the two strings
        // must stay in step with both.
        ArrayAdapter<String> dateOptionSpinnerAdapter = new ArrayAdapter<String>(
                mContext, android.R.layout.simple_spinner_item, new String[] {
                        mContext.getResources().getString(
                                R.string.all_date_gcr_text),
                        mContext.getResources().getString(
                                R.string.date_range_gcr_text) });
        dateOptionSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateOptionSpinner.setAdapter(dateOptionSpinnerAdapter);

        dateOptionSpinner
                .setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {

                        // Hides or shows the from/to rows. The text fields keep their values while
                        // hidden, and with position 0 the export does not read them.
                        switch (position) {
                        case 0:
                            parentDateFrom.setVisibility(View.GONE);
                            parentDateTo.setVisibility(View.GONE);
                            break;
                        case 1:
                            parentDateFrom.setVisibility(View.VISIBLE);
                            parentDateTo.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // Select the date.
        final Calendar c = Calendar.getInstance();
        // Both pickers start on today's date taken from the device calendar in the default time
        // zone.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mDateFromTextView = (TextView) this.findViewById(R.id.date_from_editor);
        mDateFromTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivityDialog(DATE_FROM_DIALOG_ID);
            }
        });
        mDateToTextView = (TextView) this.findViewById(R.id.date_to_editor);
        mDateToTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivityDialog(DATE_TO_DIALOG_ID);
            }
        });
        // Both fields start as today in the order of the date-format setting, without zero
        // padding. For example, mMonth 2 and mDay 5 give "3-5-" (or "5-3-") followed by the year.
        mDateFromTextView.setText(pickedDateText());
        mDateToTextView.setText(pickedDateText());

        // If include Amount Paid and Exchange Rate.
        final CheckBox includeAmountPaidExchangeRate = (CheckBox) this
                .findViewById(R.id.include_amount_paid_exchange_rate_gcr);

        // If include payment methods.
        final CheckBox includePaymentInformation = (CheckBox) this
                .findViewById(R.id.include_payment_info_gcr);

        // If include categories information.
        final CheckBox includeCategoryInformation = (CheckBox) this
                .findViewById(R.id.include_category_info_gcr);

        // If include all categories or selected categories.
        Spinner categoriesOptionSpinner = (Spinner) findViewById(R.id.categories_include_gcr_spinner);
        // Position 0 means every category and position 1 a hand-picked set. The listener below
        // rebuilds mCheckedCategories on each selection.
        ArrayAdapter<String> categoriesOptionSpinnerAdapter = new ArrayAdapter<String>(
                mContext, android.R.layout.simple_spinner_item, new String[] {
                        mContext.getResources().getString(
                                R.string.all_categories_gcr_text),
                        mContext.getResources().getString(
                                R.string.selected_categories_gcr_text) });
        categoriesOptionSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categoriesOptionSpinner.setAdapter(categoriesOptionSpinnerAdapter);

        categoriesOptionSpinner
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        switch (position) {
                        case 0:
                            // Choosing "all" replaces any hand-picked set with every category in
                            // mCategories, in the order the database returned them.
                            mCheckedCategories.clear();
                            for (Category cc : mCategories) {
                                mCheckedCategories.add(cc);
                            }
                            break;
                        case 1:
                            // Emptied first because the dialog builds its items with none checked,
                            // so the list and the checkboxes start out matching.
                            mCheckedCategories.clear();
                            mHandler.sendEmptyMessage(HANDLE_MSG_SHOW_DIALOG_MC);
                            break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // Generate the customized report.
        Button generateReportButton = (Button) this
                .findViewById(R.id.generate_report_grc_buttom);
        generateReportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check for SD Card
                String Sdcard_status = Environment.getExternalStorageState();
                // The two compared strings are the values of Environment.MEDIA_REMOVED and
                // MEDIA_UNMOUNTED. Any other state, such as a read-only mount, goes on to the
                // export.
                if (Sdcard_status.equals("removed")) {
                    Toast.makeText(
                            mContext,
                            "Memory card is missing. Please insert a memory card and try again.",
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (Sdcard_status.equals("unmounted")) {
                    Toast.makeText(mContext, "Memory card is not available.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Create report folder if not exists.
                createReportOutputFolder();

                FileWriter fileWriter = null;
                // An empty selection writes no file: the user is told, and the category dialog is
                // reopened through the handler. The report folder has already been created at this
                // point.
                if (mCheckedCategories.toArray(new Category[0]).length == 0) {
                    Toast.makeText(mContext,
                            "Please select at least one Category to generate a report.",
                            Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessage(HANDLE_MSG_SHOW_DIALOG_MC);
                } else {
                    try {
                        // Named from the current time with Android's DateFormat, where hh is the
                        // 12-hour hour. A report made on 5 March at 14:05:09 becomes
                        // CustomizedReport-03-05-02-05-09.csv; the name carries no year.
                        String outputFileName = mOutputFolder
                                + "/CustomizedReport-"
                                + DateFormat.format("MM-dd-hh-mm-ss",
                                        new Date()) + ".csv";
                        fileWriter = new FileWriter(outputFileName);
                        // The first line of the file is the report title string alone, before the
                        // column header.
                        fileWriter.write(mContext.getResources().getString(
                                R.string.expense_report)
                                + "\n");

                        boolean isAmountPaidAndExchangeRateShown = includeAmountPaidExchangeRate
                                .isChecked();
                        boolean isPaymentShown = includePaymentInformation
                                .isChecked();
                        boolean isCategoryShown = includeCategoryInformation
                                .isChecked();
                        Category[] checkedCategoryArray = mCheckedCategories
                                .toArray(new Category[0]);
                        // The header is assembled in the same order in which the row loop appends
                        // values: Account, Date and Amount, then the three currency columns, the
                        // payment method, the category and finally Description. With only the
                        // category box checked it reads "Account, Date, Amount, Category,
                        // Description".
                        StringBuffer columnTitleStr = new StringBuffer();
                        columnTitleStr.append("Account, Date, Amount");
                        if (isAmountPaidAndExchangeRateShown) {
                            columnTitleStr
                                    .append(", Payment Currency, Amount Paid, Exchange Rate");
                        }
                        if (isPaymentShown) {
                            columnTitleStr.append(", Payment Method");
                        }
                        if (isCategoryShown) {
                            columnTitleStr.append(", Category");
                        }
                        columnTitleStr.append(", Description\n");
                        fileWriter.write(columnTitleStr.toString());

                        DBAdapter dbAdapter = new DBAdapter(mContext);
                        dbAdapter.open4read();
                        // The query narrows by the selected account id and the checked categories
                        // only. The date range is applied row by row below, after each row is
                        // read.
                        Cursor c = dbAdapter
                                .getExpensesByCustomizedFilter(
                                        ((Account) accountGcrSpinner
                                                .getSelectedItem()).getId(),
                                        checkedCategoryArray);
                        // The cursor and the adapter are closed once the rows are read.
                        startManagingCursor(c);

                        c.moveToFirst();
                        List<ExpenseRecord> expenseRecords = new ArrayList<ExpenseRecord>();
                        // Walks the cursor from the first row until isLast. An empty result breaks
                        // at once, so expenseRecords stays empty and the file holds only the title
                        // and the header.
                        while (true) {
                            if (c.getCount() == 0) {
                                break;
                            } else {
                                String dateStr = c.getString(c
                                        .getColumnIndexOrThrow("Date"));
                                boolean ignoreIt = false;
                                // Reads the date option at export time. Position 0 keeps every row
                                // without parsing any dates.
                                switch (dateOptionSpinner
                                        .getSelectedItemPosition()) {
                                case 0:
                                    break;
                                case 1:
                                    SimpleDateFormat sdf = null;
                                    // Parses the row's date and both text fields with the pattern
                                    // that matches the date-format setting. Unpadded field text
                                    // such as "3-5-2024" still parses under MM-dd-yyyy, because
                                    // the dashes separate the numeric fields.
                                    if (UserSettings.defaultDateFormat
                                            .equals("MM-DD-YYYY")) {
                                        sdf = new SimpleDateFormat(
                                                "MM-dd-yyyy", Locale.US);
                                    } else {
                                        sdf = new SimpleDateFormat(
                                                "dd-MM-yyyy", Locale.US);
                                    }
                                    try {
                                        Date date = sdf.parse(dateStr.trim());
                                        Date dateFrom = sdf
                                                .parse(mDateFromTextView
                                                        .getText().toString()
                                                        .trim());
                                        Date dateTo = sdf
                                                .parse(mDateToTextView
                                                        .getText().toString()
                                                        .trim());
                                        // Both ends are inclusive, and all three values parse to
                                        // midnight, so the comparison works per day. With a range
                                        // of 3-1-2024 to 3-31-2024, rows dated 3-1-2024 and
                                        // 3-31-2024 are kept and 4-1-2024 is dropped.
                                        if (dateFrom.getTime() <= date
                                                .getTime()
                                                && dateTo.getTime() >= date
                                                        .getTime()) {
                                        } else {
                                            ignoreIt = true;
                                        }
                                    } catch (ParseException e) {
                                        // On a parse failure ignoreIt stays false, so that row is
                                        // written whatever its date.
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                                if (!ignoreIt) {
                                    ExpenseRecord record = ExpenseRecord
                                            .getExpenseRecordByCursor(c);
                                    expenseRecords.add(record);
                                }
                                // isLast is checked before moving, so the loop ends on the final
                                // row without stepping past it.
                                if (c.isLast()) {
                                    break;
                                } else {
                                    c.moveToNext();
                                }
                            }
                        }
                        // The activity stops tracking the cursor before it is closed, so it does
                        // not keep a reference to a closed cursor.
                        stopManagingCursor(c);
                        c.close();
                        dbAdapter.close();

                        // Each record's ids are turned back into names by a linear search over the
                        // arrays loaded in onResume. The object that matches is used directly for
                        // the name.
                        for (int i = 0; i < expenseRecords.size(); i++) {
                            StringBuffer tempStr = new StringBuffer();
                            Account account = null;
                            for (Account a : mAccounts) {
                                if (expenseRecords.get(i).getAccountId() == a
                                        .getId()) {
                                    account = a;
                                    break;
                                }
                            }
                            // The account name is wrapped in quotes with inner quotes doubled, so
                            // a comma inside a name stays in one CSV field.
                            tempStr.append("\"").append(account.getAccount().replace("\"", "\"\"")).append("\"");
                            tempStr.append(",");
                            // The date column uses the same two patterns as the filter but
                            // zero-padded, so 5 March 2024 prints as 03-05-2024 or 05-03-2024.
                            if (UserSettings.defaultDateFormat
                                    .equals("MM-DD-YYYY")) {
                                tempStr.append(DateFormat.format("MM-dd-yyyy",
                                        expenseRecords.get(i).getDate())
                                        .toString());
                            } else {
                                tempStr.append(DateFormat.format("dd-MM-yyyy",
                                        expenseRecords.get(i).getDate())
                                        .toString());
                            }
                            tempStr.append(",");
                            // The amount is not quoted; it is appended in the default string form
                            // of its value.
                            tempStr.append(expenseRecords.get(i).getAmount());
                            // These three columns follow Amount in header order. The currency name
                            // comes from the matching exchange-rate entry; the amount paid and the
                            // exchange rate come straight from the record.
                            if (isAmountPaidAndExchangeRateShown) {
                                ExchangeRate e = null;
                                for (ExchangeRate er : mExchangeRates) {
                                    if (er.getId() == expenseRecords.get(i)
                                            .getCurrencyId()) {
                                        e = er;
                                        break;
                                    }
                                }
                                tempStr.append(",").append(e.getCurrency())
                                        .append(",");
                                tempStr.append(
                                        expenseRecords.get(i).getAmountPaid())
                                        .append(",");
                                tempStr.append(expenseRecords.get(i)
                                        .getExchangeRate());
                            }
                            // Looks up the payment-method name by id, then quotes and escapes it
                            // the same way as the account name.
                            if (isPaymentShown) {
                                Payment p = null;
                                for (Payment py : mPayments) {
                                    if (py.getId() == expenseRecords.get(i)
                                            .getPaymentMethodId()) {
                                        p = py;
                                        break;
                                    }
                                }
                                tempStr.append(",\"").append(p.getPayment().replace("\"", "\"\"")).append("\"");
                            }
                            // Looks up the category name by id, then quotes and escapes it the
                            // same way as the account name.
                            if (isCategoryShown) {
                                Category ca = null;
                                for (Category cy : mCategories) {
                                    if (cy.getId() == expenseRecords.get(i)
                                            .getCategoryId()) {
                                        ca = cy;
                                        break;
                                    }
                                }
                                tempStr.append(",\"").append(ca.getCategory().replace("\"", "\"\"")).append("\"");
                            }

                            // Double quotes are replaced by two double quotes
                            tempStr.append(",")
                                    .append("\"")
                                    .append(expenseRecords.get(i)
                                            .getDescription()
                                            .replace("\"", "\"\"")).append("\"")
                                    .append("\n");
                            // Each row is written once it is built. The account, payment method,
                            // category and description are quoted, so a "b" is written as "a ""b""".
                            fileWriter.write(tempStr.toString());
                        }

                        // On success the toast shows the full output path, so the user can find
                        // the file.
                        Toast.makeText(
                                mContext,
                                new StringBuilder()
                                        .append(mContext
                                                .getResources()
                                                .getString(
                                                        R.string.file_is_saved))
                                        .append(" ").append(outputFileName)
                                        .toString(),
                                Toast.LENGTH_LONG).show();

                    } catch (IOException e) {
                        // On a write error the toast reports failure. Lines already written remain
                        // in the file, because the file is only closed, not deleted.
                        e.printStackTrace();
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(
                                        R.string.file_is_saved_fail),
                                Toast.LENGTH_LONG).show();
                    } finally {
                        // Runs on success and on failure alike. fileWriter is null only when
                        // opening the file failed.
                        if (fileWriter != null) {
                            try {
                                fileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onResume() {
        // Reloads all four lookup arrays on every resume, so data changed while the activity was
        // paused reaches the category dialog and the export. The account spinner's adapter still
        // holds the array built in onCreate.
        mAccounts = getAccountsFromDatabase();
        mCategories = getCategoriesFromDatabase();
        mPayments = getPaymentMethodsFromDatabase();
        mExchangeRates = getExchangeRateFromDatabase();
        super.onResume();
    }

    // The callback received when the user "sets" the date in the the DatePicker
    // dialogs.
    private DatePickerDialog.OnDateSetListener mDateFromSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // The fields are set before validation, so a rejected date stays in mYear, mMonth and
            // mDay and the next dialog opens on it.
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            // Check that the picked date is not later than the DATE TO date.
            if (checkIfDateValidByDateFrom()) {
                mDateFromTextView.setText(pickedDateText());
            } else {
                showDateInvalid();
            }
        }
    };

    private DatePickerDialog.OnDateSetListener mDateToSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // Mirror of the from listener: it checks the candidate against the from text and
            // updates the to text only when the check passes.
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            // Check that the picked date is not earlier than the DATE FROM date.
            if (checkIfDateValidByDateTo()) {
                mDateToTextView.setText(pickedDateText());
            } else {
                showDateInvalid();
            }
        }
    };

    // The picked date in the order of the date-format setting. Month is 0 based.
    private String pickedDateText() {
        // With the month-first setting, mYear 2024, mMonth 11 and mDay 25 give "12-25-2024";
        // otherwise they give "25-12-2024".
        return (UserSettings.defaultDateFormat.equals("MM-DD-YYYY")
                ? (mMonth + 1) + "-" + mDay : mDay + "-" + (mMonth + 1)) + "-" + mYear;
    }

    // Show the dialog with the given id.
    private void showActivityDialog(int id) {
        // Builds a new dialog on each call. Both date ids fall through to one branch that pushes
        // the shared date fields into the picker before showing; the category dialog gets no extra
        // step.
        Dialog d = onCreateActivityDialog(id);
        switch (id) {
        case DATE_FROM_DIALOG_ID:
        case DATE_TO_DIALOG_ID:
            ((DatePickerDialog) d).updateDate(mYear, mMonth, mDay);
        }
        d.show();
    }

    // Configures dynamic dialogs.
    private Dialog onCreateActivityDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DATE_FROM_DIALOG_ID:
            dialog = new DatePickerDialog(this, mDateFromSetListener, mYear,
                    mMonth, mDay);
            break;
        case DATE_TO_DIALOG_ID:
            dialog = new DatePickerDialog(this, mDateToSetListener, mYear,
                    mMonth, mDay);
            break;
        case MULTI_CATEGORIES_DIALOG_ID:
            // The dialog's item positions match the indices of mCategories, so whichButton in the
            // click listener selects the category directly.
            CharSequence[] mAllCategoriesStrs = new CharSequence[mCategories.length];
            for (int i = 0; i < mCategories.length; i++) {
                mAllCategoriesStrs[i] = mCategories[i].getCategory();
            }
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_mulit_categories_title_gcr_text)
                    .setMultiChoiceItems(mAllCategoriesStrs, null,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton, boolean isChecked) {
                                    // Adds a category only when absent and removes it only when
                                    // present, so toggling a box in this dialog never stores a
                                    // category twice, whatever the order of clicks.
                                    if (isChecked) {
                                        if (!mCheckedCategories
                                                .contains(mCategories[whichButton])) {
                                            mCheckedCategories
                                                    .add(mCategories[whichButton]);
                                        }
                                    } else {
                                        if (mCheckedCategories
                                                .contains(mCategories[whichButton])) {
                                            mCheckedCategories
                                                    .remove(mCategories[whichButton]);
                                        }
                                    }
                                }
                            })
                    .setPositiveButton(R.string.ok_dialog,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            }).create();
            break;
        }
        return dialog;
    }

    private void showDateInvalid() {
        Toast.makeText(
                this,
                getResources().getString(
                        R.string.time_setting_invalid_gcr), Toast.LENGTH_LONG)
                .show();
    }

    // Check if DATE FROM date is earlier than DATE TO date.
    private boolean checkIfDateValidByDateTo() {
        // A from text of "3-10-2024" with a picked to date of 5 March 2024 compares as later, so
        // valid becomes false. An empty from text passes without parsing, and a from text that
        // fails to parse counts as invalid.
        boolean valid = true;
        String df = (String) mDateFromTextView.getText();
        if (df.trim().length() != 0) {
            SimpleDateFormat sdf = null;
            if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY")) {
                sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            } else {
                sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            }
            try {
                Date dateFrom = sdf.parse(df.trim());
                // The Date constructor takes years since 1900 and builds local midnight. So mYear
                // 2024, mMonth 2 and mDay 5 become 5 March 2024, which compares directly with the
                // parsed midnight dates.
                Date dateTo = new Date(mYear - 1900, mMonth, mDay);
                if (dateFrom.getTime() > dateTo.getTime()) {
                    valid = false;
                }
            } catch (ParseException e) {
                valid = false;
            }
        }
        return valid;
    }

    // Check if the picked DATE FROM date is not later than DATE TO date.
    private boolean checkIfDateValidByDateFrom() {
        // With a to text of "3-10-2024", a candidate of 12 March fails and 10 March passes. An
        // empty to text is accepted, and a to text that fails to parse counts as invalid.
        boolean valid = true;
        String dt = (String) mDateToTextView.getText();
        if (dt.trim().length() != 0) {
            SimpleDateFormat sdf = null;
            if (UserSettings.defaultDateFormat.equals("MM-DD-YYYY")) {
                sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            } else {
                sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            }
            try {
                Date dateTo = sdf.parse(dt.trim());
                // This builds the candidate "from" date from the picker fields, the same way as
                // checkIfDateValidByDateTo. Equal dates pass.
                Date dateFrom = new Date(mYear - 1900, mMonth, mDay);
                if (dateFrom.getTime() > dateTo.getTime()) {
                    valid = false;
                }
            } catch (ParseException e) {
                valid = false;
            }
        }
        return valid;
    }

    // Create output folder if not available.
    private void createReportOutputFolder() {
        // mkdirs creates any missing parent folders and leaves an existing folder as it is. Its
        // result is not checked, so a failure only shows when the FileWriter opens.
        File outputFolder = new File(mOutputFolder);
        outputFolder.mkdirs();
    }

    /**
     * Reads every exchange-rate row into an array sized by the cursor count. With three rows the
     * loop fills indices 0, 1 and 2 and stops on isLast; with none it returns an empty array.
     */
    private ExchangeRate[] getExchangeRateFromDatabase() {
        // Get all exchangeRates from database.
        DBAdapter dbAdapter = new DBAdapter(mContext);
        dbAdapter.open4read();
        Cursor c = dbAdapter.getAllExchangeRates();
        startManagingCursor(c);

        ExchangeRate[] exchangeRates = new ExchangeRate[c.getCount()];
        c.moveToFirst();
        for (int i = 0;; i++) {
            if (c.getCount() == 0) {
                break;
            } else {
                exchangeRates[i] = ExchangeRate.getExchangeRateByCursor(c);
                if (c.isLast()) {
                    break;
                } else {
                    c.moveToNext();
                }
            }
        }
        stopManagingCursor(c);
        c.close();
        dbAdapter.close();
        return exchangeRates;
    }

    /**
     * The same cursor-to-array walk as getExchangeRateFromDatabase, here for payment methods
     * looked up during export.
     */
    private Payment[] getPaymentMethodsFromDatabase() {
        // Get all payments from database.
        DBAdapter dbAdapter = new DBAdapter(mContext);
        dbAdapter.open4read();
        Cursor c = dbAdapter.getAllPayments();
        startManagingCursor(c);

        Payment[] payment = new Payment[c.getCount()];
        c.moveToFirst();
        for (int i = 0;; i++) {
            if (c.getCount() == 0) {
                break;
            } else {
                payment[i] = Payment.getPaymentByCursor(c);
                if (c.isLast()) {
                    break;
                } else {
                    c.moveToNext();
                }
            }
        }
        stopManagingCursor(c);
        c.close();
        dbAdapter.close();
        return payment;
    }

    /**
     * The same walk for categories. The order of this array sets the item order in the
     * multi-choice dialog and the order used by the "all" option.
     */
    private Category[] getCategoriesFromDatabase() {
        // Get all categories from database.
        DBAdapter dbAdapter = new DBAdapter(mContext);
        dbAdapter.open4read();
        Cursor c = dbAdapter.getAllCategories();
        startManagingCursor(c);

        Category[] category = new Category[c.getCount()];
        c.moveToFirst();
        for (int i = 0;; i++) {
            if (c.getCount() == 0) {
                break;
            } else {
                category[i] = Category.getCategoryByCursor(c);
                if (c.isLast()) {
                    break;
                } else {
                    c.moveToNext();
                }
            }
        }
        stopManagingCursor(c);
        c.close();
        dbAdapter.close();
        return category;
    }

    /**
     * The same walk for accounts. onCreate calls it before onResume runs, because the spinner
     * needs the array when it is set up.
     */
    private Account[] getAccountsFromDatabase() {
        // Get all accounts from database.
        DBAdapter dbAdapter = new DBAdapter(mContext);
        dbAdapter.open4read();
        Cursor c = dbAdapter.getAllAccounts();
        startManagingCursor(c);

        Account[] accounts = new Account[c.getCount()];
        c.moveToFirst();
        for (int i = 0;; i++) {
            if (c.getCount() == 0) {
                break;
            } else {
                accounts[i] = Account.getAccountByCursor(c);
                if (c.isLast()) {
                    break;
                } else {
                    c.moveToNext();
                }
            }
        }
        stopManagingCursor(c);
        c.close();
        dbAdapter.close();
        return accounts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
