/*
 * Takes a search phrase of at most 15 characters and opens SearchResultActivity with it. A
 * TextWatcher removes anything typed past 15 characters and puts the cursor back. The search
 * button rejects empty input, hides the soft keyboard and sends the text under the key "content",
 * with its spaces turned into commas.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;

public class SearchActivity extends Activity {
	
	private EditText etSearch;
	private Button btnSearch;
	private ImageView btnBack;
	private String contentSearch;
	private Intent myIntent;
	private Bundle myBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		
		etSearch = (EditText)findViewById(R.id.et_search);
		btnSearch = (Button)findViewById(R.id.btn_serch);
		btnBack = (ImageView)findViewById(R.id.back_search);
		
		/*
		 * 实时获取输入的内容，并限制输入的内容不能超过15个字符
		 */
		TextWatcher mTextWatcher= new TextWatcher() {
			
			// temp holds the text as of the last onTextChanged, which runs before afterTextChanged
			// for the same edit, so the length check sees the edited text.
			private CharSequence temp;
			private int editStart, editEnd;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The selection is read after the edit, so for a typed character editStart is just
				// past it.
				editStart = etSearch.getSelectionStart();
				editEnd = etSearch.getSelectionEnd();
				if(temp.length()>15){
					Toast.makeText(SearchActivity.this, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
					// Removes the characters past 15 just before the cursor: for normal typing the
					// 16th one just entered, for a paste the end of the pasted text. setText calls
					// this watcher again, but by then the text is back within the limit.
					s.delete(editStart-(temp.length()-15),editEnd);
					int tempSelection = editStart;
					etSearch.setText(s);
					etSearch.setSelection(tempSelection);
				}
			}
		};
		etSearch.addTextChangedListener(mTextWatcher);
		
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean searchValide = valide();	
				
				if(searchValide){
					//隐藏输入键盘
			        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
					
					// Only the outer ends are trimmed before spaces are replaced, so "red shoes"
					// becomes "red,shoes" and "a  b" becomes "a,,b".
					String content = etSearch.getText().toString().trim().replace(" ", ",");
					myBundle = new Bundle();
					myBundle.putString("content", content);
					myIntent = new Intent(SearchActivity.this, SearchResultActivity.class);
					myIntent.putExtras(myBundle);
					startActivity(myIntent);
				}
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
	/**
	 * Stores the trimmed text in contentSearch and returns true when it is not empty; an input
	 * made only of spaces counts as empty. The click handler reads the field again rather than
	 * using contentSearch.
	 */
	private boolean valide(){
		boolean status = false;
		
		contentSearch = etSearch.getText().toString().trim();
		if(contentSearch.equals("")){
			Toast.makeText(SearchActivity.this, "搜索内容不能为空！", Toast.LENGTH_SHORT).show();
		}else{
			status = true;
		}
		
		return status;
	}
	

	
}
