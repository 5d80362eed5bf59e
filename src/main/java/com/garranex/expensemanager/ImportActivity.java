/*
 * Lists the .csv files in an ExpenseManager folder on external storage and restores the chosen one
 * into the database. Tapping a file stores it in mImportFile and shows a confirmation dialog. OK
 * opens a spinner dialog and starts ImportThread, which deletes the rows of five tables inside one
 * transaction and refills them from the file's sections. The last section, expense_table, is read
 * to the end of the file by importExpense. The UI thread and the import thread share mImportFile
 * and mProgressDialog. The thread dismisses the dialog, shows a failure toast on the UI thread
 * when needed, and clears mImportFile when it ends.
 */
package com.garranex.expensemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garranex.expensemanager.data.DBAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ImportActivity extends SherlockActivity {
	public static final String PREFS_NAME = "EMPrefsFile";
	/**
	 * Computed once when the class loads, from the external storage path at that time.
	 */
	public static final String mOutputFolder = Environment.getExternalStorageDirectory().getPath() + "/ExpenseManager";
    /**
     * Written by the list click on the UI thread and read by ImportThread and onCreateDialog; the
     * thread sets it back to null when it finishes.
     */
    private File mImportFile;	    
	private ImportThread importThread;
	/**
	 * The instance built in onCreate is replaced by the spinner that onCreateDialog builds the
	 * first time DIALOG_PROGRESS is shown, and ImportThread dismisses whichever instance is
	 * current.
	 */
	ProgressDialog mProgressDialog;
	private static final int DIALOG_PROGRESS = 0;
	private static final int IMPORT_ALERT_DIALOG = 1;
	
	private Context mContext;
	private TextView mEmptyImportView;
	private ListView mSavedFileList;
	
	private boolean _isPaidEdition = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        Locale.setDefault( new Locale("en", "US"));
        mContext = this;
        setContentView(R.layout.import1);
        
        mProgressDialog = new ProgressDialog(getBaseContext());
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	      
        mEmptyImportView=(TextView)findViewById(R.id.empty_import_view);
        mSavedFileList=(ListView)findViewById(R.id.import_list);
        
        File outputFolder = new File(mOutputFolder);    	
        FilenameFilter filter = new FilenameFilter(){
        
        public boolean accept(File dir, String name) {
                return name.endsWith(".csv");
            }
        };
        // Only names ending in ".csv" are listed, and the suffix check is case-sensitive.
        File[] filesExports = outputFolder.listFiles(filter);
        
        // listFiles returns null when the folder is missing or cannot be read; an empty array lets
        // the rest of onCreate treat that case as "no backups".
        if(filesExports == null)
        	filesExports = new File[0];
    	    	
        // A final copy is needed because the adapter and the click listener capture the array.
        final File[] files = filesExports; 
        BaseAdapter adapter = new BaseAdapter(){

            public int getCount() {
                return files.length;
            }

            // Returns the position itself rather than the File; the click listener reads
            // files[position] directly.
            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                
                // Rows are recycled: the holder is created once per inflated view and found again
                // through the view's tag, so findViewById is not repeated.
                if (convertView == null) {
                    holder=new ViewHolder();
                    convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.import_list_item, null);
                    holder.fileNameTextView = (TextView)convertView.findViewById(R.id.import_file_name);
                    convertView.setTag(holder);
                } else {
                    holder=(ViewHolder)convertView.getTag();
                }
                holder.fileNameTextView.setText(files[position].getName());
                return convertView;
            }
            class ViewHolder {
                TextView fileNameTextView;
            }
        };
        
        mSavedFileList.setAdapter(adapter);
        
        mSavedFileList.setItemsCanFocus(true);
        mSavedFileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mSavedFileList.setClickable(true);
        mSavedFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> parent,
        			final View view, int position, long id) {
        		
        		mImportFile = null;
        		// The file is chosen by list position, which matches the array because the
        		// adapter's count and labels come from the same array.
        		mImportFile	= files[position];
        		showImportDialog(mImportFile);
        	}

        });

        // With no .csv files, the empty-state text replaces the list.
        if(files.length == 0)
        {
        	mEmptyImportView.setVisibility(View.VISIBLE);
        	mSavedFileList.setVisibility(View.GONE);
        }
        else
        {
        	mEmptyImportView.setVisibility(View.GONE);
        	mSavedFileList.setVisibility(View.VISIBLE);
        }
        
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	_isPaidEdition = pref.getBoolean("isPaidEdition", false);
    	
    	if(!_isPaidEdition)
		{
		    LinearLayout layout;
			AdView adView;
            
            // Lookup the LinearLayout that holds the ad
            layout = (LinearLayout)findViewById(R.id.adLayout);

            // Create the adView
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            // Add the adView to it
            layout.addView(adView);

            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adView.loadAd(adRequest);
		}
    	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		
		
		try
		{
			// Blocks the UI thread, logging repeatedly, until a running import ends, and then
			// passes the configuration change on. Before any import has started importThread is
			// null, and the resulting exception is caught and ignored.
			if(importThread.isAlive())
			{
				while(importThread.isAlive())
				{
					Log.d("THREAD", "running");
				}
			}
		}catch(Exception e)
		{
			
		}
		
		super.onConfigurationChanged(newConfig);

	}

	
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id)
		{
		case DIALOG_PROGRESS:
			
			// Runs inside showDialog, so mProgressDialog points at this spinner before
			// doImportAction starts the import thread.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getResources().getString(R.string.importing_please_hold_on));
		
			dialog = mProgressDialog;
			break;
		case IMPORT_ALERT_DIALOG:
			Log.i("Position", "here");
			// Reads mImportFile when the dialog is built, so mImportFile must be set first or
			// getName throws.
			dialog = new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.import_dialog_message1)+"\n"+
						mImportFile.getName()+
						"\n"+getResources().getString(R.string.import_dialog_message2))
				.setPositiveButton(getResources().getString(R.string.ok_dialog), doImportAction)
				.setNegativeButton(getResources().getString(R.string.cancel_dialog), null)
				.create();
			break;
		}
		
		return dialog;
	}
	
	
    private DialogInterface.OnClickListener doImportAction
    			= new DialogInterface.OnClickListener() {
    	
		public void onClick(DialogInterface arg0, int arg1) {
	
			// The dialog is shown before the thread starts, so the thread's dismiss call finds a
			// dialog already on screen.
			showDialog(DIALOG_PROGRESS);
			importThread = new ImportThread();
			importThread.start();
		}
	};
	
	private void showImportDialog(File selectedFile) {		
		
		mImportFile = selectedFile;
		// A fresh dialog is built on each tap, so the message always names the file just chosen.
		Dialog importDlg = new AlertDialog.Builder(this)
        .setTitle("Restore Data?")
        .setMessage(getResources().getString(R.string.import_dialog_message1)+"\n"+'\u00BB'+
        		" "+selectedFile.getName()+"\n"+
        		"\n"+getResources().getString(R.string.import_dialog_message2))
        .setPositiveButton(getResources().getString(R.string.ok_dialog), doImportAction)
        .setNegativeButton(getResources().getString(R.string.cancel_dialog), null)
        .create();

		importDlg.show();
	}
    
    // Menu item clicks handled here.
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's up button closes this screen.
            case android.R.id.home:
                finish();
                result = true;                
                break;              
        	default:
                result = super.onOptionsItemSelected(item);
                break;               
        }
        return result;
    }
    
    private class ImportThread extends Thread{
    	
		/**
		 * All five tables are emptied and refilled in one transaction, which is kept only when the
		 * file was read through to its expense section. If opening or reading fails, the old data
		 * stays and a toast says so.
		 */
		public void run()
    	{
			DBAdapter dbAdapter = new DBAdapter(getBaseContext());			 
            dbAdapter.open4write();
            dbAdapter.db.beginTransaction();
            boolean restored = false;
            dbAdapter.deleteAllExpenses();
            // -1 means the reader is waiting for a section header; 1 is accounts, 2 categories, 3
            // payment methods and 4 exchange rates. The order of the section headers in the file
            // does not matter.
            int type=-1;
            dbAdapter.deleteAllAccounts();
            dbAdapter.deleteAllCategories();
            dbAdapter.deleteAllExchangeRates();
            dbAdapter.deleteAllPaymentMethods();
            
            BufferedReader readFile = null;
            try{
            	InputStream fileInputStream = new FileInputStream(mImportFile);
				readFile = new BufferedReader (new InputStreamReader(fileInputStream, "UTF-8"));

				String lineString;
				while((lineString = readFile.readLine())!=null)
				{        	            	
					// A blank line closes the current section, so the next non-blank line is
					// checked as a header.
					if(lineString.trim().length() == 0)
        			{
        				type=-1;
        				continue;
        			}
        			
        			// Section headers are followed by a column header line, which is skipped
        			if(type==-1)
        			{
        				// Headers are matched only while type is -1, so a row in an open section
        				// that reads "account_table" would be parsed as data.
        				if(lineString.trim().equals("account_table"))
        				{
        					type=1;
        					lineString = readFile.readLine();
        					continue;
        				}
        				else if(lineString.trim().equals("category_table"))
        				{
        					type=2;
        					lineString = readFile.readLine();
        					continue;
        				}
        				else if(lineString.trim().equals("exchange_rate_table"))
        				{
        					type=4;
        					lineString = readFile.readLine();
        					continue;
        				}
        				else if(lineString.trim().equals("payment_table"))
        				{
        					type=3;
        					lineString = readFile.readLine();
        					continue;
        				}
        				else if(lineString.trim().equals("expense_table"))
        				{
        					// After the column header is dropped, importExpense reads the rest of
        					// the file. Any later section headers are treated as expense rows, so
        					// expense_table must come last. An IOException thrown inside it skips
        					// the commit, and the deletes are rolled back.
        					lineString = readFile.readLine();
        					importExpense(readFile,dbAdapter);
        					dbAdapter.db.setTransactionSuccessful();
        					restored = true;
        					break;
        				}
        			}
        			// Non-header lines read while type is -1 match no case and are dropped.
        			switch (type) {
        			case 1:
        				importAccount(lineString, dbAdapter);
        				break;
        			case 2:
        				importCategory(lineString,dbAdapter);
        				break;
        			case 3:
        				importPaymentMethod(lineString,dbAdapter);
        				break;
        			case 4:
        				importExchangeRate(lineString,dbAdapter);
        				break;
        			}
				}
			}
            catch (IOException e) {
				e.printStackTrace();
				
			}
            finally
            {
            	try {
            		if(readFile!=null)
            			readFile.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            }
            // Without setTransactionSuccessful, ending the transaction undoes both the deletes and
            // any rows inserted before the failure.
            dbAdapter.db.endTransaction();
            dbAdapter.close();
            if(mProgressDialog!=null)	mProgressDialog.dismiss();
            // The toast is posted to the UI thread because this code runs on the import thread.
            if(!restored)
            	runOnUiThread(new Runnable() {
            		public void run() {
            			Toast.makeText(mContext, getResources().getString(R.string.file_is_restore_fail), Toast.LENGTH_LONG).show();
            		}
            	});
            mImportFile = null;            
    	}
    	
    	
    }
    
    /**
     * Reads expense rows to the end of the stream. Field order: id, account id, date, payment currency id,
     * amount paid, exchange rate, amount, payment method id, category id, optional description.
     */
    private void importExpense(BufferedReader readFile,DBAdapter dbAdapter) throws IOException {
		String lineStr;
		// Each loop pass consumes one logical row, which may span several physical lines.
		while((lineStr=readFile.readLine())!=null){
			// A quoted field may span several lines
			while(!hasEvenQuotation(lineStr))
			{
				String nextLine = readFile.readLine();
				// If the file ends inside an open quote, the partial row is dropped and the method
				// returns normally, so the restore is still committed.
				if(nextLine == null) {
					return;
				}
				// The line break read past is put back, so a multi-line note keeps its newlines.
				lineStr+="\n";
				lineStr+=nextLine;
			}
			// Runs after the quote count, because turning each "" into " would change the parity
			// used to find the end of the row.
			lineStr=quotationReplace(lineStr);
			
			// The split ignores quoting, so a comma inside an earlier field shifts the others; only
			// the note at index 9 is rejoined. Example: 1,2,01-02-2026,3,4.5,1,4.5,0,1,"a, b" gives 11
			// parts. Parts 10 and on are appended to part 9, giving "a, b", and the outer quotes
			// are then stripped to leave a, b.
			String[] fields = lineStr.split(",");
			// Rows with fewer than nine parts lack a required field and are skipped without
			// stopping the import.
			if(fields.length < 9){
				continue;
			}
			if(fields.length > 10){
				for(int i=10;i<fields.length;i++){
					fields[9]+=","+fields[i];
				}
			}
			
			if(fields.length >= 10 && fields[9].startsWith("\"")&&fields[9].endsWith("\"")){
				// An empty quoted note "" is reduced to a single " by quotationReplace, and that
				// one character both starts and ends with a quote, so it is mapped to the empty
				// string here.
				if(fields[9].length() == 1){
					fields[9] ="";
				}
				else{
					fields[9]=fields[9].substring(1, fields[9].length()-1);
				}
			}
			try {
				int i=0;
				int id=Integer.parseInt(fields[i++].trim());
				int accountId=Integer.parseInt(fields[i++].trim());
				String date=fields[i++].trim();
				int currencyId=Integer.parseInt((fields[i++].trim()));
				// Amount paid, exchange rate and amount are parsed as doubles, so the written digits are
				// kept.
				double amountPaid=Double.parseDouble(fields[i++].trim());
				double exchangeRate=Double.parseDouble(fields[i++].trim());
				double amount=Double.parseDouble(fields[i++].trim());
				int paymentMethodId=Integer.parseInt(fields[i++].trim());
				int categoryId=Integer.parseInt(fields[i++].trim());
				String description="";
				// A row of exactly nine parts has no note and is stored with an empty description.
				if(fields.length>=10) {
					description=fields[i++].trim();
				}
				dbAdapter.insert(id, accountId, date, currencyId, amountPaid, exchangeRate, amount, paymentMethodId, categoryId,description);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * replace the double quotation to a single one, from "" to "
	 */
	private String quotationReplace(String s) {
		// Collapses each doubled quote into one, from left to right. Example: x""y"" becomes x"y",
		// because the first match adds x" and the rest, y"", then adds y". A run of three quotes
		// """ becomes "", since only the first pair is matched.
		StringBuffer re = new StringBuffer();
		String tempStr = s;
		int i =0;
		while(tempStr.length()!=0){
			i=tempStr.indexOf("\"\"");
			if(i == -1){
				re.append(tempStr);
				break;
			}
			else{
				re.append(tempStr.substring(0,i)+"\"");
				if(tempStr.length() < i+"\"\"".length()) {
					break;
				}
				else {
					tempStr = tempStr.substring(i+"\"\"".length());
				}
			}
		}
		
		return re.toString();
	}
    
	/**
	 * if there exist even number of quotation in lineStr
	 */
	private boolean hasEvenQuotation(String lineStr){
		// Counts the raw quote characters. An escaped "" adds two and keeps the parity, so an odd
		// count means a quoted field is still open and the row goes on to the next line.
		int count = 0;
		for(int i =0;i<lineStr.length();i++){
			if(lineStr.charAt(i) =='\"')
			{
				count++;
			}
		}
		
		if(count%2==0){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Splits an id, name, budget, icon row. The name is all that lies between the first comma and
	 * the last two, so a comma inside it stays; a row with fewer than 4 fields gives no fields.
	 */
	private static String[] splitNameRow(String lineString) {
		// Example: 3,Food, drink,100.0,5 gives first = 1 and last = 19 (before 5), and the search
		// back from 18 finds budgetComma = 13 (before 100.0). The result is 3, "Food, drink",
		// 100.0 and 5.
		int first = lineString.indexOf(',');
		int last = lineString.lastIndexOf(',');
		int budgetComma = lineString.lastIndexOf(',', last - 1);
		// For 1,a,2, budgetComma falls back onto the first comma; with no comma at all, first is
		// -1. Both return an empty array, which the callers skip.
		if (first < 0 || budgetComma <= first) {
			return new String[0];
		}
		return new String[] {lineString.substring(0, first), lineString.substring(first + 1, budgetComma),
				lineString.substring(budgetComma + 1, last), lineString.substring(last + 1)};
	}
	
	/**
	 * Like the account and category importers: the row is split by splitNameRow. Rows with fewer
	 * than 4 fields are skipped, and a parse failure skips only that row. Fields are not trimmed
	 * before Integer.parseInt, so a space around an id makes that row fail.
	 */
	protected void importPaymentMethod(String lineString,DBAdapter dbAdapter){
	    String[] ps=splitNameRow(lineString);
	    if(ps.length < 4) {
	    	return;
	    }
	    try {
	    	// The budget is parsed as a float while the two ids must be plain integers.
	    	dbAdapter.insertPaymentMethod(Integer.parseInt(ps[0]), ps[1], Float.parseFloat(ps[2]), Integer.parseInt(ps[3]));
	    } catch (NumberFormatException e) {
	    	e.printStackTrace();
	    }
	}
	
	protected void importExchangeRate(String lineString,DBAdapter dbAdapter) {
		// Uses a plain split, so a comma inside the second field moves the rate to the wrong
		// index. Parts past the fourth are ignored.
		String[] rates=lineString.split(",");
		if(rates.length < 4) {
			return;
		}
		try {
			dbAdapter.insertExchangeRate(Integer.parseInt(rates[0]),rates[1], Double.parseDouble(rates[2]), rates[3]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	protected void importCategory(String lineString,DBAdapter dbAdapter){
		String[] categories = splitNameRow(lineString);
		if(categories.length < 4) {
			return;
		}
		try {
			// Same layout as accounts and payment methods: id, name, float budget, integer icon.
			dbAdapter.insertCategory(Integer.parseInt(categories[0]), categories[1], Float.parseFloat(categories[2]),  Integer.parseInt(categories[3]));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	protected void importAccount(String lineString,DBAdapter dbAdapter){
		String[] accounts = splitNameRow(lineString);
		if(accounts.length < 4) {
			return;
		}
		try {
			// The row is inserted with the id it had in the file, so expense rows can refer to it
			// by that id after the restore.
			dbAdapter.insertAccount(Integer.parseInt(accounts[0]), accounts[1], Float.parseFloat(accounts[2]), Integer.parseInt(accounts[3]));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
}
